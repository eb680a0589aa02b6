/*
 * Background service that sends a log report on each start command and then every two minutes
 * until destroyed, using a self-rescheduling Runnable on a Handler.
 */
package ru.cyvino;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import ru.cyvino.utils.SendLogReport;

public class UploadLogService extends Service {

    private static final int INTERVAL = 1000*60*2;
    Handler mHandler = new Handler();

    @Override
    public IBinder onBind(Intent i){
        return null;
    }

    Runnable mHandlerTask = new Runnable()
    {
        @Override
        public void run() {

            new SendLogReport(UploadLogService.this).execute();

            // Posting itself again after each send keeps the cycle going; INTERVAL is 1000*60*2 =
            // 120,000 ms.
            mHandler.postDelayed(mHandlerTask, INTERVAL);
        }
    };

    void start()
    {
        mHandlerTask.run();
    }

    void stop()
    {
        // Removes pending posts of the task, which ends the cycle.
        mHandler.removeCallbacks(mHandlerTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        stop();

        super.onDestroy();
    }
}
