package ru.cyvino.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.net.InetAddress;

/**
 * Checks off the main thread that a host resolves and takes a TCP connection on a port, and tells
 * the callback on the main thread.
 */
public class ReachabilityTest extends AsyncTask<Void, Void, Boolean> {

    public interface Callback {
        void onReachabilityTestResult(boolean reachable);
    }

    private final String host;
    private final int port;
    private final Callback callback;

    public ReachabilityTest(Context context, String host, int port, Callback callback) {
        this.host = host;
        this.port = port;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        InetAddress address = ConnectionUtils.isResolvable(host);
        return address != null && ConnectionUtils.canConnect(address, port);
    }

    @Override
    protected void onPostExecute(Boolean reachable) {
        callback.onReachabilityTestResult(reachable);
    }
}
