package ru.cyvino.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.cyvino.activity.details.ReportDetailActivity;
import ru.cyvino.database.model.ReportAnswer;
import ru.cyvino.database.model.ReportImage;

/**
 * Downloads the pictures of one report answer that are missing here, one loader per answer of
 * AnswerImageLoadQueue.
 */
public class ReportAnswerImageLoader {
    private final ReportAnswer answer;
    private int pending;

    public ReportAnswerImageLoader(ReportAnswer answer) {
        this.answer = answer;
    }

    /**
     * Each picture that arrives is saved with its local path. When all have ended, the answer goes
     * back to the activity, once, whatever the outcome, so that it takes the next answer.
     */
    public void init(final ReportDetailActivity activity) {
        List<ReportImage> missing = new ArrayList<ReportImage>();
        for (ReportImage image : answer.images) {
            if (!image.imageLoaded()) {
                missing.add(image);
            }
        }
        if (missing.isEmpty()) {
            activity.onAnswerImagesLoaded(answer);
            return;
        }
        pending = missing.size();
        for (final ReportImage image : missing) {
            final File file = MediaFileNamingUtils.getFileForPicture(activity, "r" + answer.id, String.valueOf(image.id));
            PictureDownloader.download(activity, image.imageUrl, file, new PictureDownloader.OnDownloaderFinishedListener() {
                @Override
                public void onDownloadFinished(boolean success) {
                    if (success) {
                        image.imageLocalPath = file.getPath();
                        image.saveToDB();
                    }
                    pending--;
                    if (pending == 0) {
                        activity.onAnswerImagesLoaded(answer);
                    }
                }
            });
        }
    }
}
