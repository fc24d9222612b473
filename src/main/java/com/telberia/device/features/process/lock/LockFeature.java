/*
 * Runs a lock process on its own thread in two phases. First, while holding the lock, it waits
 * until the network checker reports a connection or the feature is completed, rechecking every two
 * minutes. Then it waits on the lockDevice condition. Once woken, it releases the lock and queues
 * the same LOCK message every defaultTimeOut milliseconds until the thread is interrupted.
 */
package com.telberia.device.features.process.lock;

import android.util.Log;

import androidx.annotation.NonNull;

import com.telberia.cloud.webAPIWrapper.BaseClient;
import com.telberia.cloud.webAPIWrapper.utils.NetworkChecker;
import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.features.process.ProcessFeature;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.device.DeviceMessage;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lock functionality.
 */
public class LockFeature extends ProcessFeature {

    private static final String TAG = "LockFeature";
    private static final boolean DEBUG = false;

    private final Lock lock = new ReentrantLock();
    private final Condition lockDevice = lock.newCondition();

    private final BaseClient lucieCloudConnection;
    private final DeviceId deviceId;
    private final NetworkChecker networkChecker;
    /**
     * Pause in milliseconds between repeated LOCK messages; 1000 with the three-argument
     * constructor.
     */
    private int defaultTimeOut;

    public LockFeature(@NonNull BLEDevice bleDevice,
                       NetworkChecker networkChecker,
                       BaseClient lucieCloudConnection) {
        this(bleDevice, networkChecker, lucieCloudConnection, 1000);
    }

    public LockFeature(@NonNull BLEDevice bleDevice,
                       NetworkChecker networkChecker,
                       BaseClient lucieCloudConnection,
                       int initialDefaultTimeOut) {
        super(bleDevice);
        this.deviceId = bleDevice.getDeviceId();
        this.networkChecker = networkChecker;
        this.lucieCloudConnection = lucieCloudConnection;
        this.defaultTimeOut = initialDefaultTimeOut;
    }

    //region [private]

    private void performNetworkCall(boolean attemptReconnection) {
        // The first call checks at once, and each retry first sleeps 120 000 ms; an interrupt
        // during that sleep ends the checks with the interrupt flag still set.
        if (attemptReconnection) {
            try {
                // Retry the network check every 2 min.
                Thread.sleep(1000 * 120);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage() + "");
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Stops retrying once the feature is completed, even if there is still no connection.
        if (isCompleted()) {
            return;
        }
        if (!networkChecker.isConnected()) {
            // Each failed check recurses with a delay, so the first call returns only after a
            // connection, completion or interrupt.
            performNetworkCall(true);
        }
    }

    //endregion

    @Override
    public void run() {
        // Perform 1 network check at the beginning.
        lock.lock();
        // Called while the lock is held, so the lock stays held through every two-minute wait.
        performNetworkCall(false);
        try {
            // If the check was interrupted the flag is still set, so this await throws at once and
            // run returns without sending any LOCK message.
            lockDevice.await();
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage() + "");
            Thread.currentThread().interrupt();
            return;
        } finally {
            lock.unlock();
        }

        // Start pushing LOCK messages.
        DeviceMessage lockMessage = MessageBuilder.buildLock();
        boolean running = true;
        while (running) {
            // The single message built before the loop is queued on every pass; only an interrupt
            // ends the loop.
            putMessage(lockMessage);
            try {
                Thread.sleep(defaultTimeOut);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage() + "");
                Thread.currentThread().interrupt();
                running = false;
            }
        }
    }
}
