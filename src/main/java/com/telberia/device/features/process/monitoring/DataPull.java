package com.telberia.device.features.process.monitoring;

import android.util.Log;

import androidx.annotation.Keep;

import com.telberia.cloud.model.DataEvent;
import com.telberia.cloud.webAPIWrapper.EventClient;
import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.device.features.process.ProcessFeature;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.utils.DeviceUtils;
import com.telberia.device.utils.communication.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Pulls uploaded data pages from the gloves and registers them as events.
 */
@Keep
public class DataPull extends ProcessFeature {

    private static final String TAG = "DataPull";
    private static final boolean DEBUG = false;

    private final Lock lock = new ReentrantLock();
    private final Condition stateChange = lock.newCondition();
    private final String deviceId;

    private final int dataSize;
    private final List<byte[]> blocks;
    private int nbMessageUploadBlock;

    /**
     * @param bleDevice {@link BLEDevice}.
     * @param packetSize Paginated messages packet size.
     * @param dataSize Single message data size.
     */
    public DataPull(BLEDevice bleDevice, int packetSize, int dataSize) {
        super(bleDevice);
        this.dataSize = dataSize;
        this.deviceId = bleDevice.getDeviceId().getSerialNumber();
        this.blocks = new ArrayList<>();

        // Game plan is simple, we register for new device messages, check them.
        MessageInfo.setPaginatedMessagesPacketSize(packetSize);
        registerForNewMessages();
    }

    static void addDataEvent(BLEDevice bleDevice, byte[] data) {
        if (data == null || data.length < 7) {
            Log.w(TAG, "addDataEvent - data package too short");
            return;
        }
        byte[] timestampData = Arrays.copyOfRange(data, 0, 4);
        long timestamp = ByteUtils.reverseFourBytesToLong(timestampData);
        byte batteryLevel = DeviceUtils.extractBatteryLevel(data[4]);
        HeatLevel heatLevel = HeatLevel.from(data[5]);
        byte heatConfidenceLevel = DeviceUtils.extractBatteryLevel(data[6]);

        int normalizedBattery = batteryLevel;
        if (batteryLevel > 100) {
            normalizedBattery = 100;
        }

        EventClient.registerEvent(
                bleDevice.getDeviceId().getSerialNumber(),
                DataEvent.BATT_LEVEL,
                "{\"level\": " + normalizedBattery + "}",
                timestamp
        );

        EventClient.registerEvent(
                bleDevice.getDeviceId().getSerialNumber(),
                DataEvent.HEAT_LEVEL,
                "{\"level\": \"" + heatLevel.toString().toLowerCase() + "\", \"conf\": "
                + heatConfidenceLevel + "}",
                timestamp
        );
    }

    @Override
    protected void handleNewMessage(BLEDevice bleDevice, byte messageId, byte[] data) {
        lock.lock();

        if (MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_BLOCK.getMessageId() == messageId) {
            // Received block, add to list and process when needed.
            blocks.add(data);
        } else if (MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_PAGE_DONE.getMessageId() == messageId) {
            // Received upload done message.
            byte[] nbBlockData = Arrays.copyOfRange(data, 0, 2);
            int nbBlock = ByteUtils.reverse2BytesToInt(nbBlockData);
            boolean isPageUploadSuccessful = false;
            if (nbBlock == blocks.size()) {
                isPageUploadSuccessful = true;
                // Process the full page, send it to the Cloud.
                for (byte[] blockData : blocks) {
                    // Process each data package of this chunk.
                    for (int i = 0; dataSize > 0 && i < blockData.length; i = i + dataSize) {
                        addDataEvent(
                                bleDevice,
                                Arrays.copyOfRange(blockData, i, i + dataSize)
                        );
                    }
                }
            } else {
                Log.w(TAG, "DEVICE_TO_SMARTPHONE_UPLOAD_PAGE_DONE - " +
                        "deviceId:" + deviceId + "; " +
                        "messageId:" + messageId + "; " +
                        "nbBlock:" + nbBlock + "; " +
                        "blocks.size():" + blocks.size() + "; " +
                        "nbBlock not equal to blocks.size");
            }
            // Whether or not everything was processed as expected, we need to acknowledge the device.
            putMessage(MessageBuilder.buildDeviceUploadPageAck(isPageUploadSuccessful));
            // Each page is counted and sent to the Cloud on its own.
            blocks.clear();
        } else if (MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_STATUS.getMessageId() == messageId) {
            // Received upload status message.
            if (data.length > 0 && data[0] != 0) {
                kill(false);
                stateChange.signal();
            }
        }

        lock.unlock();
    }

    @Override
    public void run() {
        // This new thread will be used to handle the incoming notifications.
        nbMessageUploadBlock = 0;
        // Asked for once the feature runs, so the glove's first page finds it listening.
        putMessage(MessageBuilder.buildDeviceUploadReq());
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
}
