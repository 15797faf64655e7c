/*
 * Progress dialog whose message and percentage are kept in fields. onCreateView replays them
 * through refresh and setProgress, and onDestroyView clears the views so that later calls only
 * store.
 */
package app.galvero.core.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravevel.nakamichi_application_260.R;

/**
 * Busy notice with a text and a bar. The bar runs without end until the first setProgress gives
 * a percentage (0 to 100). setMessage only stores the text; refresh shows it.
 */
@SuppressLint("ValidFragment")
public class WaitDialog extends DialogFragment {
    private String message = "";
    /**
     * -1 until a percentage arrives.
     */
    private int progress = -1;
    private TextView messageView;
    private ProgressBar progressBar;

    /**
     * The dialog uses its host's context once shown, so the argument is not kept.
     */
    public WaitDialog(Context context) {
        super();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void refresh() {
        if (messageView != null) {
            // Also called by onCreateView, so a message set before the view exists still appears.
            messageView.setText(message);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // A negative value, including the starting -1, leaves the bar untouched; once a percentage
        // is set, the bar stays determinate.
        if (progressBar != null && progress >= 0) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_wait, container, false);
        messageView = (TextView) view.findViewById(R.id.tv_dialog_message);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_dialog_wait);
        refresh();
        // Reapplies a percentage given before the view existed.
        setProgress(progress);
        return view;
    }

    @Override
    public void onDestroyView() {
        messageView = null;
        progressBar = null;
        super.onDestroyView();
    }
}
