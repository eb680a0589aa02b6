/*
 * Network checks: a ping sweep over hosts set in preferences, a connectivity-manager query, DNS
 * resolution and a timed TCP connect. Two server checks are passed on to ReachabilityTest and to
 * the API manager's profile request. init must run first, since isOnline reads preferences through
 * the Context it stores.
 */
package ru.cyvino.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import ru.cyvino.api.AndroidAPIManager;
import ru.cyvino.api.RequestCallBack;

public class ConnectionUtils {

    /**
     * The setting (default preferences) with the hosts that isOnline pings, separated by commas.
     */
    public static final String PING_HOSTS = "ping_hosts";
    /**
     * Used when the PING_HOSTS setting is absent.
     */
    public static final String DEFAULT_PING_HOSTS = "reg.ru,yandex.ru,app-host.example,1.1.1.1";

    private static ConnectionUtils instance;
    private static Context context;

    public static ConnectionUtils init(Context context) {
        ConnectionUtils.context = context;
        instance = new ConnectionUtils();
        return instance;
    }

    /**
     * Pings each host once, in order, with the system ping binary and returns 1 at the first exit
     * code 0, or 0 if none succeeds. waitFor blocks until each ping exits, so the sweep runs
     * entirely on the calling thread. An error for one host is logged and the next host is tried.
     */
    public static int isOnline() {
        Runtime runtime = Runtime.getRuntime();
        String[] hosts = PreferenceManager.getDefaultSharedPreferences(context).getString(PING_HOSTS, DEFAULT_PING_HOSTS).split(",");

        for(String host : hosts)
        {
            try
            {
                Process  mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 "+host);
                int mExitValue = mIpAddrProcess.waitFor();
                if(mExitValue==0){
                    return 1;
                }
            }
            catch (IOException e) {
                MALogger.logException(e);
            }
            catch (InterruptedException e) {
                MALogger.logException(e);
            }
        }
        return 0;
    }

    public static void checkReachability(Context context, ReachabilityTest.Callback callback){
        // Checks the API server on port 80 asynchronously; the result arrives through callback.
        ReachabilityTest test = new ReachabilityTest(context, AndroidAPIManager.SERVER, 80 , callback);
        test.execute();
    }

    public static void checkServerReachability(Context context, RequestCallBack callback){
        // Uses a real profile request as the probe, and callback receives that request's outcome.
        AndroidAPIManager.getInstance(context).getProfile(callback, true);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True while connecting as well as when connected; false when there is no active network.
        return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
    }

    public static InetAddress isResolvable(String host) {
        if (MAStringUtils.isBlank(host)) {
            return null;
        }

        try {
            host = host.replace("http://", "");
            host = host.replace("https://", "");

            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Tries a TCP connect with a 2 second timeout and returns whether it succeeded; the socket is
     * closed only if it connected.
     */
    public static boolean canConnect(InetAddress address, int port) {
        Socket sock = new Socket();
        SocketAddress sockaddr = new InetSocketAddress(address, port);
        try {
            sock.connect(sockaddr, 2000);
        } catch ( IOException e ) {
            return false;
        }
        finally {
            if (sock.isConnected()) {
                try {
                    sock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return true;
    }
}
