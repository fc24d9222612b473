/*
 * Decodes messages from one heating glove and writes the decoded heat, battery and settings values
 * into the glove's state. It then notifies the listener with the hand named in the message. An
 * upload-start message, unless the device needs an update, starts an internet check; if that
 * reports a connection, any previous DataPull is stopped and a new one is started with sizes taken
 * from the message. handleNewMessage handles each message under the lock, and run only keeps its
 * thread waiting on stateChange until it is interrupted.
 */
package com.telberia.device.features.process.monitoring;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.telberia.cloud.webAPIWrapper.utils.InternetCallback;
import com.telberia.cloud.webAPIWrapper.utils.NetworkChecker;
import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.DeviceInfoGloves;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.device.features.process.ProcessFeature;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.utils.DeviceUtils;
import com.telberia.device.utils.communication.ByteUtils;

import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Monitors the messages sent by a heating glove.
 */
@Keep
public class HeatingGlovesMonitoring extends ProcessFeature {

    private static final String TAG = "HeatingGlovesMonitoring";
    private static final boolean DEBUG = false;

    private final Lock lock = new ReentrantLock();
    private final Condition stateChange = lock.newCondition();

    /**
     * Must be non-null whenever messages arrive, because the status, battery, level and alarm
     * branches call it directly.
     */
    private HeatingGlovesMonitoringListener heatingGlovesMonitoringListener;

    /**
     * Only the latest puller is kept; a new upload start asks the previous one to stop before
     * replacing it.
     */
    private DataPull dataPull;
    /**
     * Set from isLeft at construction and used only in the log line; the message handlers use a
     * local orientation read from each message's first byte instead.
     */
    private PairOrientation pairOrientation;

    public HeatingGlovesMonitoring(
            @NonNull BLEHeatingGlove bleHeatingGlove,
            HeatingGlovesMonitoringListener heatingGlovesMonitoringListener) {
        super(bleHeatingGlove);
        this.heatingGlovesMonitoringListener = heatingGlovesMonitoringListener;

        if (bleHeatingGlove.isLeft()) {
            pairOrientation = PairOrientation.LEFT;
        } else {
            pairOrientation = PairOrientation.RIGHT;
        }

        Log.d(TAG, "FEATURE - HeatingGlovesMonitoring - " +
                "bleHeatingGlove.isLeft():" + bleHeatingGlove.isLeft() + "; " +
                "deviceId:" + bleHeatingGlove.getDeviceId().getSerialNumber() + "; " +
                "pairOrientation:" + pairOrientation);

        // Register to listen for new messages.
        registerForNewMessages();
    }

    @Override
    protected void handleNewMessage(
            final BLEDevice bleDevice,
            final byte messageId,
            final byte[] data) {
        // Held for the whole dispatch so messages are decoded one at a time; every return path
        // must release it, as the upload-start branch does before its early return.
        lock.lock();

        if (MessageInfo.DEVICE_TO_SMARTPHONE_STATUS.getMessageId() == messageId) {
            // We have a status message.
            DeviceInfoGloves deviceInfo = new DeviceInfoGloves(data);
            // We take the first byte as the hand indicator on SendStatus messages.
            PairOrientation pairOrientation;
            // 0 means the left glove and any other value the right one; battery and level messages
            // use the same rule.
            if (data[0] == 0) {
                pairOrientation = PairOrientation.LEFT;
            } else {
                pairOrientation = PairOrientation.RIGHT;
            }
            Log.e(TAG, "OnStatus Monitoring " + pairOrientation + " received heatLevel"
                    + deviceInfo.getHeatLevel());
            // Update the device heat level.
            ((BLEHeatingGlove) bleDevice).getGloveState()
                    .setHeatLevel(deviceInfo.getHeatLevel());
            ((BLEHeatingGlove) bleDevice).getGloveState()
                    .setHeatSettings(deviceInfo.getHeatSettings());
            heatingGlovesMonitoringListener.onStatus(pairOrientation);
        } else if (MessageInfo.DEVICE_TO_SMARTPHONE_BATTERY_STATUS.getMessageId() == messageId) {
            // Battery status.
            PairOrientation pairOrientation;
            byte firstByte = data[0];
            if (firstByte == 0) {
                pairOrientation = PairOrientation.LEFT;
            } else {
                pairOrientation = PairOrientation.RIGHT;
            }

            // Process battery percentage.
            byte percentByte = data[1];
            // Percent and plugged state share data[1]; DeviceUtils splits them, and the plugged
            // flag is stored as the super-enabled state.
            byte batteryPercent = DeviceUtils.extractBatteryLevel(percentByte);
            boolean isBatteryPlugged = DeviceUtils.extractPluggedState(percentByte);

            // Process time left until battery needs to recharge.
            byte[] timeLeftData = Arrays.copyOfRange(data, 2, 4);
            // Bytes 2–3 hold the time left and bytes 4–5 the maximum time, both read with
            // bytesTo2Int, so a battery message needs at least six bytes.
            int timeLeft = ByteUtils.bytesTo2Int(timeLeftData);

            byte[] maxTimeData = Arrays.copyOfRange(data, 4, 6);
            int maxTime = ByteUtils.bytesTo2Int(maxTimeData);

            ((BLEHeatingGlove) bleDevice).getGloveState().setBatteryPercent(batteryPercent);
            ((BLEHeatingGlove) bleDevice).getGloveState().setTimeLeft(timeLeft);
            ((BLEHeatingGlove) bleDevice).getGloveState().setMaxTimeLeft(maxTime);
            ((BLEHeatingGlove) bleDevice).getGloveState().setSuperEnabled(isBatteryPlugged);
            heatingGlovesMonitoringListener.onBatteryStatus(pairOrientation);
        } else if (MessageInfo.DEVICE_TO_SMARTPHONE_LEVEL_STATUS.getMessageId() == messageId) {
            PairOrientation pairOrientation;
            byte firstByte = data[0];
            if (firstByte == 0) {
                pairOrientation = PairOrientation.LEFT;
            } else {
                pairOrientation = PairOrientation.RIGHT;
            }

            byte heatLevelByte = data[1];
            // The level comes straight from data[1] via HeatLevel.from; status messages instead
            // take level and settings from DeviceInfoGloves.
            HeatLevel heatLevel = HeatLevel.from(heatLevelByte);
            ((BLEHeatingGlove) bleDevice).getGloveState().setHeatLevel(heatLevel);
            heatingGlovesMonitoringListener.onLevelStatus(pairOrientation);
        } else if (MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_START.getMessageId() == messageId) {
            // A device that needs an update gets no data pull; the lock is released here because
            // this return skips the unlock at the end.
            if (bleDevice.requiresUpdate()) {
                lock.unlock();
                return;
            }
            // The pull is created inside the callback, so nothing starts unless the check reports
            // a connection.
            NetworkChecker.hasInternetConnection(new InternetCallback() {
                @Override
                public void onComplete(boolean isConnected) {
                    if (isConnected) {
                        // Bytes 0–1 give DataPull's packet size and bytes 2–3 its per-record data
                        // size, read with reverse2BytesToInt rather than the bytesTo2Int used for
                        // the battery fields.
                        byte packetSizeByte[] = Arrays.copyOfRange(data, 0, 2);
                        int packetSize = ByteUtils.reverse2BytesToInt(packetSizeByte);
                        byte dataSizeByte[] = Arrays.copyOfRange(data, 2, 4);
                        int dataSize = ByteUtils.reverse2BytesToInt(dataSizeByte);
                        // The old puller is told kill(false) before the field is overwritten, so
                        // it is asked to stop before the new one executes.
                        if (dataPull != null) {
                            dataPull.kill(false);
                            Log
                                    .d(TAG, "handleNewMessage "
                                            + "- Kill current thread "
                                            + "deviceId:"
                                            + bleDevice.getDeviceId()
                                            .getSerialNumber());
                        }
                        dataPull = new DataPull(bleDevice, packetSize, dataSize);
                        dataPull.execute();
                    } else {
                        Log.i(
                                TAG,
                                "Device has no internet connection, not starting Datapull"
                        );
                    }
                }
            });
        } else if (MessageInfo.DEVICE_TO_SMARTPHONE_HEAT_TIMED_ACTIVE.getMessageId() == messageId) {
            // Any nonzero first byte means the timed heat alarm is on; only the off state reaches
            // the listener.
            boolean isOn = data[0] != 0;
            Log.d(TAG, "Heat timed alarm is " + isOn);
            if (!isOn) {
                heatingGlovesMonitoringListener.onAlarmDisabled();
            }
        } else if (MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_DATA.getMessageId() == messageId) {
            // Upload data handled in pull thread, only logged here.
            Log
                    .d(
                            TAG,
                            "HeatingGlovesMonitoring - handleNewMessage" +
                                    " DEVICE_TO_SMARTPHONE_UPLOAD_DATA received - " +
                                    "deviceId:" + bleDevice.getDeviceId().getSerialNumber()
                    );
        }

        lock.unlock();
    }

    /**
     * A signal on stateChange would only repeat the loop; an interrupt is the only way out, after
     * which the flag is restored and the lock released.
     */
    @Override
    public void run() {
        // This new thread will be used to handle the incoming notifications.
        lock.lock();
        // Use thread as an internal loop.
        boolean running = true;
        while (running) {
            try {
                stateChange.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // In case the exception is captured by libraries.
                running = false;
            }
        }
        lock.unlock();
    }

    /**
     * Messages handled after this call go to the new listener.
     */
    public void setListener(HeatingGlovesMonitoringListener heatingGlovesMonitoringListener) {
        this.heatingGlovesMonitoringListener = heatingGlovesMonitoringListener;
    }

}
