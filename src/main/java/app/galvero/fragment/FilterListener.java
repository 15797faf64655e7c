/*
 * Reports clicks on a filter's frequency, type or rate control, each carrying the filter index.
 */
package app.galvero.fragment;

public interface FilterListener {

    public void onFreqClicked(int index);

    public void onTypeClicked(int index);

    public void onRateClicked(int index);
}
