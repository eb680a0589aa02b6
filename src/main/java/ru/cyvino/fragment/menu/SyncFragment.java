/*
 * Runs a sync as one chain of server requests, one at a time: it uploads finished working reports,
 * then requests all tasks, then a scenario for each queued task id, then finished reports, then
 * the profile. Each next request is sent from the shared request callback when the previous
 * response arrives, and the request type of that response picks the step. Outcome flags build up
 * over the whole chain, and finishSync reads them to choose the log colour, the alert and whether
 * to record the sync time. The callback is registered with AndroidAPIManager in onResume, and
 * synchronize starts the chain.
 */
package ru.cyvino.fragment.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.cyvino.FORAppApplication;
import ru.cyvino.R;
import ru.cyvino.User;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.model.Task;
import ru.cyvino.fragment.BaseFragment;
import ru.cyvino.fragment.menu.lists.GroupedTasksFragment;
import ru.cyvino.project.TaskFlowManager;
import ru.cyvino.project.report.Reporter;
import ru.cyvino.utils.BackupReportsManager;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MyTasksQueue;

public class SyncFragment extends BaseFragment {

    private TextView syncLog;
    private TextView lastSuccessfulSync;
    private TextView clearLog;
    private TextView cancelSync;
    private TextView syncButton;
    private ViewGroup parent;
    private ScrollView syncScroll;

    private boolean startedSyncScenarios;

    /**
     * Set by any successful step. Together with errorResponse, it decides in finishSync whether
     * the run counts as full, partial or failed.
     */
    private boolean successResponse = false;
    /**
     * Set only in appendResponseError for no-connection or timeout codes. It makes finishSync show
     * the connection alert instead of the generic error alert.
     */
    private boolean connectionError = false;//если запрос по синхронизации мог не выполниться из-за отсутствия сети
    private boolean errorResponse = false;//если хотя бы один запрос по синхронизации завершился неудачей
    private boolean cancelFlag = false;//флаг отмены синхронизации
    private boolean hasErrors = false;//если были ошибки при синхронизации

    //количество загружаемых задач
    private int totalSyncTasks = 0;
    /**
     * One-based position of the scenario request last sent. It is used only for the progress line
     * in the log.
     */
    private int currentSyncTask = 0;

    //формат для рисования времени последней удачной синхронизации
    private SimpleDateFormat fullDateFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");

    //callback для запросов по синхронизации
    private RequestCallBack requestCallback = new RequestCallBack() {
        @Override
        public void onApiRequestResult(final AndroidApiVolleyResponse response) {
            // A detached fragment cannot use getString or getActivity, so a response that arrives
            // then is dropped. That drop also ends the chain.
            if (getActivity() != null && isAdded()) {
                // Responses that arrive after cancelling or after the fragment is detached are
                // dropped. Because the next request is only sent from here, this also stops the
                // chain. The cancelled run's last response enables a new sync.
                if (cancelFlag) {
                    syncButton.setEnabled(true);
                    return;
                }

                // Any successful response proves the network is back, so the global offline state
                // and its label are cleared here.
                if (ResponseStatus.isSuccess(response.getCode()) && FORAppApplication.notConnected) {
                    FORAppApplication.notConnected = false;
                    FORAppApplication.redrawConnectionLabel(false);
                }

                switch (response.getRequestType()) {
                    case 12://запрос по аплоаду отчета
                        if (!ResponseStatus.isSuccess(response.getCode())) {
                            appendResponseError(getString(R.string.report_upload_failed), response.getCode());

                            // With a "repeat" extra, the same report is uploaded again. The
                            // counter is first decremented because uploadReport pre-increments it.
                            // For example, when report 2 of 5 fails, the counter goes from 2 to 1,
                            // then back to 2, and the log shows 2 of 5 again.
                            if (response.getExtras() != null && response.getExtras().equals("repeat") && currentUploadingReport != null) {
                                currentReportToUpload--;//чтобы сохранить здесь прогресс
                                uploadReport(currentUploadingReport);
                            } else {
                                errorResponse = true;
                                hasErrors = true;
                                processUploadQueue();
                            }
                            break;
                        }

                        successResponse = true;
                        if (currTask != null)
                            currTask.runningReports--;

                        MALogger.df("Sync fragment, upload success with code " + response.getCode());

                        boolean restoreReservation = false;
                        // A "complete" extra means the upload closed the task. Its reservation row
                        // is deleted from the provider, and the loaded task stops being reservable
                        // by the worker.
                        if (response.getExtras().equals("complete")) {
                            restoreReservation = true;
                            if (currTask != null) {
                                if (currTask.reservation != null)
                                    getActivity().getContentResolver().delete(ProjectContentProvider.RESERVATIONS_CONTENT_URI,
                                            "_id=?", new String[]{String.valueOf(currTask.reservation.id)});

                                currTask.reservation = null;
                                currTask.reservableByWorker = false;
                            }
                        }

                        if (currTask != null) {
                            currTask.update(getActivity());
                            // The shared task list holds its own copy, found by contains and
                            // indexOf, so Task equality decides which entry is changed. Its
                            // running-report count is decremented and kept at zero or above.
                            if (GroupedTasksFragment.allTasks != null) {
                                if (GroupedTasksFragment.allTasks.contains(currTask)) {
                                    GroupedTasksFragment.allTasks.get(GroupedTasksFragment.allTasks.indexOf(currTask)).runningReports--;
                                    if (GroupedTasksFragment.allTasks.get(GroupedTasksFragment.allTasks.indexOf(currTask)).runningReports < 0)
                                        GroupedTasksFragment.allTasks.get(GroupedTasksFragment.allTasks.indexOf(currTask)).runningReports = 0;
                                }
                                // Marking the list as changed makes it redraw the cleared
                                // reservation.
                                if (restoreReservation) {
                                    GroupedTasksFragment.tasksListChanged = true;
                                    if (GroupedTasksFragment.allTasks.contains(currTask)) {
                                        GroupedTasksFragment.allTasks.get(GroupedTasksFragment.allTasks.indexOf(currTask)).reservation = null;
                                        GroupedTasksFragment.allTasks.get(GroupedTasksFragment.allTasks.indexOf(currTask)).reservableByWorker = false;
                                    }
                                }
                            }
                        }

                        processUploadQueue();
                        break;

                    case 23: //запрос для показа задач
                        // The total is taken from the queue when the all-tasks response arrives,
                        // and the counter restarts, so progress reads 1 of N through N of N.
                        totalSyncTasks = MyTasksQueue.size();
                        currentSyncTask = 0;

                        // The chain continues to the scenarios even when the task list request
                        // failed. processMyTasksQueue moves on to finished reports if nothing is
                        // queued.
                        if (!ResponseStatus.isSuccess(response.getCode())) {
                            errorResponse = true;
                            hasErrors = true;
                            appendResponseError(getString(R.string.sync_my_tasks_failed), response.getCode());
                        } else
                            successResponse = true;

                        processMyTasksQueue();

                        break;

                    case 24: //если вернулся сценарий при обновлении задач
                        // A failed scenario only marks the run as erroneous. The next queued task
                        // is still requested, so one bad task does not stop the rest.
                        if (!ResponseStatus.isSuccess(response.getCode())) {
                            errorResponse = true;
                            hasErrors = true;
                            appendResponseError(getString(R.string.sync_my_task_failed), response.getCode());
                        } else
                            successResponse = true;

                        processMyTasksQueue();
                        break;

                    case 3: //запрос завершенных отчетов
                        // The profile is requested whether or not the finished reports came back.
                        if (!ResponseStatus.isSuccess(response.getCode())) {
                            errorResponse = true;
                            appendResponseError(getString(R.string.sync_finished_reports_failed), response.getCode());
                        } else
                            successResponse = true;

                        syncProfile();

                        break;

                    case 8: //запрос профиля
                        if (!ResponseStatus.isSuccess(response.getCode())) {
                            errorResponse = true;
                            hasErrors = true;
                            appendResponseError(getString(R.string.sync_profile_failed), response.getCode());
                        } else
                            successResponse = true;

                        // The profile response is the last step of every run that is not
                        // cancelled.
                        finishSync();
                        break;

                    default:
                }
            }
        }
    };

    /**
     * Progress counters for report uploads. createUploadQueue sets the total and resets the
     * counter, and uploadReport pre-increments the counter.
     */
    private int totalReportsToUpload = 0;
    private int currentReportToUpload = 0;

    //очередь на загрузку отчетов
    Queue<Report> reportQueue = new ConcurrentLinkedQueue<Report>();

    //текущий загружаемый отчет
    private Report currentUploadingReport;

    /**
     * Task of the report being uploaded, reloaded in uploadReport. The upload case of the callback
     * uses it to adjust running reports and reservations.
     */
    private Task currTask;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("[HH:mm:ss] ");

    public static SyncFragment newInstance() {
        return new SyncFragment();
    }

    /**
     * загрузка отчета
     */
    private void uploadReport(final Report report) {
        // The task is loaded before packing starts, so the upload response can update the right
        // task.
        currTask = Task.loadById(getActivity(), report.getTaskId());

        MALogger.df("Sync Fragment, start upload sequence for report ID " + report.getId() + " for task " + report.getTaskId());

        // Pre-increment makes the first report show as 1 of the total.
        appendLog(String.format(getString(R.string.report_save_sync), report.getTaskId(), (++currentReportToUpload), totalReportsToUpload));
        Reporter reporter = new Reporter(getActivity(),
                report.getTaskId(),
                report.getScenarioId(),
                report.getId(),
                new Reporter.Listener() {
                    @Override
                    public void onSuccess(File zip) {
                        // The zip is handed to the backup manager before the upload. A copy is
                        // then kept even if the request fails.
                        BackupReportsManager.getInstance().addFileForSave(zip);

                        if (getActivity() != null)
                            appendLog(String.format(getString(R.string.report_upload_sync), report.getTaskId(),
                                    currentReportToUpload,
                                    totalReportsToUpload));

                        MALogger.df("Sync Fragment, start uploading report ID " + report.getId() + " for task " + report.getTaskId());
                        // No callback is passed, so the response reaches the callback registered
                        // in onResume and is handled by the upload case.
                        AndroidAPIManager.getInstance(getActivity()).uploadReport(report.getTaskId(),
                                zip,
                                report.getId(),
                                report.getUUID(),
                                null);
                    }

                    @Override
                    public void onFail() {
                        MALogger.df("Sync Fragment, failed to create zip for report ID " + report.getId() + " for task " + report.getTaskId());

                        if (getActivity() != null)
                            appendLog(getString(R.string.zip_create_failed), getResources().getColor(R.color.red_main_color), 1.5f);

                        // No request was sent, so no response will come. The chain continues here
                        // to the next report.
                        errorResponse = true;
                        processUploadQueue();
                    }
                });
        reporter.run();
    }

    private void appendResponseError(String errorMsg, int code) {
        StringBuilder mBuilder = new StringBuilder();
        mBuilder.append(errorMsg);
        // Only these two codes count as connectivity problems. Any other failure code is reported
        // as a server error.
        if (code == ResponseStatus.CODE_NO_CONNECTION || code == ResponseStatus.CODE_TIMEOUT) {
            mBuilder.append(" ").append(getString(R.string.no_connection));
            connectionError = true;//если нет соединения, выводим разные алерты
        } else {
            mBuilder.append(" ").append(getString(R.string.server_error_occured));
        }
        appendLog(mBuilder.toString(), getResources().getColor(R.color.red_main_color), 1.5f);
    }

    /**
     * процесс загрузки сценариев по очереди задач
     */
    private void processMyTasksQueue() {
        // When the queue is empty, the chain moves on to finished reports. For three queued ids,
        // three scenario requests are sent one per response, and the fourth call finds the queue
        // empty.
        if (MyTasksQueue.isEmpty()) {
            syncFinishedReports();
        } else {
            long taskId = MyTasksQueue.poll();
            AndroidAPIManager.getInstance(getActivity()).getScenario(taskId);
            appendLog(String.format(getString(R.string.task_sync_progress), ++currentSyncTask, totalSyncTasks));
        }
    }

    /**
     * процесс загрузки отчетов.
     */
    private void processUploadQueue() {
        // With zero queued reports, the sync goes straight to the task list request.
        if (reportQueue.isEmpty()) {
            syncAllTasks();
        } else {
            // The polled report is kept so the "repeat" branch of the callback can resend it.
            currentUploadingReport = reportQueue.poll();
            uploadReport(currentUploadingReport);
        }
    }

    /**
     * запрос с сервера обновлений
     */
    private void syncAllTasks() {
        appendLog(getString(R.string.sync_my_tasks));
        // The loading flag stays set until finishSync clears it.
        MenuActivity.loading = true;
        AndroidAPIManager.getInstance(getActivity()).getAllTasks();
    }

    /**
     * загрузка завершенных заданий
     */
    private void syncFinishedReports() {
        appendLog(getString(R.string.sync_finished_reports));
        // The response is handled by the finished-reports case, which then requests the profile.
        AndroidAPIManager.getInstance(getActivity()).getReports(1, 15);
    }

    private void syncProfile() {
        appendLog(getString(R.string.sync_profile));
        AndroidAPIManager.getInstance(getActivity()).getProfile(requestCallback);
    }

    /**
     * создание очереди на загрузку отчетов. формат ConcurrentLinkedQueue
     */
    private void createUploadQueue() {
        List<Report> queueList = DatabaseUtils.getAllWorkingReports(getActivity());
        // A fresh queue replaces the old one, so a new run never reuses reports left over from a
        // cancelled run.
        reportQueue = new ConcurrentLinkedQueue<>();

        ArrayList<Long> brokenTasks = new ArrayList<>();
        for (Report queueReport : queueList) {
            // A working report is held back when its current step is at most the scenario's step
            // count and is neither 0 nor -1. Any other report is queued. For example, with a
            // 5-step scenario, step 3 holds the report back, while step 6 or step 0 queues it.
            int currentStepNum = TaskFlowManager.getByReportId(getActivity(), queueReport.getId()).getCurrentStepNum();
            int stepCount = DatabaseUtils.getStepCount(getActivity(), queueReport.getScenarioId());

            /**
             * идем по списку отчетов "в работе".
             * если текущий шаг отчета находится среди шагов сценария, отчет не завершен
             * и в очередь на загрузку не попадает.
             */
            if (stepCount >= currentStepNum && currentStepNum != 0 && currentStepNum != -1) {
                brokenTasks.add(queueReport.getTaskId());
            } else
                reportQueue.add(queueReport);
        }

        // The totals must be set here, before processUploadQueue starts polling. Otherwise the
        // progress lines would show stale counts.
        totalReportsToUpload = reportQueue.size();
        currentReportToUpload = 0;

        // The ids of held-back tasks are logged as one comma-separated line. A task with several
        // such reports appears once for each.
        if (brokenTasks.size() != 0) {
            StringBuilder tasks = new StringBuilder();
            tasks.append(brokenTasks.get(0));
            for (int i = 1; i < brokenTasks.size(); ++i)
                tasks.append(", ").append(brokenTasks.get(i));

            appendLog(String.format(getString(R.string.unfinished_reports), tasks.toString()));
        }
    }

    /**
     * завершение синхронизации. показываем соответствующую ошибку
     */
    private void finishSync() {
        // This runs both at the end of the chain and straight from the cancel button.
        MenuActivity.loading = false;

        // The sync time is stored only when the run was not cancelled, had no failed step and had
        // at least one success.
        if (!cancelFlag && !errorResponse && successResponse) {
            User.getInstance().setLastSuccessfulSync(getActivity());
            GroupedTasksFragment.lastSuccesfulUpdateTime = System.currentTimeMillis();
        }

        setLastSuccessfulSyncText();

        // The toast appears whenever any step failed, including in a run that was then cancelled.
        if (errorResponse)
            Toast.makeText(getActivity(), getString(R.string.sync_partly_success), Toast.LENGTH_LONG).show();

        clearLog.setVisibility(View.VISIBLE);
        cancelSync.setVisibility(View.GONE);

        MenuActivity activity = (MenuActivity) getActivity();
        activity.enableNavigationDrawer();
        activity.disableToggle = false;

        // Re-enabling the button here is undone by the cancel handler, which disables it until the
        // in-flight response arrives.
        syncButton.setEnabled(true);

        if (cancelFlag) {
            appendLog(getString(R.string.sync_cancelled), getResources().getColor(R.color.orange_main_color), 1.5f);
            return;
        }

        int color;
        // The log colour is green when every step succeeded, orange when some succeeded and some
        // failed, and red when none succeeded. For example, uploads that succeed followed by a
        // failed profile request give orange and the partly-success message.
        color = getResources().getColor(successResponse ? (errorResponse ? R.color.orange_main_color : R.color.green_main_color) : R.color.red_main_color);

        if (successResponse) {
            if (errorResponse) {
                if (connectionError) {
                    showConnectionErrorAlert(false);
                } else {
                    showSyncFailAlert(false);
                }
                appendLog(getString(R.string.sync_partly_success), color, 1.5f);
            } else {
                showSyncSuccessAlert();
                appendLog(getString(R.string.sync_success), color, 1);
            }
        } else {
            // When there is neither a success nor an error, nothing more is logged or shown.
            if (errorResponse) {
                if (connectionError) {
                    showConnectionErrorAlert(true);
                } else {
                    showSyncFailAlert(true);
                }
                appendLog(getString(R.string.sync_fail), color, 1.5f);
            }
        }
    }

    /**
     * The hasNoSuccess flag picks the full-failure message over the partial one. The title names
     * the missing connection.
     */
    private void showConnectionErrorAlert(boolean hasNoSuccess) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(hasNoSuccess ? R.string.sync_fail : R.string.sync_partly_success);
        b.setTitle(R.string.no_connection);
        b.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alerDialog = b.create();
        alerDialog.show();
    }

    /**
     * Same choice of message as the connection alert, but under the generic error title.
     */
    private void showSyncFailAlert(boolean hasNoSuccess) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(hasNoSuccess ? R.string.sync_fail : R.string.sync_partly_success);
        b.setTitle(R.string.dialog_error_title);
        b.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alerDialog = b.create();
        alerDialog.show();
    }

    private void showSyncSuccessAlert() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(R.string.sync_success);
        b.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alerDialog = b.create();
        alerDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view references are stored in fields, because the callback and the log methods
        // update them during the sync.
        View v = inflater.inflate(R.layout.sync_layout, container, false);

        parent = (ViewGroup) v;

        syncLog = (TextView) v.findViewById(R.id.sync_log);
        syncScroll = (ScrollView) v.findViewById(R.id.sync_scroll);
        lastSuccessfulSync = (TextView) v.findViewById(R.id.last_successful_sync_text);
        clearLog = (TextView) v.findViewById(R.id.clear_log);
        clearLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearLog(v);
            }
        });
        cancelSync = (TextView) v.findViewById(R.id.cancel_sync);
        cancelSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes immediately. The request still in flight is ignored by the cancelFlag
                // check in the callback, and a new sync waits for it, so that its response is not
                // taken for the new run's.
                cancelFlag = true;
                finishSync();
                syncButton.setEnabled(false);
            }
        });
        syncButton = (TextView) v.findViewById(R.id.sync_button);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronize();
            }
        });

        // The last sync time is shown as soon as the view exists, before any sync runs.
        setLastSuccessfulSyncText();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is re-registered on every resume, so request responses are routed to this
        // fragment's handler.
        AndroidAPIManager.getInstance(getActivity()).setRequestCallBack(requestCallback);

        if (getActivity() != null)
            ((MenuActivity) getActivity()).configureSynchronization();
    }

    /**
     * начало синхронизации. загрузка отчетов
     */
    private void synchronize() {
        // The drawer and toggle stay disabled until finishSync, so the user cannot navigate away
        // in the middle of a run.
        MenuActivity activity = (MenuActivity) getActivity();
        activity.disableNavigationDrawer();
        activity.disableToggle = true;

        syncButton.setEnabled(false);

        // The outcome flags are reset so that a new run is judged only by its own responses.
        successResponse = false;
        errorResponse = false;
        connectionError = false;
        cancelFlag = false;

        clearLog.setVisibility(View.GONE);
        cancelSync.setVisibility(View.VISIBLE);

        appendLog(getString(R.string.sync_started));
        // The queue must be built before processUploadQueue polls it and reads its totals.
        createUploadQueue();
        processUploadQueue();
    }

    private void appendLog(String text) {
        // A colour of 0 selects the plain append path without spans.
        appendLog(text, 0, 1);
    }

    /**
     * показ в виде ленты текстовых сообщений об ошибках, успехах и тд
     *
     * @param text         сообщение
     * @param color        цвет текста сообщения
     * @param relativeSize размер сообщения относительно обычного
     */
    private void appendLog(String text, int color, float relativeSize) {
        // Each line gets a time prefix and its own newline, so entries never run together.
        text = dateFormat.format(System.currentTimeMillis()) + text + "\n";

        if (color == 0)
            syncLog.append(text);
        else {
            SpannableString ss = new SpannableString(text);
            // Both spans cover the whole line, including the timestamp and the newline.
            ss.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(relativeSize), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            syncLog.append(ss);
        }

        // The log scrolls to the bottom after each entry, so the newest entry stays visible.
        syncScroll.fullScroll(View.FOCUS_DOWN);
    }

    public void clearLog(View view) {
        // Clearing is posted to the log view's message queue, so it runs on the UI thread after
        // any pending layout.
        syncLog.post(new Runnable() {
            @Override
            public void run() {
                syncLog.setText("");
                syncScroll.scrollTo(0, 0);
            }
        });
    }

    private void setLastSuccessfulSyncText() {
        // A stored time of 0 means no successful sync has been recorded, and the label is hidden.
        long lastSyncTime = User.getInstance().getLastSuccessfulSync(getActivity());
        if (lastSyncTime == 0)
            lastSuccessfulSync.setVisibility(View.GONE);
        else {
            lastSuccessfulSync.setVisibility(View.VISIBLE);
            lastSuccessfulSync.setText(String.format(getString(R.string.last_successful_sync),
                    fullDateFormat.format(lastSyncTime)));
        }
    }

}
