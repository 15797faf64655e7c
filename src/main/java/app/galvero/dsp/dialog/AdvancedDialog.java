/*
 * Shows a titleless password prompt whose two buttons share one click handler, and reports a match
 * to the listener set through setOnAdvancedDialogListener. The password field is bound in
 * onCreateView and released in onDestroyView.
 */
package app.galvero.dsp.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.bravevel.nakamichi_application_260.R;

/**
 * Password prompt for the advanced mode. OK compares the typed text with the advanced_password
 * string and reports the outcome; the host dismisses and, on a wrong password, shows
 * password_incorrect. Cancel closes the dialog without an answer.
 */
public class AdvancedDialog extends DialogFragment {
    private AdvancedDialogListener listener;
    private EditText passwordEdit;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_dialog_ok) {
                // String.equals makes the comparison exact and case-sensitive, with no trimming of
                // spaces.
                boolean correct = passwordEdit.getText().toString().equals(getString(R.string.advanced_password));
                // The field is emptied before reporting, so a retry starts from an empty field.
                passwordEdit.setText("");
                // Without a listener the result is dropped and the dialog stays open, since OK
                // does not dismiss here.
                if (listener != null) {
                    listener.onAdvancedDialogResult(correct);
                }
            } else {
                // Any other clicked view, which here is the Cancel button, closes the dialog
                // without calling the listener.
                dismiss();
            }
        }
    };

    public void setOnAdvancedDialogListener(AdvancedDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_advanced, container, false);
        passwordEdit = (EditText) view.findViewById(R.id.et_dialog_password);
        view.findViewById(R.id.btn_dialog_ok).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(clickListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Released with the view; onCreateView binds a new field when the dialog is shown again.
        passwordEdit = null;
        super.onDestroyView();
    }
}
