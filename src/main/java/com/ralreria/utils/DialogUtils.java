/*
 * Static helpers for AlertDialog and Toast; each one asserts the UI thread, either directly or
 * through the overload it calls. The show* methods build a dialog, show it and return it so
 * callers can dismiss it later; positive buttons carry the caller's listener, while negative
 * buttons have none and simply close the dialog. Toasts always use the AppKeys application
 * context. askExit combines showAlert with FinishActivityListener so the given activity closes
 * when the user confirms.
 */
package com.ralreria.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.ralreria.libs.utils.ThreadUtils;

public class DialogUtils {
    public static AlertDialog showOk(Context context, final CharSequence message) {
        ThreadUtils.assertOnUIThread();
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(message);
        // The null listener means pressing Ok only closes the dialog.
        alert.setPositiveButton("Ok", null);
        return alert.show();
    }

    public static AlertDialog showOk(Context context, final CharSequence title, final CharSequence message) {
        ThreadUtils.assertOnUIThread();
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("Ok", null);
        return alert.show();
    }

    public static AlertDialog showOk(Context context, final int titleId, final int messageId) {
        ThreadUtils.assertOnUIThread();
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(titleId);
        alert.setMessage(messageId);
        alert.setPositiveButton("Ok", null);
        return alert.show();
    }

    public static AlertDialog showAlert(Context context, final CharSequence message, CharSequence positive, CharSequence negative,
            DialogInterface.OnClickListener l) {
        ThreadUtils.assertOnUIThread();
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(message);
        alert.setPositiveButton(positive, l);
        // A null negative label leaves the dialog with a single button.
        if (negative != null) {
            alert.setNegativeButton(negative, null);
        }
        return alert.show();
    }

    public static AlertDialog showAlert(Context context, final int messageId, final int yesId, final int noId,
            final DialogInterface.OnClickListener l) {
        ThreadUtils.assertOnUIThread();
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(messageId);
        alert.setPositiveButton(yesId, l);
        // 0 is never a valid resource id, so passing it means no negative button is added.
        if (noId != 0) {
            alert.setNegativeButton(noId, null);
        }
        return alert.show();
    }

    public static void makeToast(final CharSequence message) {
        ThreadUtils.assertOnUIThread();
        // Messages longer than 30 characters get the long duration; a 31-character message stays
        // on screen for LENGTH_LONG.
        boolean longLength = message.length() > 30;
        makeToast(message, longLength);
    }

    public static void makeToast(final int messageId) {
        // Resolves the string with the application context, then uses the length rule in the
        // CharSequence overload.
        makeToast(AppKeys.getContext().getString(messageId));
    }

    public static void makeToast(final CharSequence message, boolean longLength) {
        ThreadUtils.assertOnUIThread();
        Toast.makeText(AppKeys.getContext(), message, longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void askExit(final Activity activity) {
        ThreadUtils.assertOnUIThread();
        // Exit prompt: message, confirm and cancel string resources
        showAlert(activity, 2131099775, 2131099776, 2131099777,
                new FinishActivityListener(activity));
    }

    // TODO move to utils
    static class FinishActivityListener implements DialogInterface.OnClickListener {
        final Activity activity;

        FinishActivityListener(final Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The button index isn't checked; the listener is only attached to the positive
            // button, so it runs only when the user confirms.
            activity.finish();
        }
    }

}
