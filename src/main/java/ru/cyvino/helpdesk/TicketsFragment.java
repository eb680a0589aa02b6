/*
 * Shows the helpdesk ticket list, paging tickets in from the server and always drawing them from
 * the local content provider. A refresh resets paging and asks for page 1, and load-more asks for
 * the current page. The shared API callback, installed in onStart, then either advances the page
 * or marks the list complete and rereads the database. updateFromDataBase queries on a worker
 * thread and hands the finished list to the adapter on the UI thread. The progress dialog shown
 * for each request is closed by the callback, the image-download chain or a cancel.
 */
package ru.cyvino.helpdesk;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.cyvino.LoadingCallback;
import ru.cyvino.R;
import ru.cyvino.activity.MenuActivity;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.tickets.Ticket;
import ru.cyvino.database.table.TicketsTable;
import ru.cyvino.dialog.ProgressDialogMillionAgents;
import ru.cyvino.fragment.menu.lists.BaseListFragment;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.PictureDownloader;

public class TicketsFragment extends BaseListFragment implements PictureDownloader.OnDownloaderFinishedListener, LoadingCallback {

    private TicketsAdapter adapter;

    private AndroidAPIManager apiManager;
    private ProgressDialogMillionAgents pDialog;
    /**
     * Set once a page comes back short, and it blocks further load-more requests until a refresh
     * clears it.
     */
    private boolean loadedAll;
    /**
     * 1-based page that the next load-more requests; it is advanced only after a full page
     * arrives.
     */
    private int currentTicketsPage = 1;
    private final int LOAD_PER_PAGE = 20;

    public TicketsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        adapter = new TicketsAdapter();

        // On later launches the adapter starts out of its updating state, while the first launch
        // keeps it until a response clears it.
        if (!firstLaunch) {
            adapter.setUpdating(false);
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The list field is used only after super.onCreateView, which builds the view returned
        // here.
        list.setAdapter(adapter);

        pDialog = new ProgressDialogMillionAgents(getActivity(), "", true);
        // Cancelling the dialog reports back through this fragment's onLoadingCancelled.
        pDialog.callback = this;

        return view;
    }

    /**
     * Handles every API response delivered to this fragment and branches on the request type;
     * other types are ignored.
     */
    private RequestCallBack callback = new RequestCallBack() {
        @Override
        public void onApiRequestResult(AndroidApiVolleyResponse response) {
            // 25: ticket list request
            if (response.getRequestType() == 25) {
                adapter.setUpdating(false);

                // On failure the page counter is left unchanged, so the next load-more retries the
                // same page.
                if (!ResponseStatus.isSuccess(response.getCode())) {

                    pDialog.dismiss();
                    stopAnimation();
                    adapter.notifyDataSetChanged();

                    return;
                }

                // With LOAD_PER_PAGE at 20, a total count of 12 marks the list complete, while a
                // count of 20 moves currentTicketsPage from 1 to 2.
                if (response.getTotalCount() < LOAD_PER_PAGE) {
                    loadedAll = true;
                } else {
                    currentTicketsPage++;
                }

                updateFromDataBase();

                pDialog.dismiss();
                stopAnimation();
                adapter.notifyDataSetChanged();
            } else if (response.getRequestType() == 27) {
                // 27: single ticket request
                if (ResponseStatus.isSuccess(response.getCode())) {
                    // Only a successful reload rereads the database, which refreshes the list with
                    // the updated ticket.
                    updateFromDataBase();
                }
            }
        }
    };

    @Override
    public void onStart() {
        // Re-registered on every start so that API responses come to this fragment's callback.
        apiManager = AndroidAPIManager.getInstance(getActivity());
        apiManager.setRequestCallBack(callback);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).configureTickets();
            ((MenuActivity) getActivity()).setVisibleMenuItem(R.id.add_ticket);
        }
    }

    @Override
    protected void updateFromDataBase() {

        // Filled only by the worker and passed to the adapter after the loop ends, so the adapter
        // never gets a partly built list.
        final List<Ticket> ticketsFinalList = new ArrayList<Ticket>();

        // Captured up front because the worker thread still uses it after the fragment may have
        // detached.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Newest tickets come first.
                Cursor ticketCursor = activity.getContentResolver().query(ProjectContentProvider.TICKETS_CONTENT_URI, TicketsTable.ALL_COLUMNS, null, null, "created_at DESC");

                ticketCursor.moveToPosition(-1);
                while (ticketCursor.moveToNext()) {
                    // A row that fails to build a Ticket is logged and skipped, and the remaining
                    // rows still load.
                    try {
                        ticketsFinalList.add(new Ticket(activity, ticketCursor));
                    } catch (Exception e) {
                        MALogger.logException(e);
                    }
                }
                ticketCursor.close();

                // Checked again because the fragment may detach during the query, and in that case
                // the result is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setDataList(ticketsFinalList);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onNeedRefreshFromServer() {
        if (getActivity() == null) {
            return;
        }
        // Shows the cached tickets at once while the server request is running.
        updateFromDataBase();
        pDialog.setMessage(getString(R.string.loading_dial));
        pDialog.show();

        // Paging restarts, so after a full first page the callback sets the next load-more to page
        // 2.
        currentTicketsPage = 1;
        loadedAll = false;

        apiManager.getTickets(1, LOAD_PER_PAGE);
    }


    @Override
    public void tabSwitch(int num) {
    }

    @Override
    public void onLoadMoreList() {
        // Once loadedAll is set, scrolling further sends no request.
        if (!loadedAll) {
            startAnimationLoadMore();
            pDialog.setMessage(getString(R.string.loading_dial));
            pDialog.show();
            apiManager.getTickets(currentTicketsPage, LOAD_PER_PAGE);
        }

    }

    @Override
    public void startSequence() {

        if (!firstLaunch) {
            list.onRefreshComplete();
        }

        if (needGoAfterActivityCreated) {
            // The flag is cleared before goFirstLaunch so that it runs only once per request.
            needGoAfterActivityCreated = false;
            goFirstLaunch();
        }
    }

    @Override
    public int getCurrentFragment() {
        return 4;
    }

    public void reloadTicket(long ticketId) {
        // The response comes back to the callback's single-ticket branch.
        apiManager.getTicket(ticketId, false);
    }

    @Override
    public void onDownloadFinished(boolean needUpdate) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Queued comment images download one at a time, and each finished download starts the next
        // from the queue. Once the queue is empty, the list state and dialog are reset on the UI
        // thread.
        if (CommentsListToLoadImages.size() > 0) {
            new PictureDownloader(activity, CommentsListToLoadImages.poll(), this).run();
        } else {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setUpdating(false);
                    updateFromDataBase();
                    stopAnimation();
                    pDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onLoadingCancelled() {

        // Cancelling leaves the paging state unchanged, so a later load-more asks for the same
        // page again.
        adapter.setUpdating(false);
        adapter.notifyDataSetChanged();
        stopAnimation();
    }
}
