/*
 * Shows one ticket's comments and keeps them in sync with the server. On resume it redraws the
 * list from the local database, shows the progress dialog and requests the ticket. The shared API
 * callback then reloads the adapter and, while comments wait in CommentsListToLoadImages,
 * downloads their pictures one at a time: each finished download starts the next, and the last one
 * reloads the list again. Pull-to-refresh from the list end repeats the request, and the delayed
 * runnable ends the refresh spinner. onStart fetches the API manager and registers this callback
 * before onResume uses it.
 */
package ru.cyvino.helpdesk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import ru.cyvino.FORAppApplication;
import ru.cyvino.LoadingCallback;
import ru.cyvino.R;
import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;
import ru.cyvino.api.response.AndroidApiVolleyResponse;
import ru.cyvino.api.response.ResponseStatus;
import ru.cyvino.database.model.tickets.Comment;
import ru.cyvino.dialog.ProgressDialogMillionAgents;
import ru.cyvino.utils.PictureDownloader;

public class TicketDetailActivity extends AppCompatActivity implements PictureDownloader.OnDownloaderFinishedListener, LoadingCallback {

    public PullToRefreshListView list;
    /**
     * Ticket id taken from the "ticket" extra; zero closes the screen.
     */
    public long ticketId;
    private TextView connectionInfo;
    private ProgressDialogMillionAgents pDialog;
    private CommentsAdapter adapter;

    AndroidAPIManager apiManager;

    /**
     * Single callback for every API reply on the shared manager; any success also clears the
     * global not-connected flag and hides the connection label.
     */
    private RequestCallBack callback = new RequestCallBack() {
        @Override
        public void onApiRequestResult(AndroidApiVolleyResponse response) {
            if (ResponseStatus.isSuccess(response.getCode())) {
                if (FORAppApplication.notConnected) {
                    FORAppApplication.notConnected = false;
                    FORAppApplication.redrawConnectionLabel(false);
                }
            }

            // 27 - get ticket request
            if (response.getRequestType() == 27) {
                if (!ResponseStatus.isSuccess(response.getCode())) {
                    pDialog.dismiss();
                } else {
                    adapter.reload(TicketDetailActivity.this);
                    pDialog.dismiss();
                    // Pictures are downloaded sequentially: only one comment is taken here, and
                    // onDownloadFinished takes the rest.
                    if (CommentsListToLoadImages.size()>0){
                        Comment c = CommentsListToLoadImages.poll();
                        PictureDownloader downloader = new PictureDownloader(TicketDetailActivity.this, c, TicketDetailActivity.this);
                       downloader.run();
                    }else{
                        pDialog.dismiss();
                        Handler h = new Handler();
                        // With nothing to download, the pull-to-refresh spinner is ended after 100
                        // ms.
                        h.postDelayed(runnable,100);
                    }
                }
            // 29 - close ticket request
            } else if (response.getRequestType() == 29) {
                if (!ResponseStatus.isSuccess(response.getCode())) {
                    pDialog.dismiss();
                } else {
                    Toast.makeText(TicketDetailActivity.this, getString(R.string.ticket_closed), Toast.LENGTH_SHORT).show();
                    pDialog.dismiss();
                }
            }
        }
    };

    /**
     * Triggered by pulling the list; shows the dialog, which the API callback dismisses when the
     * reply arrives.
     */
    public void needRefreshFromServer() {
        if (FORAppApplication.getInstance() != null) {
            FORAppApplication.getInstance().setConnectionInfo();
            FORAppApplication.redrawConnectionLabel(false);
        }
        pDialog.show();
        apiManager.getTicket(ticketId, true);
    }

    /**
     * Same request as a refresh, but without the dialog or the connection label update.
     */
    public void reloadComments() {
        apiManager.getTicket(ticketId, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ticketId = getIntent().getLongExtra("ticket", 0);
        // onCreate keeps running after finish, so the layout and adapter are still set up.
        if (ticketId == 0)
            finish();

        setContentView(R.layout.ticket_layout);

        connectionInfo = (TextView) findViewById(R.id.connectionInfo);

        Button addComment = (Button) findViewById(R.id.addcomment);

        addComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TicketDetailActivity.this, CommentCreationActivity.class);
                intent.putExtra("ticketID", ticketId);
                startActivity(intent);
            }

        });

        pDialog = new ProgressDialogMillionAgents(this, getString(R.string.dialog_waiting), true);
        // Registers this activity as the dialog's LoadingCallback, whose onLoadingCancelled ends
        // the refresh spinner.
        pDialog.callback = this;

        list = (PullToRefreshListView) findViewById(R.id.comments);
        // Refresh is triggered by pulling past the end of the list.
        list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        adapter = new CommentsAdapter(this, ticketId);

        list.setAdapter(adapter);
        list.setOnRefreshListener(refreshListListener);
        list.setShowIndicator(false);

        //включаем кнопку Назад
        getSupportActionBar().setHomeButtonEnabled(true);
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

        // Local data is shown at once, and the server reply replaces it when it arrives, including
        // after returning from comment creation.
        adapter.reload(this);
        pDialog.show();
        apiManager.getTicket(ticketId, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FORAppApplication.inBackground = true;
        FORAppApplication.lastPausedActivity = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ticket_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.close_ticket:
                // On success the callback only shows a toast; the comment list is not reloaded
                // here.
                apiManager.сloseTicket(ticketId);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs before onResume, so apiManager is set and the callback registered before the first
        // getTicket call.
        apiManager = AndroidAPIManager.getInstance(this);
        apiManager.setRequestCallBack(callback);
    }

    /**
     * Ends the pull-to-refresh; if the list still reports refreshing, it retries every 100 ms
     * until it stops.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                list.onRefreshComplete();
                if (list.isRefreshing())
                    list.postDelayed(this, 100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private PullToRefreshBase.OnRefreshListener<ListView> refreshListListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            needRefreshFromServer();
        }
    };

    @Override
    public void onDownloadFinished(boolean success) {
        if (CommentsListToLoadImages.size() > 0){
            Comment c = CommentsListToLoadImages.poll();
            PictureDownloader downloader = new PictureDownloader(TicketDetailActivity.this, c, TicketDetailActivity.this);
            downloader.run();
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.reload(TicketDetailActivity.this);
                    Handler h = new Handler();
                    h.postDelayed(runnable,100);
                }
            });
        }
    }

    @Override
    public void onLoadingCancelled() {
        Handler h = new Handler();
        h.postDelayed(runnable,100);
    }

    /**
     * Shows the offline label when notConnected is true and hides it otherwise.
     */
    public void drawConnectionLabel(boolean notConnected) {
        if (notConnected)
            connectionInfo.setVisibility(View.VISIBLE);
        else
            connectionInfo.setVisibility(View.GONE);

    }
}
