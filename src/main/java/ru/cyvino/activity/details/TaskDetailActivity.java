package ru.cyvino.activity.details;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.cyvino.FORAppApplication;
import ru.cyvino.GroupScreenHolder;
import ru.cyvino.R;
import ru.cyvino.activity.BaseMAActivity;
import ru.cyvino.activity.map.GoogleMapActivity;
import ru.cyvino.activity.map.GoogleMapListener;
import ru.cyvino.activity.map.StaticGoogleMapFragment;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.model.Reservation;
import ru.cyvino.database.model.Task;
import ru.cyvino.database.table.ScenariosTable;
import ru.cyvino.fragment.menu.lists.GroupedTasksFragment;
import ru.cyvino.geolocation.GeoPoint;
import ru.cyvino.project.TaskFlowActivity;
import ru.cyvino.utils.AddressFormatter;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.MapProvider;
import ru.cyvino.utils.MAStringUtils;
import ru.cyvino.widget.map.StaticYandexMapFragment;
import ru.cyvino.widget.map.YandexMapFragment;

/**
 * Screen for one task, chosen by the "task_id" extra: reserves and releases it on the server and
 * starts or continues its reports in TaskFlowActivity. A "report_id" extra names the working
 * report to continue; "from_report" shows the task without actions.
 */
public class TaskDetailActivity extends BaseMAActivity implements GoogleMapListener {

    private static final int FLOW_REQUEST = 1;
    private static final int START_NEW_REPORT_RESULT = 322;

    /**
     * The grouped list that opened this screen, so its cached copies of the task can be updated.
     */
    public static GroupedTasksFragment lastGroupedFragment;

    private Task task;
    private long taskId;
    private long reportId;
    private boolean fromReport;
    private boolean startAfterDownload;
    private List<GeoPoint> coordinates = new ArrayList<>();
    private ProgressDialog progressDialog;
    private TextView noConnectionLabel;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");

    private final RequestCallBack requestCallBack = new RequestCallBack() {
        @Override
        public void onApiRequestResult(AndroidApiVolleyResponse response) {
            int type = response.getRequestType();
            if (type != 6 && type != 7 && type != 24) {
                return;
            }
            hideProgress();
            if (!ResponseStatus.isSuccess(response.getCode())) {
                startAfterDownload = false;
                Toast.makeText(TaskDetailActivity.this, type == 24 ? R.string.error_scenario : R.string.server_error_occured, Toast.LENGTH_LONG).show();
                return;
            }
            task = Task.loadById(TaskDetailActivity.this, taskId);
            if (task == null) {
                finish();
                return;
            }
            updateGroupedCopies();
            // A fresh reservation may come with a scenario that still has to be downloaded.
            if (type == 6 && ("true".equals(response.getExtras()) || !task.hasDownloadedScenario())) {
                downloadScenario();
            } else if (type == 24 && startAfterDownload) {
                startAfterDownload = false;
                startNewReport();
            } else {
                updateUI();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskId = getIntent().getLongExtra("task_id", 0);
        reportId = getIntent().getLongExtra("report_id", 0);
        fromReport = getIntent().getBooleanExtra("from_report", false);
        task = Task.loadById(this, taskId);
        if (task == null) {
            finish();
            return;
        }
        setContentView(R.layout.task_detail);
        noConnectionLabel = (TextView) findViewById(R.id.task_no_connection);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg_drawable));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));
        }
        findViewById(R.id.task_reserve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                AndroidAPIManager.getInstance(TaskDetailActivity.this).reserveTask(taskId);
            }
        });
        findViewById(R.id.task_unreserve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                AndroidAPIManager.getInstance(TaskDetailActivity.this).unreserveTask(taskId);
            }
        });
        findViewById(R.id.task_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewReport();
            }
        });
        findViewById(R.id.task_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueReport();
            }
        });
        if (task.isGeo()) {
            addMap();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FORAppApplication.currentInnerActivity = this;
        if (FORAppApplication.getInstance() != null) {
            FORAppApplication.getInstance().setConnectionInfo();
            FORAppApplication.redrawConnectionLabel(false);
        }
        FORAppApplication.inBackground = false;
        AndroidAPIManager.getInstance(this).setRequestCallBack(requestCallBack);
        task = Task.loadById(this, taskId);
        if (task == null) {
            finish();
        } else {
            updateUI();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FORAppApplication.inBackground = true;
        FORAppApplication.lastPausedActivity = this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An uploaded report closes this screen with RESULT_OK, so the list can leave a group that
     * has nothing left to do; "upload later and start new" starts the next report at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FLOW_REQUEST) {
            return;
        }
        task = Task.loadById(this, taskId);
        if (resultCode == RESULT_OK || task == null) {
            setResult(RESULT_OK);
            finish();
        } else if (resultCode == START_NEW_REPORT_RESULT && getStartState() == START_STATES.CAN_START) {
            startNewReport();
        }
    }

    public void drawConnectionLabel(boolean notConnected) {
        if (noConnectionLabel != null) {
            noConnectionLabel.setVisibility(notConnected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The reservation's dates bound a new start unless it allows starting outside them; the
     * reports sent plus the working ones may not reach the maximum per worker.
     */
    START_STATES getStartState() {
        Reservation reservation = task.reservation;
        long now = System.currentTimeMillis();
        int maximum = task.getReportsPerUser();
        int reports = DatabaseUtils.getRunningReportsCount(this, task.getId());
        if (reservation != null) {
            if (reservation.startDate != 0 && !reservation.canStartBeforeStartDate && now < reservation.startDate * 1000) {
                return START_STATES.CAN_START_ONLY_AFTER_BEGIN_DATE;
            }
            if (reservation.endDate != 0 && !reservation.canContinueAfterEndDate && now > reservation.endDate * 1000) {
                return START_STATES.CANT_START_AFTER_END_DATE;
            }
            if (reservation.reportsPerWorker != 0) {
                maximum = reservation.reportsPerWorker;
            }
            reports += reservation.reportsCount;
        }
        if (maximum != 0 && reports >= maximum) {
            return START_STATES.CANT_START_REPORTS_ABOVE_MAXIMUM;
        }
        return START_STATES.CAN_START;
    }

    private void updateUI() {
        ((TextView) findViewById(R.id.task_title)).setText(task.getTitle());
        StringBuilder info = new StringBuilder(MAStringUtils.isEmpty(task.getProjectTitle()) ? "" : task.getProjectTitle());
        if (task.getGeoObject() != null) {
            info.append('\n').append(AddressFormatter.format(task.getGeoObject()));
        } else if (task.getGeoSector() != null) {
            info.append('\n').append(AddressFormatter.format(task.getGeoSector()));
        }
        if (task.getPayment() > 0) {
            info.append('\n').append(String.format(getString(R.string.task_payment), task.getPayment()));
        }
        if (task.isReserved() && task.getReserveExpireAt() > 0) {
            int format = task.getReserveExpireAt() > System.currentTimeMillis() ? R.string.task_reserve_time : R.string.task_reserve_expired;
            info.append('\n').append(String.format(getString(format), dateFormat.format(task.getReserveExpireAt())));
        }
        ((TextView) findViewById(R.id.task_info)).setText(info.toString().trim());
        ((TextView) findViewById(R.id.task_description)).setText(task.getDescription() == null ? "" : Html.fromHtml(task.getDescription()));

        boolean actions = !fromReport;
        boolean reserved = task.isReserved();
        START_STATES state = getStartState();
        TextView stateText = (TextView) findViewById(R.id.task_state);
        stateText.setVisibility(actions && reserved && state != START_STATES.CAN_START ? View.VISIBLE : View.GONE);
        if (state == START_STATES.CAN_START_ONLY_AFTER_BEGIN_DATE) {
            stateText.setText(String.format(getString(R.string.task_start_after), dateFormat.format(task.reservation.startDate * 1000)));
        } else if (state == START_STATES.CANT_START_AFTER_END_DATE) {
            stateText.setText(String.format(getString(R.string.task_start_ended), dateFormat.format(task.reservation.endDate * 1000)));
        } else if (state == START_STATES.CANT_START_REPORTS_ABOVE_MAXIMUM) {
            stateText.setText(R.string.task_reports_maximum);
        }
        findViewById(R.id.task_reserve).setVisibility(actions && !reserved && task.reservableByWorker ? View.VISIBLE : View.GONE);
        findViewById(R.id.task_start).setVisibility(actions && reserved && state == START_STATES.CAN_START ? View.VISIBLE : View.GONE);
        findViewById(R.id.task_continue).setVisibility(actions && reportToContinue() != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.task_unreserve).setVisibility(actions && reserved && task.reservation.canBeCancelled == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * The map preference picks the Yandex or the Google preview; a tap opens the full map.
     */
    private void addMap() {
        View container = findViewById(R.id.task_map);
        container.setVisibility(View.VISIBLE);
        if (MapProvider.getMapProvider(this).equals("yandex")) {
            Bundle args = new Bundle();
            args.putLong(YandexMapFragment.TASK_ID, taskId);
            StaticYandexMapFragment fragment = new StaticYandexMapFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.task_map, fragment).commit();
            return;
        }
        if (task.getGeoObject() != null) {
            coordinates.add(new GeoPoint(task.getGeoObject().getLtd(), task.getGeoObject().getLgt()));
        } else {
            for (double[] pair : task.getGeoSector().getPolygon()) {
                coordinates.add(new GeoPoint(pair[0], pair[1]));
            }
        }
        if (coordinates.isEmpty()) {
            container.setVisibility(View.GONE);
            return;
        }
        StaticGoogleMapFragment fragment = StaticGoogleMapFragment.getNewInstance(coordinates);
        fragment.setListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.task_map, fragment).commit();
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TaskDetailActivity.this, GoogleMapActivity.class).putExtra("task_id", taskId));
            }
        });
    }

    @Override
    public void onMapCreated(GoogleMap googleMap) {
        if (coordinates.size() == 1) {
            googleMap.addMarker(new MarkerOptions().position(new LatLng(coordinates.get(0).getLat(), coordinates.get(0).getLon())));
        } else {
            LatLng[] polygon = new LatLng[coordinates.size()];
            for (int i = 0; i < coordinates.size(); i++) {
                polygon[i] = new LatLng(coordinates.get(i).getLat(), coordinates.get(i).getLon());
            }
            googleMap.addPolygon(new PolygonOptions().add(polygon).fillColor(getResources().getColor(R.color.sector_color)));
        }
    }

    /**
     * The newest stored scenario of the task, or null when none is downloaded.
     */
    private String findScenarioId() {
        Cursor cursor = getContentResolver().query(ProjectContentProvider.SCENARIOS_CONTENT_URI,
                new String[]{ScenariosTable.COLUMN_ID}, ScenariosTable.COLUMN_TASK_ID + "=?",
                new String[]{String.valueOf(taskId)}, ScenariosTable.COLUMN_UPDATED_AT + " DESC");
        String id = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return id;
    }

    private void downloadScenario() {
        showProgress();
        AndroidAPIManager.getInstance(this).getScenario(taskId);
    }

    /**
     * A new working report is stored and counted on the task before the flow opens on it.
     */
    private void startNewReport() {
        String scenarioId = findScenarioId();
        if (scenarioId == null) {
            startAfterDownload = true;
            downloadScenario();
            return;
        }
        Report report = Report.createNewWorkingReport(this, taskId, scenarioId);
        task.runningReports++;
        task.update(this);
        updateGroupedCopies();
        openFlow(report, true);
    }

    private void continueReport() {
        Report report = reportToContinue();
        if (report != null) {
            openFlow(report, false);
        }
    }

    /**
     * The report named by the launching intent, else the oldest working report of the task.
     */
    private Report reportToContinue() {
        if (reportId != 0) {
            Report report = Report.loadById(this, reportId);
            if (report != null && report.getStatus() == Report.ReportStatus.WORKING) {
                return report;
            }
        }
        List<Report> reports = DatabaseUtils.getRunningReportsForTask(this, taskId);
        return reports.isEmpty() ? null : reports.get(0);
    }

    private void openFlow(Report report, boolean isNew) {
        String scenarioId = MAStringUtils.isEmpty(report.getScenarioId()) ? findScenarioId() : report.getScenarioId();
        Intent intent = new Intent(this, TaskFlowActivity.class);
        intent.putExtra("report_id", report.getId());
        intent.putExtra("scenario_id", scenarioId);
        intent.putExtra("task_id", taskId);
        intent.putExtra("isNew", isNew);
        intent.putExtra("canStartNew", getStartState() == START_STATES.CAN_START);
        startActivityForResult(intent, FLOW_REQUEST);
    }

    /**
     * The grouped list keeps its own copies of the task: the shared list and those of the
     * screens above the one that opened this screen.
     */
    private void updateGroupedCopies() {
        int index = GroupedTasksFragment.allTasks.indexOf(task);
        if (index >= 0) {
            GroupedTasksFragment.allTasks.set(index, task);
            GroupedTasksFragment.tasksListChanged = true;
        }
        if (lastGroupedFragment != null) {
            for (GroupScreenHolder holder = lastGroupedFragment.groupScreenHolder; holder != null; holder = holder.previousGroup) {
                index = holder.tasks == null ? -1 : holder.tasks.indexOf(task);
                if (index >= 0) {
                    holder.tasks.set(index, task);
                }
            }
        }
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
