/*
 * Checks connectivity in two ways. The static hasInternetConnection makes a short TCP connection
 * to a probe host on a background task and reports true or false, and needs no instance. An
 * instance, built from a Context for its ConnectivityManager, runs getConnectionStatus: it checks
 * for an active network, then pings the probe host to tell a dead link apart from an unreachable
 * server. The probe host and port come from system properties that are read once, when the class
 * loads.
 */
package com.telberia.cloud.webAPIWrapper.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

@Keep
public class NetworkChecker {
    public static final String TAG = NetworkChecker.class.getSimpleName();
    public static final boolean DEBUG = true;
    // The "cloud.probe.host" and "cloud.probe.port" settings point the checks at another server
    private static final String PROBE_HOST = System.getProperty("cloud.probe.host", "8.8.8.8");
    /**
     * Integer.getInteger falls back to 53 when the property is missing or is not a valid integer.
     */
    private static final int PROBE_PORT = Integer.getInteger("cloud.probe.port", 53);

    private ConnectivityManager connectivityManager;

    public NetworkChecker(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static void hasInternetConnection(InternetCallback callback) {
        // Each call starts a new task, and the result comes back through the callback rather than
        // as a return value.
        new CheckInternet(callback).execute();
    }

    /**
     * Check if there is any connectivity
     *
     * @return true if a socket to the probe host (a public DNS server by default) could be opened
     */
    static boolean performInternetCheck() {
        try {
            Socket sock = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(PROBE_HOST, PROBE_PORT);
            // Waits at most 1500 ms. A timeout, a refused connection or an unresolvable host each
            // throws IOException, which gives false.
            sock.connect(socketAddress, 1500);
            sock.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The listener runs on the caller's thread when no network is active or ping cannot start.
     * Once the ping has run, it runs on a new thread.
     */
    void getConnectionStatus(final ConnectionStatusListener connectionStatusListener) {
        if (DEBUG) Log.d(TAG, "investigation on connection issues starting...");

        if (!isConnected()) {
            if (DEBUG)
                Log.d(TAG, "neither roaming nor wifi are available, stopping investigation");
            connectionStatusListener.onResult(ConnectionStatus.NO_INTERNET_CONNECTION);
        } else {
            try {
                if (DEBUG) Log.d(TAG, "checking if the current internet access is working...");

                // Only the host is pinged, with one packet, so the probe port plays no part here.
                final Process googlePing = Runtime.getRuntime().exec("ping -c 1 " + PROBE_HOST);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Exit code 0 means the ping got a reply. The network then works, so
                            // the failure is reported as CLOUD_UNAVAILABLE. Any other exit code
                            // counts as no internet.
                            if (googlePing.waitFor() == 0) {
                                if (DEBUG)
                                    Log.d(TAG, "the current internet access is working, there must be an issue on SkyVault side. End of investigation");

                                connectionStatusListener.onResult(ConnectionStatus.CLOUD_UNAVAILABLE);
                            } else {
                                if (DEBUG)
                                    Log.d(TAG, "the current internet access is not reliable. End of investigation");

                                connectionStatusListener.onResult(ConnectionStatus.NO_INTERNET_CONNECTION);
                            }
                        } catch (InterruptedException e) {
                            Log.e(TAG, "unexpected ping interruption while getting connection status. End of investigation");
                            connectionStatusListener.onResult(ConnectionStatus.UNKNOWN_ERROR);
                            Thread.currentThread().interrupt();
                        }
                    }
                }).start();
            } catch (IOException e) {
                Log.e(TAG, "data and/or roaming are unavailable. End of investigation");
                connectionStatusListener.onResult(ConnectionStatus.NO_INTERNET_CONNECTION);
            }
        }
    }

    public boolean isConnected() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
