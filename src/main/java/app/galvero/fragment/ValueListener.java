package app.galvero.fragment;

/**
 * Changes report a device address and its new value; reset has its own call.
 */
public interface ValueListener {
	public void onValueChanged(int address, int value);

	public void onValueReset();
}
