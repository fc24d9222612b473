/*
 * Runs a background thread that asks an NTP server for the time until a request succeeds, then
 * hands the result to Scheduling, notifies the listener and ends. After each failed request the
 * thread waits on a condition for the configured interval before retrying. forceTimeSyncAttempt
 * signals that condition so a waiting thread retries at once. The server name comes from the
 * "ntp.server" system property when it is set.
 */
package com.telberia.device.utils.networktime;

import android.util.Log;

import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.Scheduling;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InternetTimeReader extends Thread {
    private final Lock lock = new ReentrantLock();
    private final Condition forceTimeSync = lock.newCondition();
    private final NTP_UTC_Time client = new NTP_UTC_Time();

    private volatile InternetTimeReaderListener internetTimeReaderListener = () -> {};

    /**
     * Returns false once the thread has ended, for example after a successful sync. A signal sent
     * while run is not waiting has no effect.
     */
    public boolean forceTimeSyncAttempt() {
        if(isAlive()) {
            lock.lock();
            forceTimeSync.signal();
            lock.unlock();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void run() {
        lock.lock();
        // The lock is held only around the wait. It is released before each network request, so
        // callers are not blocked for the length of a request.
        while (true) {
            lock.unlock();
            if (client.requestTime(System.getProperty("ntp.server", Properties.NTP_SERVER_URL), Properties.NTP_REQUEST_TIMEOUT_MS)) {
                Scheduling.setEpochTime(client.getNtpTime());
                internetTimeReaderListener.onInternetTimeAvailable();
                return;
            } else {
                lock.lock();
                try {
                    // Returns on timeout or on a signal, still holding the lock, which the next
                    // loop pass releases.
                    forceTimeSync.await(Properties.NTP_REQUEST_INTERVAL_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Log.e(InternetTimeReader.class.getSimpleName(),""+ e.getMessage());
                    Thread.currentThread().interrupt();
                    lock.unlock();
                    return;
                }
            }
        }
    }

    public void setInternetTimeReaderListener(InternetTimeReaderListener internetTimeReaderListener) {
        lock.lock();
        this.internetTimeReaderListener = internetTimeReaderListener;
        lock.unlock();
    }
}
