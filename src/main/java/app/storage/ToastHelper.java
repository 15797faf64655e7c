/*
 * Reuses one Toast, so each showMessage replaces its text rather than stacking new toasts.
 */
package app.storage;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class ToastHelper {
    Toast toast;
    View toastView;

    public ToastHelper(Context context) {
        // Borrows the standard view from makeText so that setText on this custom Toast has a text
        // view to update.
        toastView = Toast.makeText(context, "", Toast.LENGTH_SHORT).getView();
        toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);
    }

    public void showMessage(CharSequence message) {
        toast.setText(message);
        toast.show();
    }
}
