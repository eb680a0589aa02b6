package ru.cyvino.api;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ru.cyvino.R;

/**
 * The wait dialog of an API request. Back or a tap outside cancels it, and the listener hears
 * the dialog's tag.
 */
public class ApiProgressDialog extends DialogFragment {

    private ProgressDialogListener listener;
    private String message;

    public static ApiProgressDialog newInstance(ProgressDialogListener listener) {
        ApiProgressDialog dialog = new ApiProgressDialog();
        dialog.listener = listener;
        return dialog;
    }

    /**
     * May be called before the dialog is built; the message is shown once it is.
     */
    public void setMessage(String message) {
        this.message = message;
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setMessage(message);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(message != null ? message : getString(R.string.dialog_waiting));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onProgressDialogCanceled(getTag());
        }
    }

    /**
     * The screens dismiss it when they pause, shown or not; one that is not shown stays so.
     */
    @Override
    public void dismiss() {
        if (isAdded()) {
            super.dismiss();
        }
    }
}
