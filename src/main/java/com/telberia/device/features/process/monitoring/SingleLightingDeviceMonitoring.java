package com.telberia.device.features.process.monitoring;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.devicemanagement.BLESingleLightingDevice;
import com.telberia.device.devicemanagement.BLESingleLightingManager;
import com.telberia.device.enums.DeviceMode;
import com.telberia.device.features.process.DeviceInfoLighting;
import com.telberia.device.features.process.ProcessFeature;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.properties.Properties;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Monitor single lighting devices. This will handle restarting animations or flagging
 * required animation updates, as well as checking for changes that need to be pulled
 * from the server.
 *
 * @param <M> Manager to use to handle tasks.
 */
@Keep
public class SingleLightingDeviceMonitoring<M extends BLESingleLightingManager> extends ProcessFeature {

    private static final String TAG = "SingleLightingDeviceMonitoring";
    private static final boolean DEBUG = false;

    private final Lock lock = new ReentrantLock();
    private final Condition stateChange = lock.newCondition();
    // Set by a status until the loop takes it, so one that comes while the loop sleeps is kept.
    private boolean statusReceived = false;

    private M manager;
    private SingleLightingMonitoringListener singleLightingMonitoringListener;

    public SingleLightingDeviceMonitoring(
            @NonNull BLESingleLightingDevice bleSingleLightingDevice,
            M manager,
            SingleLightingMonitoringListener singleLightingMonitoringListener) {
        super(bleSingleLightingDevice);

        this.manager = manager;
        this.singleLightingMonitoringListener = singleLightingMonitoringListener;
        registerForNewMessages();
    }

    @Override
    protected void handleNewMessage(
            BLEDevice bleDevice,
            byte messageId,
            byte[] data) {
        if (MessageInfo.DEVICE_TO_SMARTPHONE_SEND_STATUS.getMessageId() == messageId) {
            // Handle received status, we need to check if the CRC and see if there's anything
            // to update.
            DeviceInfoLighting deviceInfo = new DeviceInfoLighting(data);
            // Data received. Handle it.
            Log.i(TAG, "New message : " + deviceInfo.toString());
            int localChecksum = manager.getPrefs().getInt("localChecksum", 0);
            if (localChecksum == 0) {
                // We didn't really found a checksum, regenerate one and check again.
                localChecksum = manager.generateCheckSum();
            }
            if (localChecksum != deviceInfo.getCrc()) {
                // Local checksum isn't same as device checksum. We need to update.
                Log.i(
                        TAG,
                        "CRC not equal need to update, " +
                                "localCRC : "
                                + localChecksum
                                + " deviceCRC : "
                                + deviceInfo.getCrc()
                );
                try {
                    Thread.sleep(1000);
                } catch(InterruptedException e) {
                    Log.e(TAG, "Sleep interrupted");
                    Thread.currentThread().interrupt();
                }
                manager.setUpdateRequired(true);
                singleLightingMonitoringListener.onRequiresAnimationsUpdate();
            } else {
                // We're all good, simply restart the last animation.
                Log.i(TAG, "Same CRC restart animation");
                int animation = deviceInfo.getTrigger();
                int mode = deviceInfo.getMode();
                manager.setCurrentlyPlaying(animation);
                bleDevice.setMode(DeviceMode.valueOf(mode));
                // Notify the playing animation.
                singleLightingMonitoringListener.onAnimationPlaying();
                // Once done, check for cloud updates for this user.
                manager.checkForCloudUpdates(singleLightingMonitoringListener);
            }

            lock.lock();
            statusReceived = true;
            stateChange.signal();
            lock.unlock();
        }
    }

    @Override
    public void run() {
        // Use thread as an internal loop.
        while (!Thread.currentThread().isInterrupted()) {

            try {
                lock.lock();
                try {
                    while (!statusReceived) {
                        stateChange.await();
                    }
                    statusReceived = false;
                } finally {
                    lock.unlock();
                }
                // Once done processing, sleep for an hour.
                Thread.sleep(Properties.DEFAULT_INTERVAL_REFRESH_FROM_CLOUD);
                // Once done waiting check for updates on the cloud.
                manager.checkForCloudUpdates(singleLightingMonitoringListener);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
