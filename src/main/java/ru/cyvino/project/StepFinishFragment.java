/*
 * Final step of a report: the user can upload it now, postpone it, postpone it and start a new
 * one, or build a PDF from it. Uploading first runs a Reporter to produce a file. That file then
 * goes to AndroidAPIManager with this fragment as the progress listener, while an indeterminate
 * dialog gives way to a determinate progress dialog. The result arrives through requestCallBack,
 * which is registered on each onResume. It closes the progress dialog, updates the task's
 * running-report count and reservation in the database and the shared task lists, and shows a
 * success or error dialog. The paused, showDDialog and hideDDialog flags put off showing or
 * dismissing the progress dialog until the fragment is able to do so.
 */
package ru.cyvino.project;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.cyvino.FORAppApplication;
import ru.cyvino.GroupScreenHolder;
import ru.cyvino.LoadingCallback;
import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.activity.details.TaskDetailActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.DefaultDialoger;
import ru.cyvino.api.ProgressDialogListener;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.ResponseDialogInterface;
import ru.cyvino.api.request.UploadMultipartRequest;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.model.Task;
import ru.cyvino.dialog.DeterminateProgressDialog;
import ru.cyvino.fragment.menu.lists.GroupedTasksFragment;
import ru.cyvino.project.report.Reporter;
import ru.cyvino.utils.BackupReportsManager;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.utils.PdfCreator;

public class StepFinishFragment extends Fragment implements ResponseDialogInterface, ProgressDialogListener, UploadMultipartRequest.MultipartProgressListener, LoadingCallback {

    /**
     * Set by newInstance. On recreation it is restored from saved state only while it is still 0;
     * onCreateView uses it to load the report.
     */
    private long reportId;
    /**
     * Indeterminate dialog shared by two flows: building the report file and forming a PDF.
     */
    private ProgressDialog dialog;
    /**
     * Upload progress dialog, shown under the tag "uploadprogress" and updated by transferred.
     */
    private DeterminateProgressDialog dDialog;
    private Reporter reporter;
    private Report report;
    private boolean maxSet;
    /**
     * Set when the upload starts while the fragment is paused, so onResume shows the progress
     * dialog instead.
     */
    private boolean showDDialog;
    private boolean paused;
    /**
     * Set when the progress dialog should be dismissed but is not visible yet; it is saved and
     * checked again in onCreateView.
     */
    private boolean hideDDialog;
    /**
     * Main-looper handler created in onCreateView; transferred posts its view updates through it
     * so they run on the main thread.
     */
    Handler handler;

    /**
     * reportId is kept in a field, which onSaveInstanceState writes out so that a recreated
     * fragment can recover it.
     */
    public static StepFinishFragment newInstance(long reportId) {
        StepFinishFragment sf = new StepFinishFragment();
        sf.reportId = reportId;
        return sf;
    }

    @Override
    public void doNegativeClick(String tag) {

    }

    @Override
    public void doPositiveClick(String tag) {

        // Only the success dialog's positive button leaves the flow; the "reporter_fail" tag does
        // nothing here.
        if (tag.equals("reporter_success"))
        {
            returnToMainActivity();
        }
    }

    @Override
    public void onProgressDialogCanceled(String tag) {
        // do nothing
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    private RequestCallBack requestCallBack = new RequestCallBack() {

        @Override
        public void onApiRequestResult(AndroidApiVolleyResponse response) {

            switch (response.getRequestType()) {
                // Only request type 12 is handled; other results are ignored.
                case 12:
                    // The progress dialog is dismissed now if it is visible; otherwise hideDDialog
                    // records that it must be hidden later.
                    if (dDialog != null) {
                        if (dDialog.isAdded() && dDialog.isVisible()) {
                            dDialog.dismissAllowingStateLoss();
                        } else {
                            hideDDialog = true;
                        }
                    } else {
                        hideDDialog = true;
                    }

                    if (ResponseStatus.isSuccess(response.getCode())) {
                        // The report is reloaded from reportId when the field is empty and an id
                        // is known.
                        if (report == null) {
                            if (reportId != 0) {
                                report = Report.loadById(FORAppApplication.getInstance(), reportId);
                            }
                        }
                        if (report != null) {
                            Task task = Task.loadById(FORAppApplication.getInstance(), report.getTaskId());
                            if (task != null) {
                                // One upload has finished, so the count drops by one, with a floor
                                // of zero: a count of 0 becomes -1 and is reset to 0.
                                task.runningReports--;
                                if (task.runningReports < 0) {
                                    task.runningReports = 0;
                                }
                                boolean reservationCleared = false;
                                // When the extras say "complete", the reservation row is deleted
                                // through the content provider, and the task loses its reservation
                                // and can no longer be reserved by the worker.
                                if ("complete".equals(response.getExtras())) {
                                    if (task.reservation != null) {
                                        FORAppApplication.getInstance().getContentResolver().delete(ProjectContentProvider.RESERVATIONS_CONTENT_URI, "_id=?", new String[]{String.valueOf(task.reservation.id)});
                                    }
                                    task.reservation = null;
                                    task.reservableByWorker = false;
                                    reservationCleared = true;
                                }
                                // The new count and reservation state are saved to the database
                                // before they are copied into the in-memory lists.
                                task.update(getActivity());

                                //Обновляем список задач
                                if (GroupedTasksFragment.allTasks.contains(task)) {
                                    if (task.runningReports < 0) {
                                        task.runningReports = 0;
                                    }
                                    // The values are copied onto the equal instance held in the
                                    // shared list. tasksListChanged is raised only when the
                                    // reservation was cleared.
                                    GroupedTasksFragment.allTasks.get(GroupedTasksFragment.allTasks.indexOf(task)).runningReports = task.runningReports;
                                    if (reservationCleared) {
                                        GroupedTasksFragment.tasksListChanged = true;
                                        GroupedTasksFragment.allTasks.get(GroupedTasksFragment.allTasks.indexOf(task)).reservation = null;
                                        GroupedTasksFragment.allTasks.get(GroupedTasksFragment.allTasks.indexOf(task)).reservableByWorker = false;
                                    }

                                    //Обновляем родительские группы, использующие этот экземпляр task
                                    if (TaskDetailActivity.lastGroupedFragment != null && TaskDetailActivity.lastGroupedFragment.groupScreenHolder != null && TaskDetailActivity.lastGroupedFragment.groupScreenHolder.tasks.contains(task)) {
                                        // Walks from the last opened group back through each
                                        // previousGroup link, updating the matching task in every
                                        // group's list.
                                        GroupScreenHolder pholder = TaskDetailActivity.lastGroupedFragment.groupScreenHolder;
                                        while (pholder != null) {
                                            pholder.tasks.get(pholder.tasks.indexOf(task)).runningReports = task.runningReports;
                                            if (reservationCleared) {
                                                pholder.tasks.get(pholder.tasks.indexOf(task)).reservation = null;
                                                pholder.tasks.get(pholder.tasks.indexOf(task)).reservableByWorker = false;
                                            }
                                            pholder = pholder.previousGroup;
                                        }

                                    }
                                }
                            }

                        }

                        // The tag "reporter_success" makes doPositiveClick close the activity with
                        // RESULT_OK.
                        if (getActivity() != null) {
                            DefaultDialoger.showResponseDialog(getActivity().getSupportFragmentManager(), R.string.dialog_message_title, getString(R.string.upload_complete), false, "reporter_success", StepFinishFragment.this);
                        }
                    } else {
                        if (isAdded()) {
                            String message = getString(R.string.default_upload_fail);
                            // Timeout and unknown-error codes get their own messages; all other
                            // failures keep the default text.
                            if (response.getCode() == ResponseStatus.CODE_TIMEOUT) {
                                message = getString(R.string.timeout_upload_fail);
                            } else if (response.getCode() == ResponseStatus.CODE_UNKNOWN_ERROR) {
                                message = getString(R.string.no_connection);
                            }

                            // The extras "repeat" restart the whole send flow, including building
                            // the file again, instead of showing an error.
                            if (response.getExtras() != null && response.getExtras().equals("repeat")) {
                                onSendReportClick(null);
                            } else {
                                DefaultDialoger.showResponseDialog(getActivity().getSupportFragmentManager(), R.string.dialog_error_title, message, false, "reporter_fail", StepFinishFragment.this);
                            }
                        }
                    }
                    break;

            }
        }
    };


    /**
     * Does nothing when the fragment is detached.
     */
    private void returnToMainActivity() {

        if (getActivity() == null) {
            return;
        }
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * A doAction of "startNew" finishes with result code 322; anything else finishes with
     * RESULT_CANCELED. Neither path uploads the report.
     */
    private void returnToDetailActivity(String doAction) {

        if (getActivity() == null) {
            return;
        }

        if (doAction.equals("startNew")) {
            getActivity().setResult(322);
        } else {
            getActivity().setResult(Activity.RESULT_CANCELED);
        }


        getActivity().finish();
    }

    public void onSendReportLaterAndStartNew() {
        MALogger.vdf("onSendReportLaterAndStartNewClick");
        returnToDetailActivity("startNew");
    }

    public void onSendReportLater(View v) {
        MALogger.vdf("onSendReportLaterClick");
        returnToDetailActivity("");
    }

    /**
     * Logs an analytics event and shows a non-cancellable dialog that keeps the screen on. It then
     * runs a Reporter that builds the report file and reports success or failure. This needs an
     * attached activity and a loaded report.
     */
    public void onSendReportClick(View v) {

        MALogger.vdf("onSendReportClick");

        FORAppApplication application = (FORAppApplication) getActivity().getApplication();
        application.sendEvent("Sending report", "UserID=" + User.getInstance().getUserId(getActivity()) + ",task=" + report.getServerId());

        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getActivity().getString(R.string.reporter_processing));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.show();

        reporter = new Reporter(getActivity(), report.getTaskId(), report.getScenarioId(), report.getId(), new Reporter.Listener() {
            @Override
            public void onSuccess(File f) {

                // Does nothing when the fragment no longer has an activity.
                if (getActivity() == null) {
                    return;
                }

                if (dialog != null)
                    dialog.dismiss();

                dDialog = new DeterminateProgressDialog();
                dDialog.dialogTextToSet = getString(R.string.sending_report);
                dDialog.callback = StepFinishFragment.this;
                // The file size is shown as the dialog's total before any progress arrives.
                dDialog.maxProgressString = MAStringUtils.humanReadableByteCount(f.length());

                MALogger.df("Reporter for task " + report.getTaskId() + " succeeded: " + report.getId());

                // The file is passed to BackupReportsManager before the upload starts.
                BackupReportsManager.getInstance().addFileForSave(f);

                AndroidAPIManager.getInstance(getActivity()).uploadReport(report.getTaskId(), f, report.getId(), report.getUUID(), StepFinishFragment.this);
                // Showing a dialog fragment after state is saved would throw, so while paused
                // showDDialog hands the job to onResume. Clearing hideDDialog in both branches
                // stops an earlier dismiss request from hiding the new dialog.
                if (paused) {
                    hideDDialog = false;
                    showDDialog = true;
                } else {
                    hideDDialog = false;
                    dDialog.show(getActivity().getSupportFragmentManager(), "uploadprogress");
                }

            }

            @Override
            public void onFail() {

                if (getActivity() == null) {
                    return;
                }

                dialog.dismiss();
                MALogger.df("Reporter for task " + report.getTaskId() + " failed: " + report.getId());
                // The "reporter_fail" tag is ignored by doPositiveClick, so the user stays on this
                // screen and can try again.
                DefaultDialoger.showResponseDialog(getActivity().getSupportFragmentManager(), R.string.dialog_error_title, "Failed to create zip", false, "reporter_fail", StepFinishFragment.this);
            }
        });

        reporter.run();

    }

    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Shows the progress dialog for an upload that started while the fragment was paused.
        if (showDDialog) {
            showDDialog = false;
            hideDDialog = false;
            dDialog.show(getActivity().getSupportFragmentManager(), "uploadprogress");
        }
        // requestCallBack is registered again on every resume so that upload results reach this
        // fragment.
        AndroidAPIManager.getInstance(getActivity()).setRequestCallBack(requestCallBack);

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The id and both dialog flags are written here, but onCreateView restores only the id and
        // hideDDialog.
        outState.putLong("savedRepId", reportId);
        outState.putBoolean("showDDialog", showDDialog);
        outState.putBoolean("hideDDialog", hideDDialog);
        super.onSaveInstanceState(outState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.step_finish, null);

        handler = new Handler(getActivity().getMainLooper());

        if (savedInstanceState != null) {
            long savedReportId = savedInstanceState.getLong("savedRepId");
            // The saved id is used only when newInstance did not already set one.
            if (savedReportId != 0 && this.reportId == 0) {
                this.reportId = savedReportId;
            }

            // Carries out a dismiss request saved before recreation. If the field is empty, the
            // dialog is looked up by its tag; it is dismissed if visible, otherwise the flag stays
            // set.
            hideDDialog = savedInstanceState.getBoolean("hideDDialog");
            if (hideDDialog) {
                hideDDialog = false;
                if (dDialog != null) {
                    if (dDialog.isAdded() && dDialog.isVisible()) {
                        dDialog.dismissAllowingStateLoss();
                    } else {
                        hideDDialog = true;
                    }
                } else {
                    dDialog = (DeterminateProgressDialog) getActivity().getSupportFragmentManager().findFragmentByTag("uploadprogress");
                    if (dDialog != null) {
                        if (dDialog.isAdded() && dDialog.isVisible()) {
                            dDialog.dismissAllowingStateLoss();
                        } else {
                            hideDDialog = true;
                        }
                    }
                }
            }
        }

        // Without a report there is nothing to finish, so the activity closes and the bare view is
        // returned.
        report = Report.loadById(FORAppApplication.getInstance(), reportId);

        if (report == null) {
            MALogger.vdf("Report in finish failed to load report with id " + reportId);
            getActivity().finish();
            return v;
        }
        MALogger.vdf("Report in finish step loaded with scenario id " + report.getScenarioId() + " , taskid " + report.getTaskId() + " and reportID = " + reportId);

        // A report with an empty scenario id takes it from the host, which is cast to
        // TaskFlowActivity, and is saved again.
        if (MAStringUtils.isEmpty(report.getScenarioId())) {
            MALogger.vdf("Report has Null scenario id, taking it from TaskFlowActivity");
            report.setScenarioId(((TaskFlowActivity) getActivity()).scenarioId);
            report.saveToDB();
        }

        v.findViewById(R.id.upload_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendReportClick(v);
            }
        });
        v.findViewById(R.id.upload_later_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendReportLater(v);
            }
        });
        // The later-and-start-new button appears only when the host allows a new report.
        if (getActivity() != null && (((TaskFlowActivity) getActivity()).canStartNewReport)) {
            View laterAndStartNew = v.findViewById(R.id.upload_later_and_start_new);
            laterAndStartNew.setVisibility(View.VISIBLE);
            laterAndStartNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSendReportLaterAndStartNew();
                }
            });
        }

        v.findViewById(R.id.form_pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PDF is built from the static TaskFlowActivity.scenario, the report id and
                // the task title. The callback receives the path, or null on failure, and shows it
                // in a toast.
                dialog = new ProgressDialog(getActivity());
                dialog.setMessage(getActivity().getString(R.string.forming_pdf));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                dialog.show();
                Task task = Task.loadById(FORAppApplication.getInstance(), report.getTaskId());
                new PdfCreator(getContext(), TaskFlowActivity.scenario, reportId, task.getTitle(), new PDFCreatedCallback() {
                    @Override
                    public void onPdfCreated(String path) {
                        dialog.dismiss();
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getContext(), path == null ? getString(R.string.dialog_error_title)
                                : getString(R.string.pdf_formed) + " " + path, Toast.LENGTH_LONG).show();
                    }
                }).execute();
            }
        });

        return v;
    }


    /**
     * Receives the bytes sent, a progress value and the total, and posts the view changes to the
     * main thread. The sent count is capped at max: 1,200,000 of 1,000,000 bytes shows the total.
     * Each dialog view is null-checked before use.
     */
    @Override
    public void transferred(final long num, final int progress, final long max) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!maxSet) {
                    if (dDialog.maxText != null) {
                        dDialog.maxText.setText(MAStringUtils.humanReadableByteCount(max));
                    }
                }

                if (dDialog.fromText != null) {
                    if (num > max) {
                        dDialog.fromText.setText(MAStringUtils.humanReadableByteCount(max));
                    } else {
                        dDialog.fromText.setText(MAStringUtils.humanReadableByteCount(num));
                    }
                }

                if (dDialog.progressbar != null) {
                    dDialog.progressbar.setProgress(progress);
                }
            }
        });
    }

    /**
     * Cancelling the progress dialog cancels pending requests tagged UploadMultipartRequest.TAG.
     */
    @Override
    public void onLoadingCancelled() {
        FORAppApplication.getInstance().cancelPendingRequests(UploadMultipartRequest.TAG);
    }
}
