/*
 * Reports clicks on the range, reply-time and release controls, with no arguments.
 */
package app.galvero.fragment;

public interface LimiterListener {

    public void onRangeClicked();

    public void onReplyClicked();

    public void onReleaseClicked();
}
