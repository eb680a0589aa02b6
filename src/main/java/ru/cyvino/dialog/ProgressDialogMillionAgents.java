/*
 * Wraps the platform spinner dialog with a default waiting message, a screen kept on and an
 * optional cancel button. The constructor resolves the message and button text, then init applies
 * them. The button cancels pending requests under two tags and then tells the callback, if one is
 * set.
 */
package ru.cyvino.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import ru.cyvino.FORAppApplication;
import ru.cyvino.LoadingCallback;
import ru.cyvino.R;

public class ProgressDialogMillionAgents extends ProgressDialog {
    private String message;
    private String cancelButtonText;

    /**
     * Read only when the cancel button is tapped, so it may be assigned after construction.
     */
    public LoadingCallback callback;

    public ProgressDialogMillionAgents(Context context, String message, boolean needCancelButton) {
        super(context, ProgressDialog.THEME_HOLO_LIGHT);
        if (message != null) {
            this.message = message;
        } else {
            this.message = context.getResources().getString(R.string.dialog_waiting);
        }
        // Without a cancel button the user cannot close the dialog, since init also makes it
        // non-cancelable, so the caller must dismiss it.
        if (needCancelButton) {
            cancelButtonText = context.getResources().getString(R.string.cancel_btn);
        }
        init();
    }

    private void init() {
        setCancelable(false);
        setIndeterminate(true);
        // Keeps the screen on while this dialog's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setMessage(message);
        if (cancelButtonText != null) {
            setButton(BUTTON_NEGATIVE, cancelButtonText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FORAppApplication.getInstance().cancelPendingRequests(FORAppApplication.TAG);
                    FORAppApplication.getInstance().cancelPendingRequests("config_request_tag");
                    if (callback != null) {
                        callback.onLoadingCancelled();
                    }
                }
            });
        }
    }
}
