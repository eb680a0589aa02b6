package ru.cyvino.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import ru.cyvino.activity.RecordAudioService;
import ru.cyvino.activity.RecordPrimeAudioService;
import ru.cyvino.project.TaskFlowActivity;

/**
 * Starts, stops and asks after the two recorders of a task flow: RecordAudioService, the
 * recorder of one audio element, and RecordPrimeAudioService, the recorder of the hidden audio
 * steps.
 */
public class ServiceManager {

    public static boolean isAudioServiceRunning(Context context) {
        return isRunning(context, RecordAudioService.class);
    }

    public static void stopAudioService(Context context) {
        context.stopService(new Intent(context, RecordAudioService.class));
    }

    public static boolean isPrimeAudioServiceRunning(Context context) {
        return isRunning(context, RecordPrimeAudioService.class);
    }

    /**
     * Records into the answer of the hidden audio element TaskFlowActivity.primeAudioId of the
     * running report.
     */
    public static void startPrimeAudioService(Context context) {
        Intent intent = new Intent(context, RecordPrimeAudioService.class);
        intent.putExtra("element_id", TaskFlowActivity.primeAudioId);
        intent.putExtra("report_id", TaskFlowActivity.reportId);
        context.startService(intent);
    }

    public static void stopPrimeAudioService(Context context) {
        context.stopService(new Intent(context, RecordPrimeAudioService.class));
    }

    /**
     * An app still sees its own services in this list.
     */
    private static boolean isRunning(Context context, Class<? extends Service> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
