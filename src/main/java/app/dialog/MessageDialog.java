/*
 * Asks a yes/no question. The setters store the message and the type, and onCreateView puts the
 * message into the view when it builds it. Both buttons share one listener, which reports the
 * stored type and whether OK was pressed.
 */
package app.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bravevel.nakamichi_application_260.R;

/**
 * Yes/no question. Type and message may be set before the view exists; they are kept and shown
 * when it is built. Either button reports the type with the answer, and the caller dismisses.
 */
public class MessageDialog extends DialogFragment {
    private MessageDialogListener listener;
    private int type;
    private String message = "";
    private TextView messageView;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Any button other than OK counts as a refusal, and the dialog is not dismissed
                // here.
                listener.onResult(type, v.getId() == R.id.btn_dialog_ok);
            }
        }
    };

    public void setListener(MessageDialogListener listener) {
        this.listener = listener;
    }

    /**
     * DialogFragment has no such query; added means shown or about to be shown.
     */
    public boolean isShowing() {
        return isAdded();
    }

    public void setType(int type) {
        // The type is only stored and is read when a button is pressed, so it can change while the
        // dialog is open.
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        messageView = (TextView) view.findViewById(R.id.tv_dialog_message);
        messageView.setText(message);
        view.findViewById(R.id.btn_dialog_ok).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a later setMessage only stores the text.
        messageView = null;
        super.onDestroyView();
    }
}
