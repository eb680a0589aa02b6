package ru.cyvino.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.cyvino.FORAppApplication;
import ru.cyvino.User;
import ru.cyvino.api.request.MAImageRequest;
import ru.cyvino.database.model.Image;
import ru.cyvino.database.model.Scenario;
import ru.cyvino.database.model.tickets.Comment;
import ru.cyvino.helpdesk.CommentMedia;

/**
 * Downloads the pictures of a scenario, or the missing attachments of a helpdesk comment, into
 * files/pictures, marks each one that arrived as loaded and reports once whether all of them did.
 * The server gives absolute URLs; requests carry the user's token.
 */
public class PictureDownloader {

    public interface OnDownloaderFinishedListener {
        void onDownloadFinished(boolean success);
    }

    private static final String TAG = "picture_downloader";

    private final Context context;
    private final OnDownloaderFinishedListener listener;
    private Scenario scenario;
    private Comment comment;
    private int pending;
    private boolean failed;

    /**
     * The scenario's images get their local file and the downloaded flag; saving the scenario is
     * left to the caller.
     */
    public PictureDownloader(Context context, Scenario scenario, OnDownloaderFinishedListener listener) {
        this.context = context;
        this.scenario = scenario;
        this.listener = listener;
    }

    /**
     * The comment saves itself when all its attachments arrived.
     */
    public PictureDownloader(Context context, Comment comment, OnDownloaderFinishedListener listener) {
        this.context = context;
        this.comment = comment;
        this.listener = listener;
    }

    /**
     * Starts the downloads and returns at once. The listener hears on the main thread when the
     * last one has ended, or right away when there is nothing to download.
     */
    public void run() {
        if (scenario != null) {
            List<Image> images = scenario.getImages();
            if (start(images.size())) {
                for (final Image image : images) {
                    final File file = MediaFileNamingUtils.getFileForPicture(context, scenario.getId(), image.getId());
                    download(context, image.getServerUrl(), file, new OnDownloaderFinishedListener() {
                        @Override
                        public void onDownloadFinished(boolean success) {
                            if (success) {
                                image.setLocalUrl(file.getPath());
                                image.setDownloaded(true);
                            }
                            downloaded(success);
                        }
                    });
                }
            }
        } else {
            // Attachments that were loaded and whose file is still there are kept.
            List<CommentMedia> missing = new ArrayList<CommentMedia>();
            for (CommentMedia media : comment.mediaFiles) {
                if (!media.loaded || media.localPath == null
                        || !new File(media.localPath.replace("file://", "")).exists()) {
                    missing.add(media);
                }
            }
            if (start(missing.size())) {
                for (final CommentMedia media : missing) {
                    final File file = MediaFileNamingUtils.getFileForPicture(context, "c" + comment.id,
                            String.valueOf(comment.mediaFiles.indexOf(media)));
                    download(context, media.serverUrl, file, new OnDownloaderFinishedListener() {
                        @Override
                        public void onDownloadFinished(boolean success) {
                            if (success) {
                                media.localPath = file.getPath();
                                media.loaded = true;
                            }
                            downloaded(success);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns false when there is nothing to download, after reporting success.
     */
    private synchronized boolean start(int count) {
        pending = count;
        if (count == 0) {
            finish(true);
        }
        return count > 0;
    }

    private synchronized void downloaded(boolean success) {
        if (!success) {
            failed = true;
        }
        pending--;
        if (pending == 0) {
            finish(!failed);
        }
    }

    private void finish(boolean success) {
        if (comment != null) {
            comment.onDownloadFinished(success);
        }
        listener.onDownloadFinished(success);
    }

    /**
     * Fetches one picture through the app's Volley queue and writes it as a JPEG to file. The
     * result comes on the main thread, once; a null file fails at once.
     */
    static void download(Context context, String url, final File file, final OnDownloaderFinishedListener result) {
        if (file == null) {
            result.onDownloadFinished(false);
            return;
        }
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Authentication-Token", User.getInstance().getUserToken(context));
        MAImageRequest request = new MAImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    result.onDownloadFinished(true);
                } catch (IOException e) {
                    MALogger.logException(e);
                    result.onDownloadFinished(false);
                }
            }
        }, 0, 0, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MALogger.e("Picture download failed: " + error);
                result.onDownloadFinished(false);
            }
        }, headers);
        request.setShouldCache(false);
        // Own tag, so cancelling the API requests does not leave a download unreported.
        FORAppApplication.getInstance().addToRequestQueue(request, TAG);
    }
}
