/*
 * Callbacks a ListDialog uses to fill its rows and to report a tap.
 */
package app.dialog;

/**
 * The rows are asked for each time the dialog builds its view; a tap reports the row position.
 */
public interface ListDialogListener {

    public void onCreateItems();

    public void onItemSelected(int position);
}
