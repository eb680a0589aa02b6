/*
 * Shows reports in two groups, in progress and ready, always rebuilt from the local reports
 * content provider, and pages more reports in from the server. Server requests go through a shared
 * API manager whose callback, on a finished reports request, records the server's total and page
 * and then rereads the database into the adapter. The database reread runs on every resume and
 * after each reports response, success or failure, so server data reaches the list only through
 * the database.
 */
package ru.cyvino.fragment.menu.lists;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.cyvino.FORAppApplication;
import ru.cyvino.R;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.adapters.ReportsAdapter;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.Report;
import ru.cyvino.database.table.ReportsTable;
import ru.cyvino.utils.MALogger;

public class ReportsFragment extends BaseListFragment {


    /**
     * Obtained in onStart, so it is null before the first start; onNeedRefreshFromServer checks
     * for that.
     */
    private AndroidAPIManager apiManager;
    private List<Report> readyReportsList = new ArrayList<>();
    private List<Report> inProgressReportsList = new ArrayList<>();

    /**
     * Last page the server reported; load-more asks for the page after it, and a refresh resets it
     * to 1.
     */
    private int currentReportsPage = 1;
    /**
     * Server's total report count, 0 until the first OK response, which keeps load-more from
     * requesting anything.
     */
    private int total = 0;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ReportsFragment() {
    }

    public static ReportsFragment newInstance() {
        ReportsFragment fragment = new ReportsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter takes the hosting activity as its context.
        adapter.context = getActivity();
        list.setAdapter(adapter);
        return inflatedView;
    }

    @Override
    public void onStart() {
        this.apiManager = AndroidAPIManager.getInstance(getActivity());
        // Routes the manager's responses to this fragment's callback, on every start.
        this.apiManager.setRequestCallBack(callback);

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MenuActivity) getActivity()).configureReports();
        ((MenuActivity) getActivity()).setVisibleMenuItem(0);
        // Shows cached reports at once, without waiting for the server.
        updateFromDataBase();
    }

    private RequestCallBack callback = new RequestCallBack() {
        @Override
        public void onApiRequestResult(AndroidApiVolleyResponse response) {
            // Any successful response clears the global not-connected flag and redraws the
            // connection label.
            if (ResponseStatus.isSuccess(response.getCode()) && FORAppApplication.notConnected) {
                FORAppApplication.notConnected = false;
                FORAppApplication.redrawConnectionLabel(false);
            }

            // Only responses with request type 3 are handled further; others are ignored here.
            if (response.getRequestType() == 3) {
                adapter.setUpdating(false);
                // On failure the cached rows are shown again and the loading animation stops
                // before the toast.
                if (!ResponseStatus.isSuccess(response.getCode())) {
                    updateFromDataBase();
                    stopAnimation();
                    Toast.makeText(getActivity(), getString(R.string.failed_to_load_reports), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Total and page are kept only on an exact OK code; other success codes still
                // reread the database but leave paging unchanged.
                if (response.getCode() == ResponseStatus.CODE_OK && response.getRequestType() == 3) {
                    total = response.getTotalCount();
                    currentReportsPage = response.getPage();
                }
                updateFromDataBase();
                stopAnimation();
            }
        }
    };

    private ReportsAdapter adapter = new ReportsAdapter();

    @Override
    public void onLoadMoreList() {
        // Example: with total 40 and 30 ready reports after page 2, page 3 is requested with 15
        // per page; once the ready count reaches total, nothing is requested. In-progress reports
        // are not part of this count.
        if (total > readyReportsList.size()) {
            Log.i("LOAD MORE", "loaded page=" + currentReportsPage + "  total count now=" + readyReportsList.size());
            apiManager.getReports(currentReportsPage + 1, 15);
            startAnimationLoadMore();
        } else {
            Log.i("LOAD MORE", "end of lists: total=" + total + " adapter=" + readyReportsList.size());
        }

    }

    @Override
    public void onNeedRefreshFromServer() {
        // The page resets even when apiManager is still null and no request is sent.
        currentReportsPage = 1;
        if (apiManager != null) {
            apiManager.getReports(currentReportsPage, 15);
        }
    }

    /**
     * Reloads reports from the local database, splitting them into in-progress and ready lists.
     */
    @Override
    protected void updateFromDataBase() {
        // The content resolver comes from the activity, so a detached fragment skips the reload.
        if (getActivity() == null) return;
        readyReportsList.clear();
        inProgressReportsList.clear();

        // Newest updated first.
        final Cursor c = getActivity().getContentResolver().query(ProjectContentProvider.REPORTS_CONTENT_URI, ReportsTable.ALL_COLUMNS, null, null, "updated_at DESC");

        c.moveToPosition(-1);

        while (c.moveToNext()) {
            try {
                Report row = new Report(getActivity(), c);
                // WORKING reports go to in-progress, any other status to ready; a row that fails
                // to build is logged and skipped, so the rest still load.
                if (row.getStatus() == Report.ReportStatus.WORKING) {
                    inProgressReportsList.add(row);
                } else {
                    readyReportsList.add(row);
                }
            } catch (Exception e) {
                MALogger.logException(e);
            }
        }

        c.close();
        Log.i("CURSOR", "closed=" + c.isClosed());
        // The same two lists are reused on each reload, which clears them first.
        adapter.setDataList(inProgressReportsList, readyReportsList);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void tabSwitch(int tab) {

    }

    @Override
    public int getCurrentFragment() {
        return 2; //Reports is currently visible.
    }

}
