package ru.cyvino.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import ru.cyvino.User;
import ru.cyvino.api.AndroidAPIManager;

/**
 * Sends MALogger's log.txt to the server. The upload's response (request type 16) deletes the
 * file, so each line goes up once. Nothing is sent without a logged-in user or an empty log.
 */
public class SendLogReport extends AsyncTask<Void, Void, String> {
    private final Context context;

    public SendLogReport(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... params) {
        File file = new File(Environment.getExternalStoragePublicDirectory("FORApp"), "log.txt");
        if (!file.exists()) {
            return null;
        }
        try {
            return MAStringUtils.getStringFromFile(file);
        } catch (IOException e) {
            MALogger.e("Log not read: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String log) {
        if (MAStringUtils.isEmpty(log) || MAStringUtils.isEmpty(User.getInstance().getUserToken(context))) {
            return;
        }
        AndroidAPIManager.getInstance(context).uploadLog(log, null);
    }
}
