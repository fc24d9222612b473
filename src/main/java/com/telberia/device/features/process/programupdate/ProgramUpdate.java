/*
 * Carries out a paged firmware transfer to one BLE device, answering each request the device
 * sends. run() takes the lock, queues the update-required message and waits on stepEvent.
 * handleNewMessage and handleBLEDeviceStateChange take the same lock, let a handler build the
 * reply into msgToSend and signal, and run() then queues that reply. A start request loads the
 * program and its CRC32, page requests get slices of pageSize bytes, and a done message ends the
 * loop through updateComplete. Deadlines from the device start a watchdog thread that reports
 * TIMEOUT and kills the feature when it runs out.
 */
package com.telberia.device.features.process.programupdate;

import android.util.Log;

import androidx.annotation.NonNull;

import com.telberia.cloud.model.LifecycleEvent;
import com.telberia.cloud.webAPIWrapper.EventClient;
import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.devicemanagement.BLEDevicesManager;
import com.telberia.device.enums.DeviceState;
import com.telberia.device.features.process.ProcessFeature;
import com.telberia.device.features.process.dataupload.FirmwareUpdateError;
import com.telberia.device.features.process.dataupload.FirmwareUpdateListener;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.BLEDeviceStateListener;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.model.device.PriorityMode;
import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.device.utils.firmware.BLEDeviceFirmwareBundle;
import com.telberia.device.utils.firmware.FirmwareManager;
import com.telberia.device.utils.firmware.UnsupportedDeviceException;

import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

public class ProgramUpdate extends ProcessFeature {

    private static final boolean DEBUG = false;

    private static final String TAG = ProgramUpdate.class.getSimpleName();

    /**
     * Guards msgToSend and updateComplete; once run() is in its loop it holds the lock except
     * while waiting on stepEvent, so a handler can only get it then and its signal finds run()
     * waiting.
     */
    private final Lock lock = new ReentrantLock();
    private final int pageSize;
    private final Condition stepEvent = lock.newCondition();

    private byte[] programPayload;
    private int programSize;
    private String updatedVersion;
    private BLEDevice bleDevice;

    private FirmwareManager firmwareManager;
    /**
     * Reply built by the last handler and waiting for run() to queue it; null means nothing to
     * send.
     */
    private DeviceMessage msgToSend;
    /**
     * Count of full pages, set by the start request; page requests above it are refused.
     */
    private double nbPages;

    private boolean updateComplete = false;
    private FirmwareUpdateListener firmwareUpdateListener;
    private Thread deadlineThread;

    public ProgramUpdate(BLEDevicesManager<? extends BLEDevice> bleDevicesManager,
                         @NonNull BLEDevice bleDevice,
                         int pageSize,
                         @NonNull FirmwareUpdateListener firmwareUpdateListener) {
        super(bleDevice);
        // The firmware manager is looked up by device id, and the feature subscribes to device
        // messages and state changes before it runs.
        this.firmwareManager = bleDevicesManager.getFirmwareManager(bleDevice.getDeviceId());
        this.firmwareUpdateListener = firmwareUpdateListener;
        this.bleDevice = bleDevice;
        this.pageSize = pageSize;

        registerForNewMessages();
        registerForBLEDeviceStateChange();
    }

    /**
     * Starts a watchdog that reports TIMEOUT and stops the feature if it is not complete once the
     * deadline passes. Any earlier watchdog is interrupted first.
     */
    private void handleDeadline(long deadline) {
        stopDeadline();
        deadlineThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Time grows by 500 per sleep and is compared with the deadline as milliseconds: a
                // deadline of 1200 ends the wait after the third sleep, at 1500.
                long time = 0;
                while (true) {
                    try {
                        Thread.sleep(500);
                        time += 500;
                        Log.w(TAG, "dealine: " + deadline + " | " + time);
                        if (time > deadline && !Thread.currentThread().isInterrupted()) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // An interrupt ends the watchdog without reporting anything. One that comes
                        // between sleeps is seen by the next sleep.
                        return;
                    }
                }
                // The watchdog only reports if the feature is not yet complete; otherwise it ends
                // with just a log.
                if (!ProgramUpdate.this.isCompleted()) {
                    Log.e(TAG, "Feature not complete and deadline reached");
                    firmwareUpdateListener.onError(FirmwareUpdateError.TIMEOUT);
                    bleDevice.setUpdating(false);
                    // super.kill, as in handleUpdateError, so no second error is reported.
                    ProgramUpdate.super.kill(false);
                }
                Log.d(TAG, "Deadline reached, feature complete");
            }
        });

        deadlineThread.start();
    }

    private DeviceMessage handlePageRequest(byte[] payload) {
        // The payload holds a four-byte deadline, then a two-byte page number.
        long deadline = ByteUtils.fourBytesToLong(Arrays.copyOfRange(payload, 0, 4));
        int pageNumber = ByteUtils.bytesTo2Int(Arrays.copyOfRange(payload, 4, 6));

        // Progress uses the page before the one asked for, so page 3 of 3 reports 2/3.
        double offset = pageNumber - 1;

        // Out-of-range pages, or a request before the program is loaded, get no reply. Because
        // handleNewMessage has already stopped the watchdog, none runs until the next deadline.
        if (pageNumber < 0 || pageNumber > nbPages || programPayload == null
                || (long) pageNumber * pageSize > programSize) {
            return null;
        }

        firmwareUpdateListener.onProgress(new FirmwareUpdateListener.Progress(offset / nbPages, 1, 1));

        // Example: 1000 bytes at 256 per page give page 3 the bytes 768 to 999, 232 of them, as
        // the end is capped at programSize.
        byte[] pageData = Arrays.copyOfRange(programPayload, pageNumber * pageSize, Math.min(pageNumber * pageSize + pageSize, programSize));

        // The watchdog restarts with the deadline the device sent for this page.
        handleDeadline(deadline);

        return MessageBuilder.buildProgramUpdatePageData(pageSize, pageNumber, pageData);
    }

    private DeviceMessage handleStartRequest(byte[] payload) {
        // Index 0 selects the main firmware and its address; any other value selects the Z2 pair.
        byte programIndex = payload[0];
        try {
            BLEDeviceFirmwareBundle bleDeviceFirmwareBundle = firmwareManager.getLatestBleDeviceFirmwareBundle(bleDevice.getDeviceId());
            updatedVersion = bleDeviceFirmwareBundle.version;
            int firmwareAddress;
            if (programIndex == 0) {
                programPayload = bleDeviceFirmwareBundle.firmware;
                firmwareAddress = bleDeviceFirmwareBundle.firmwareAddress;
            } else {
                programPayload = bleDeviceFirmwareBundle.firmwareZ2;
                firmwareAddress = bleDeviceFirmwareBundle.firmwareAddressZ2;
            }
            // A null program array fails here and is handled by the catch below.
            programSize = programPayload.length;

            // The division is on ints, so it truncates before rounding: 1000 bytes at 256 per page
            // give 3.
            nbPages = Math.round((double)(programSize / pageSize));
            CRC32 crc = new CRC32();
            crc.update(programPayload, 0, programSize);
            int checkSum = (int) crc.getValue();
            return MessageBuilder.buildProgramUpdateStart(programSize, pageSize, checkSum, firmwareAddress);
        } catch (Exception e) { // UnsupportedDeviceException, thrown undeclared
            e.printStackTrace();
            // Without a program the update cannot go on: kill reports UNEXPECTED_ERROR and stops run().
            bleDevice.setUpdating(false);
            kill(false);
            return null;
        }
    }

    private DeviceMessage handleUpdateDone() {
        // updateComplete is set here and handleNewMessage signals afterwards, so run() queues the
        // completion reply and then leaves its loop.
        firmwareUpdateListener.onCompleted();
        bleDevice.setUpdating(false);
        updateComplete = true;

        String updatePayload = "{\"fwVersion\":\"" + updatedVersion + "\"}";
        EventClient.registerLifecycleEvent(bleDevice.getSerialNumber(), LifecycleEvent.UPDATE, updatePayload);
        return MessageBuilder.buildProgramUpdateComplete();
    }

    private DeviceMessage handleUpdateError(byte[] payload) {
        byte errorCase = payload[0];
        Log.e(TAG, "Handle update error with error case " + errorCase);
        // Any case but 1 retries the whole update on a new thread after 100 ms, outside the lock;
        // an interrupted sleep still retries.
        if (errorCase != 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "" + e.getMessage());
                        Thread.currentThread().interrupt();
                    }
                    startProgramUpdate();
                }
            }).start();

        } else {
            // Case 1 is final: TRANSFER_ERROR is reported, run() is woken to leave its loop, and
            // super.kill avoids the UNEXPECTED_ERROR that kill would add. Both callers hold the
            // lock, which signal needs.
            firmwareUpdateListener.onError(FirmwareUpdateError.TRANSFER_ERROR);
            updateComplete = true;
            stepEvent.signal();
            bleDevice.setUpdating(false);
            super.kill(false);
        }
        return MessageBuilder.buildProgramUpdateComplete();
    }

    private DeviceMessage handleValidation(byte[] payload) {
        // Validation carries only a deadline; the watchdog restarts with it and no reply is sent.
        long deadline = ByteUtils.fourBytesToLong(Arrays.copyOfRange(payload, 0, 4));
        handleDeadline(deadline);
        return null;
    }

    private void startProgramUpdate() {
        // Any watchdog is stopped first so an old deadline cannot fire during a restart.
        stopDeadline();
        bleDevice.setUpdating(true);
        putMessage(PriorityMode.NORMAL, MessageBuilder.buildProgramUpdateRequired());
        firmwareUpdateListener.onProgress(new FirmwareUpdateListener.Progress(0, 1, 1));
    }

    private void stopDeadline() {
        // The thread is only interrupted, not joined; it ends at its next sleep.
        if (deadlineThread != null) {
            deadlineThread.interrupt();
        }
    }

    @Override
    protected void handleBLEDeviceStateChange(BLEDeviceStateListener.StateChangeType stateType, BLEDevice.DeviceStateBundle stateBundle) {
        if (stateType != BLEDeviceStateListener.StateChangeType.BLE_DEVICE_STATE) {
            return;
        }

        lock.lock();
        try {
            DeviceState deviceState = stateBundle.bleDeviceState;
            if (deviceState == DeviceState.REGISTERED_REQUIRES_UPDATE) {
                startProgramUpdate();
            } else if (deviceState == DeviceState.REGISTERED) {
                // A plain REGISTERED state is treated as the final error case 1. The returned
                // message is dropped here, and no earlier reply is left for run() to send.
                msgToSend = null;
                handleUpdateError(new byte[]{1});
            } else {
                stopDeadline();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void handleNewMessage(BLEDevice device, byte messageId, byte[] payload) {
        lock.lock();
        try {
            // Each incoming message cancels the watchdog; the page and validation handlers start a
            // new one with the deadline they receive.
            stopDeadline();
            if (msgToSend != null) {
                // run() has not sent the last reply yet, so it goes out before it is replaced.
                putMessage(PriorityMode.NORMAL, msgToSend);
            }
            if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_REQUEST.getMessageId()) {
                msgToSend = handleStartRequest(payload);
            } else if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_PAGE_REQUEST.getMessageId()) {
                msgToSend = handlePageRequest(payload);
            } else if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_VALIDATING.getMessageId()) {
                msgToSend = handleValidation(payload);
            } else if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_DONE.getMessageId()) {
                msgToSend = handleUpdateDone();
            } else if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_KO.getMessageId()) {
                msgToSend = handleUpdateError(payload);
            }
            stepEvent.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean kill(boolean forUnbinding) {
        // UNEXPECTED_ERROR is reported only when super.kill reports a kill; paths that have
        // already reported an error call super.kill directly.
        boolean killed = super.kill(forUnbinding);
        if (killed) {
            firmwareUpdateListener.onError(FirmwareUpdateError.UNEXPECTED_ERROR);
        }
        return killed;
    }

    @Override
    public void run() {
        // The lock is held for the whole loop; await releases it while waiting and takes it back
        // before returning.
        lock.lock();
        startProgramUpdate();

        while(!Thread.currentThread().isInterrupted()) {
            try {
                stepEvent.await();
                // A null reply, as from validation or a refused page, is only logged.
                if (msgToSend != null) {
                    putMessage(PriorityMode.NORMAL, msgToSend);
                    msgToSend = null;
                } else {
                    Log.w(TAG, bleDevice.getShortId() + " No message to send");
                }
                // The flag is checked after sending, so the last reply still goes out before the
                // loop ends.
                if (updateComplete) {
                    Log.i(TAG, bleDevice.getShortId() + " Update is tagged as complete");
                    break;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        lock.unlock();
    }

    /**
     * The listener is read at each report, so a new one receives only reports made after this
     * call.
     */
    public void setFirmwareUpdateListener(FirmwareUpdateListener firmwareUpdateListener) {
        this.firmwareUpdateListener = firmwareUpdateListener;
    }
}
