/*
 * Shows an Android alert dialog with accept and cancel buttons on the given activity and reports
 * the tapped button to a caller-supplied callback. Both buttons share one listener, which closes
 * the dialog and passes along the platform's button constant.
 */
package com.alnolin.integrationhub.nativeviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class NativeViewsManager {

    public void showAlertView(Activity unityActivity,
                              String title,
                              String message,
                              String acceptButtonTitle,
                              String cancelButtonTitle,
                              final AlertViewCallback callback) {
        // One listener serves both buttons, so the callback tells them apart by i:
        // DialogInterface.BUTTON_POSITIVE (-1) for accept and BUTTON_NEGATIVE (-2) for cancel.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                callback.onButtonTapped(i);
            }
        };


        // The dialog is not cancelable, so back presses and outside taps do not dismiss it,
        // leaving the two buttons as the way to close it.
        AlertDialog dialog = new AlertDialog.Builder(unityActivity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .create();

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonTitle, dialogClickListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, acceptButtonTitle, dialogClickListener);

        dialog.show();
    }

    /**
     * The caller implements this to receive the raw button constant from the shared listener.
     */
    public interface AlertViewCallback {
        void onButtonTapped(int idx);
    }
}
