/*
 * Shows a non-cancelable progress dialog with a bar and current and maximum labels, configured
 * through public fields that the caller sets before the fragment builds its dialog. onCreateDialog
 * reads maxprogress, maxProgressString and dialogTextToSet once and stores the views in public
 * fields, so the caller can update the bar and labels afterwards. A cancel button appears only
 * when maxProgressString is empty. With a callback set, the button stops pending requests and
 * clears the task queue before reporting the cancel.
 */
package ru.cyvino.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.cyvino.FORAppApplication;
import ru.cyvino.LoadingCallback;
import ru.cyvino.R;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.MyTasksQueue;

public class DeterminateProgressDialog extends DialogFragment {
    /**
     * Zero means no numeric maximum: the bar then uses 100 and the maximum label shows
     * maxProgressString instead.
     */
    public int maxprogress = 0;
    public String maxProgressString = "";

    public LoadingCallback callback;
    public String dialogTextToSet;

    public View v;
    public TextView dialogText, maxText, fromText;
    public ProgressBar progressbar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialogfragment, null);
        // When the text is empty the layout's own text stays, and dialogText is null unless it was
        // set elsewhere.
        if (!MAStringUtils.isEmpty(dialogTextToSet)) {
            dialogText = (TextView) view.findViewById(R.id.dialogtext);
            dialogText.setText(dialogTextToSet);
        }

        fromText = (TextView) view.findViewById(R.id.currentprogress);
        fromText.setText("0");
        maxText = (TextView) view.findViewById(R.id.maxprogress);
        if (maxprogress != 0)
            maxText.setText("" + maxprogress);
        else
            maxText.setText(maxProgressString);

        progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        // For example, maxprogress 0 and an empty maxProgressString give a bar from 0 to 100, an
        // empty maximum label and a cancel button.
        if (maxprogress != 0)
            progressbar.setMax(maxprogress);
        else
            progressbar.setMax(100);
        progressbar.setProgress(0);

        if (MAStringUtils.isEmpty(maxProgressString)) {
            return new AlertDialog.Builder(getActivity()).setView(view).setCancelable(false)
                    .setNegativeButton(R.string.cancel_btn,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // Without a callback the button only closes the dialog and
                                    // requests keep running. With one, requests under the
                                    // application tag are cancelled and the queue is cleared
                                    // before onLoadingCancelled runs.
                                    if (callback != null) {
                                        FORAppApplication.getInstance().cancelPendingRequests(FORAppApplication.TAG);
                                        MyTasksQueue.clear();
                                        callback.onLoadingCancelled();
                                    }
                                }
                            }).create();
        } else {
            return new AlertDialog.Builder(getActivity()).setView(view).setCancelable(false).create();
        }
    }
}
