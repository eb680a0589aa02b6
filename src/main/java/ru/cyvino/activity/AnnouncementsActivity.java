/*
 * Shows stored announcements one at a time as HTML in a WebView, with back, next and close
 * controls whose visibility follows the current position. When started with the boolean extra
 * "hasblocking", only announcements flagged to block the app are kept. While any such item is
 * listed, back and home presses are ignored, reload leaves close visibility unchanged, and a
 * logout menu item is offered. Downloads started from a page go to the system DownloadManager when
 * its provider is enabled; otherwise a background task streams the file behind a progress dialog.
 * Either way, a finished file is opened with the package-archive type.
 */
package ru.cyvino.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.cyvino.FORAppApplication;
import ru.cyvino.R;
import ru.cyvino.database.model.Announcement;
import ru.cyvino.dialog.DeterminateProgressDialog;
import ru.cyvino.utils.DatabaseUtils;
import ru.cyvino.utils.LogoutManager;
import ru.cyvino.utils.MALogger;
import ru.cyvino.utils.MAStringUtils;

public class AnnouncementsActivity extends AppCompatActivity {

    /**
     * Announcements on screen, in load order; replaced by the blocking-only subset when the extra
     * is set.
     */
    private List<Announcement> announcements;

    private WebView web;

    private TextView goBack, goNext, close;

    /**
     * Position in announcements; reload, goBack and goNext keep it within 0..size-1.
     */
    private int currentIndex = 0;

    /**
     * Id returned by DownloadManager.enqueue for the most recently queued download.
     */
    public long dlid;

    /**
     * Progress dialog for the fallback download path. It is created only there and read by the
     * task's progress and completion callbacks.
     */
    DeterminateProgressDialog dialog;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.announcements);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.announcements)));
        }

        boolean initHasBlocking = getIntent().getBooleanExtra("hasblocking", false);

        announcements = DatabaseUtils.loadAllAnnouncements(AnnouncementsActivity.this);

        // Finishing and returning here avoids looking up views or loading a page when there is
        // nothing to show.
        if(announcements.isEmpty()){
            this.finish();
            return;
        }

        // If no announcement is blocking, the filtered list is empty, and the reload call at the
        // end of onCreate finishes the activity.
        if(initHasBlocking){
            List<Announcement> blocking = new ArrayList<Announcement>();

            for(Announcement announcement : announcements){
                if(announcement.isBlockApp()){
                    blocking.add(announcement);
                }
            }

            announcements = blocking;
        }

        goBack = (TextView) findViewById(R.id.go_back);
        goNext = (TextView) findViewById(R.id.go_next);
        close = (TextView) findViewById(R.id.close);

        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        goNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        web = (WebView) findViewById(R.id.web);

        // Each clicked link is loaded inside the same WebView, and returning true keeps navigation
        // on this screen. Load errors and page completion are ignored.
        web.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }


            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });


        web.getSettings().setJavaScriptEnabled(true);

        web.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {


                PackageManager pm = getPackageManager();

                // Reads whether the system downloads provider package is disabled. DownloadManager
                // is used only when that provider is disabled in none of the three ways and the
                // SDK level is above 13; otherwise the manual download below runs.
                int r = pm.getApplicationEnabledSetting("com.android.providers.downloads");

                if(r != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                        r != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                        r != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED &&
                        Build.VERSION.SDK_INT > 13
                        ){
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    // A one-element array lets the receiver, created before enqueue, read the id
                    // assigned afterwards; until then -1 matches no download id.
                    final long[] receiverId = {-1};

                    BroadcastReceiver receiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {
                            //check if the broadcast message is for our Enqueued download
                            String action = intent.getAction();
                            // The receiver hears every completed download, so it acts only on this
                            // action and this request's id.
                            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                                if(downloadId == receiverId[0]) {

                                    DownloadManager.Query query = new DownloadManager.Query();
                                    query.setFilterById(downloadId);
                                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                    Cursor c = manager.query(query);
                                    // On a successful status, opens the downloaded local URI as a
                                    // package archive. FLAG_ACTIVITY_NEW_TASK is set because the
                                    // start comes from the receiver's context.
                                    if (c.moveToFirst()) {
                                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        if (DownloadManager.STATUS_SUCCESSFUL == status) {

                                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                            Uri uri = Uri.parse(uriString);
                                            Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                            intent2.setDataAndType(uri, "application/vnd.android.package-archive");
                                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent2);
                                        }
                                    }
                                    // For a matching id, the cursor is closed and the receiver
                                    // unregistered whatever the status, so each receiver handles
                                    // one completion.
                                    c.close();
                                    //unregister receiver
                                    context.unregisterReceiver(this);
                                }
                            }
                        }
                    };

                    // register receiver
                    FORAppApplication.getInstance().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The file name is the URL text after its last '/'; for example, a URL ending
                    // in "/files/app.apk" saves as "app.apk".
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.substring(url.lastIndexOf("/") + 1));

                    // get download service and enqueue file
                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    // The id goes into receiverId right after enqueue so the receiver can match
                    // the completion broadcast.
                    dlid = manager.enqueue(request);
                    receiverId[0] = dlid;

                    Toast.makeText(AnnouncementsActivity.this, getString(R.string.downloadstarted), Toast.LENGTH_LONG).show();
                }
                else {

                    // Fallback path: shows the same toast, then a non-cancelable progress dialog
                    // whose maximum label is the content length reported by the WebView.
                    Toast.makeText(AnnouncementsActivity.this, getString(R.string.downloadstarted), Toast.LENGTH_LONG).show();

                    dialog = new DeterminateProgressDialog();
                    dialog.setCancelable(false);

                    dialog.maxProgressString = MAStringUtils.humanReadableByteCount(contentLength);

                    dialog.show(getSupportFragmentManager(), "prog");

                    AsyncTask<String, Long, Void> myTask = new AsyncTask<String, Long, Void>() {


                        String urlString = "";

                        File destination;

                        String fileName;

                        boolean failed;

                        @Override
                        protected Void doInBackground(String... params) {

                            // params[0] is the URL passed to execute. The target is the public
                            // Downloads directory, using the same last-segment file name rule as
                            // above.
                            urlString = params[0];

                            fileName = urlString.substring(urlString.lastIndexOf("/") + 1);

                            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                            destination = new File(path, fileName);

                            InputStream u = null;
                            FileOutputStream fos = null;
                            try {
                                URL url = new URL(urlString);
                                URLConnection ucon = url.openConnection();

                                ucon.connect();

                                // Total size from the connection, used only as the divisor for the
                                // percentage.
                                int lenghtOfFile = ucon.getContentLength();

                                // Bytes are read from a stream opened by url.openStream, not from
                                // ucon.
                                u = url.openStream();
                                fos = new FileOutputStream(destination);

                                byte[] buffer = new byte[1024];
                                int length;
                                long total = 0;
                                int step = 0;

                                while ((length = u.read(buffer)) != -1) {
                                    total += length;
                                    // Percentage so far. step only takes values that are multiples
                                    // of 10, so the bar moves in tenths. For example, 51,200 of
                                    // 102,400 bytes gives 50 and step becomes 50; at 57, step
                                    // stays 50.
                                    int progress = (int) (total * 100 / lenghtOfFile);
                                    if (progress % 10 == 0) {
                                        if (step != progress) {
                                            step = progress;
                                        }
                                    }

                                    // Published for every chunk of up to 1024 bytes: the stepped
                                    // percentage and the running byte total.
                                    publishProgress((long) step, total);

                                    fos.write(buffer, 0, length);
                                }

                                u.close();
                                fos.close();


                            } catch (Exception e) {
                                // Any exception, such as a bad URL or an I/O error, marks the task
                                // failed, so onPostExecute only dismisses the dialog.
                                MALogger.logException(e);
                                failed = true;
                            } finally {
                                // Closes whichever streams were opened, including when the loop
                                // ended early through an exception; a close failure is only
                                // logged.
                                try {
                                    if (u != null) u.close();
                                } catch (Exception e) {
                                    MALogger.logException(e);
                                }
                                try {
                                    if (fos != null) fos.close();
                                } catch (Exception e) {
                                    MALogger.logException(e);
                                }
                            }

                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Long... values) {

                            // Updates are skipped while the dialog or its progress bar is null.
                            if(dialog != null && dialog.progressbar != null) {

                                dialog.progressbar.setProgress(values[0].intValue());

                                // values[1] is the byte total, shown in human-readable form.
                                dialog.fromText.setText(MAStringUtils.humanReadableByteCount(values[1]));
                            }
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // On failure, only the dialog is dismissed and no install screen is
                            // opened.
                            if (failed) {
                                if(dialog != null) {
                                    dialog.dismissAllowingStateLoss();
                                }
                                return;
                            }
                            // The saved file is opened through a file URI with the package-archive
                            // type, after the dialog is dismissed.
                            Uri uri = Uri.fromFile(destination);

                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if(dialog != null) {
                                dialog.dismissAllowingStateLoss();
                            }
                            startActivity(intent);
                        }
                    };

                    myTask.execute(url);
                }
			}
		});

        // The home button appears only for non-blocking launches, with the exit drawable as its
        // icon.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.announcements)));
            getSupportActionBar().setHomeButtonEnabled(!initHasBlocking);
            getSupportActionBar().setDisplayHomeAsUpEnabled(!initHasBlocking);

            if(!initHasBlocking){
                getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));
            }
        }

        reload();
    }

    /**
     * When the content contains a fixed download-address prefix, it is parsed with Jsoup. Each
     * link href holding that prefix is then replaced in the raw HTML by a fixed store page
     * address. Since this is plain text replacement, every occurrence of that href text changes.
     * Other content is loaded unchanged.
     */
    private void reloadWebPage(){
        String content = announcements.get(currentIndex).getContent();

        if(content.contains("https://downloads.vendor.example/data/android/")) {

            Document doc = Jsoup.parse(content);

            Elements links = doc.select("a");

            // direct package links are redirected to the store page
            for (Element link : links) {
                String href = link.attr("href");

                if(href != null && href.contains("https://downloads.vendor.example/data/android/")){
                    content = content.replace(href, "https://play.google.com/store/apps/details?id=ru.cyvino");
                }
            }
        }

        web.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }

    /**
     * Back is ignored while any blocking announcement remains in the list; the home button routes
     * here too.
     */
    @Override
    public void onBackPressed() {

        if(!hasBlockingAnnouncements()){
            super.onBackPressed();
        }
    }

    private boolean hasBlockingAnnouncements(){
        boolean hasBlocking = false;

        for(Announcement announcement : announcements){
            if(announcement.isBlockApp()){
                hasBlocking = true;
                break;
            }
        }

        return hasBlocking;
    }

    /**
     * An empty list finishes the activity, and an index past the end steps back one and retries.
     * Otherwise back is hidden on the first item and next on the last. Close, only when nothing is
     * blocking, appears just on the last item. For example, with 3 items at index 2, back is
     * visible, next is gone and close is visible.
     */
    private void reload(){
        if(announcements.isEmpty()){
            this.finish();
        }
        else if (currentIndex >= announcements.size()){
            currentIndex--;
            reload();
        }
        else {

            goBack.setVisibility((currentIndex > 0) ? View.VISIBLE : View.GONE);
            goNext.setVisibility((currentIndex < (announcements.size() - 1)) ? View.VISIBLE : View.GONE);
            if(!hasBlockingAnnouncements()) {
                close.setVisibility((currentIndex == (announcements.size() - 1)) ? View.VISIBLE : View.GONE);
            }

            reloadWebPage();
        }
    }

    /**
     * The bounds checks make a press at either end do nothing.
     */
    private void goBack(){
        if(currentIndex > 0){
            currentIndex--;
            reload();
        }
    }

    private void goNext(){
        if(currentIndex < (announcements.size() - 1)){
            currentIndex++;
            reload();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.announcements,menu);

        MenuItem logout = menu.findItem(R.id.log_out_menu_item);

        // Logout is offered only while a blocking announcement is listed.
        logout.setVisible(hasBlockingAnnouncements());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.log_out_menu_item:
                LogoutManager.logOutWithAlert(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Records this activity in an application-wide static field on every pause.
        FORAppApplication.lastPausedActivity = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed, so pressing it does nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }else {            return super.onKeyDown(keyCode, event);
        }
    }
}
