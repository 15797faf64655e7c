package app.galvero.fragment;

/**
 * Changes report both old and new value; reset has its own call.
 */
public interface ValueListener {
	public void onValueChanged(int oldValue, int newValue);

	public void onValueReset();
}
