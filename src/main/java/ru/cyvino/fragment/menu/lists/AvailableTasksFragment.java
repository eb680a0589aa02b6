/*
 * Shows the available tasks from the local content provider, split into a geo list and a non-geo
 * list, with one list per tab. It asks the API manager for pages of 15 tasks. The callback for
 * request types 1 and 2 records the total count and page number, then reloads both lists from the
 * database. A refresh requests the first page of the current tab's kind, and the response triggers
 * one more request for the other kind. Load-more asks for the next page while the known total
 * exceeds the list size. Tasks with started scenarios, REPORT_ONLY tasks and tasks whose per-user
 * report limit is used up are filtered out.
 */
package ru.cyvino.fragment.menu.lists;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import ru.cyvino.R;
import ru.cyvino.TaskListSettings;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.adapters.AvailableTasksAdapter;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.Task;
import ru.cyvino.database.table.TasksTable;
import ru.cyvino.utils.DatabaseUtils;

public class AvailableTasksFragment extends BaseListFragment {
    /**
     * Assigned in onStart, so server calls made before onStart would find it null.
     */
    private AndroidAPIManager apiManager;
    /**
     * Read from TaskListSettings in newInstance and read again on each refresh from the server.
     */
    private double lat;
    private double lon;

    //lists = current lists that showing or ready for showing
    private List<Task> geoList = new ArrayList<Task>();
    /**
     * Both lists are replaced with new ones on every database reload, so the adapter is pointed at
     * the new lists each time.
     */
    private List<Task> noGeoList = new ArrayList<Task>();

    //data from lists are copied to this adapter
    private AvailableTasksAdapter adapter = new AvailableTasksAdapter();

    /*  These variables store information about already loaded data from server and will help to determine
     * which page the next page to load
     */
    private int currentNoGeoPage = 1;
    private int currentGeoPage = 1;
    private int totalNoGeo = 0;
    private int totalGeo = 0;

    //These are needed for refresh logic, when we need to update the list of one tab while user is in another tab
    private boolean needOneMoreRequest = false;
    /**
     * Records which kind of request started the refresh, so the callback can request the other
     * kind.
     */
    private boolean firstRequestIsGeo = true;

    private RequestCallBack callback = new RequestCallBack() {
        @Override
        public void onApiRequestResult(AndroidApiVolleyResponse response) {
            // 1 = geo tasks request, 2 = no geo tasks request
            if (response.getRequestType() == 1 || response.getRequestType() == 2) {
                adapter.setUpdating(false);

                // On failure, the lists are still reloaded from the database and the function
                // returns before needOneMoreRequest is cleared, so the pending request for the
                // other kind waits for the next successful response.
                if (!ResponseStatus.isSuccess(response.getCode())) {
                    adapter.setUpdateError(true);
                    updateFromDataBase();
                    stopAnimation();
                    return;
                }
                adapter.setUpdateError(false);


                // Requests the other kind using its page counter, which onNeedRefreshFromServer
                // reset to 1 and which this response does not touch.
                if (needOneMoreRequest) {
                    needOneMoreRequest = false;
                    if (firstRequestIsGeo) {
                        apiManager.getNoGeoTasks(currentNoGeoPage, 15);
                    } else {
                        apiManager.getGeoTasks(lat, lon, currentGeoPage, 15);
                    }
                }

                //Init data from server about total tasks and current page of loaded pages
                //These variables are most important for load_more algorithm
                if (ResponseStatus.isSuccess(response.getCode())) {
                    // With a total of 40 and page 2, onLoadMoreList will next ask for page 3 while
                    // that list holds fewer than 40 tasks.
                    if (response.getRequestType() == 2) {
                        totalNoGeo = response.getTotalCount();
                        currentNoGeoPage = response.getPage();

                    } else if (response.getRequestType() == 1) {
                        totalGeo = response.getTotalCount();
                        currentGeoPage = response.getPage();
                    }
                }


                // The displayed lists come only from the database, never directly from the
                // response.
                updateFromDataBase();
                stopAnimation();
            }
        }
    };

    public static AvailableTasksFragment newInstance(Context context) {
        AvailableTasksFragment availableTasksFragment = new AvailableTasksFragment();

        // The coordinates are captured at creation, before the fragment is attached.
        availableTasksFragment.lat = TaskListSettings.getLat(context);
        availableTasksFragment.lon = TaskListSettings.getLon(context);

        return availableTasksFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        list.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        apiManager = AndroidAPIManager.getInstance(getActivity());
        // Registered before super.onStart so that any request started there reports back to this
        // callback.
        apiManager.setRequestCallBack(callback);
        super.onStart();
    }

    @Override
    public void tabSwitch(int currentTabType) {
        // The tabs share one adapter, so switching only re-points it at the other list.
        stopAnimationLoadMore();
        switch (currentTabType) {
            // The map menu item is shown only on the geo tab and only when that tab has tasks.
            case R.id.firstTab:
                ((MenuActivity) getActivity()).setVisibleMenuItem(geoList.isEmpty() ? 0 : R.id.map_menu_item);
                Log.i("SET TAB 1", " ");
                adapter.setDataList(geoList);
                adapter.notifyDataSetChanged();
                break;
            case R.id.secondTab:
                Log.i("SET TAB 2", " ");
                ((MenuActivity) getActivity()).setVisibleMenuItem(0);
                adapter.setDataList(noGeoList);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onLoadMoreList() {
        // Tab 1 is geo and any other tab is non-geo; with a total of 40, 30 loaded tasks and page
        // 2, page 3 is requested.
        if (currentTab == 1) {
            if (totalGeo > geoList.size()) {
                Log.i("LOAD MORE", "loaded page=" + currentGeoPage + "  total count now=" + geoList.size());
                apiManager.getGeoTasks(lat, lon, currentGeoPage + 1, 15);
                startAnimationLoadMore();
            } else {
                Log.i("LOAD MORE", "end of lists: total=" + totalGeo + " adapter=" + geoList.size());
            }
        } else {
            if (totalNoGeo > noGeoList.size()) {
                Log.i("LOAD MORE", "loaded page=" + currentNoGeoPage + "  total count now=" + noGeoList.size());
                apiManager.getNoGeoTasks(currentNoGeoPage + 1, 15);
                startAnimationLoadMore();
            } else {
                Log.i("LOAD MORE", "end of lists: total=" + totalNoGeo + " adapter=" + noGeoList.size());
            }
        }
    }

    @Override
    public void onNeedRefreshFromServer() {
        // Both counters go back to 1 because the refresh starts each list from its first page.
        currentGeoPage = 1;
        currentNoGeoPage = 1;
        lat =  TaskListSettings.getLat(getActivity());
        lon=  TaskListSettings.getLon(getActivity());
        if (currentTab == 1) {
            // Set so the callback also refreshes the other tab's kind after this response.
            needOneMoreRequest = true;
            firstRequestIsGeo = true;
            apiManager.getGeoTasks(lat, lon, currentGeoPage, 15);
        } else {
            needOneMoreRequest = true;
            firstRequestIsGeo = false;
            apiManager.getNoGeoTasks(currentNoGeoPage, 15);
        }

        adapter.setUpdateError(false);
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void updateFromDataBase() {
        // The callback can run after the fragment detaches, and the database query needs the
        // activity.
        if (getActivity() == null){
            return;
        }
        Log.i("getTasksList", "getTasksList");

        noGeoList = new ArrayList<Task>();
        geoList = new ArrayList<Task>();

        // A task id appears once for each working report, so its frequency counts that user's
        // reports.
        List<Long> reportedTaskIds = DatabaseUtils.getTaskIdsOfWorkingReports(getActivity());
        List<Long> startedScenariosTaskIds = DatabaseUtils.getTaskIdsOfScenarios(getActivity());

        // Excludes tasks that have started scenarios, with one placeholder per id.
        String tasksWhereBaseQuery = "";
        if (!startedScenariosTaskIds.isEmpty()) {
            tasksWhereBaseQuery = BaseColumns._ID + " NOT IN ("
                    + DatabaseUtils.createComaSeparatedQuestionMarks(startedScenariosTaskIds.size())
                    + ") AND ";
        }

        final String WHERE = tasksWhereBaseQuery + "availability_status!=?";
        // Scenario ids come first and the REPORT_ONLY status last, matching the order of the
        // placeholders in WHERE.
        final String selectionArgs[] = ArrayUtils.addAll(
                DatabaseUtils.createStringArray(startedScenariosTaskIds),
                Task.AvailabilityStatus.REPORT_ONLY.toString());
        Cursor dbCursor = getActivity().getContentResolver().query(
                ProjectContentProvider.TASKS_CONTENT_URI, TasksTable.ALL_COLUMNS,
                WHERE, selectionArgs, null);
        // Positioning before the first row lets moveToNext visit every row, including the first.
        for (dbCursor.moveToPosition(-1); dbCursor.moveToNext(); ) {
            Task task = new Task(getActivity(), dbCursor);
            // A limit of 0 means unlimited; with a limit of 2 and two reports, the task is
            // skipped.
            if (task.getReportsPerUser() != 0 &&
                    task.getReportsPerUser() <= Collections.frequency(reportedTaskIds, task.getId())) {
                continue;
            }
            if (task.isGeo()) {
                geoList.add(task);
            } else {
                noGeoList.add(task);
            }
        }
        dbCursor.close();
        Log.i("CURSOR", "closed=" + dbCursor.isClosed());
        Log.i("FIND IN DB", "noGeoList=" + noGeoList.size() + " geoList=" + geoList.size());


        // Only tabs 1 and 2 get the new list; any other value leaves the adapter on its previous
        // list.
        switch (currentTab) {
            case 1:
                adapter.setDataList(geoList);
                break;
            case 2:
                adapter.setDataList(noGeoList);
                break;
        }
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setVisibleMenuItem(!geoList.isEmpty() && currentTab == 1 ?
                    R.id.map_menu_item : 0);
        }

        adapter.notifyDataSetChanged();
        Log.i("getTasksList", "adapter count=" + adapter.getCount());
    }

    @Override
    public int getCurrentFragment() {
        // Identifies this fragment as type 1 to callers of getCurrentFragment.
        return 1;
    }
}
