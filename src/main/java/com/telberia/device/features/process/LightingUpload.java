/*
 * Uploads a byte payload to a device page by page, answering the device's own status messages and
 * page requests. The constructor splits the payload into pages and computes a CRC32 of it. run
 * sends an upload-required message, then holds a lock and waits on a condition. handleNewMessage
 * signals that condition after turning each status or page request into the next reply in
 * msgToSend. A watchdog thread is armed on each page request and stopped by any incoming message
 * or any state other than registered; if it runs out, it reports a timeout. Completion, errors and
 * progress go to the DataUploadListener.
 */
package com.telberia.device.features.process;

import android.util.Log;

import androidx.annotation.NonNull;

import com.telberia.device.ble.scanner.listeners.DataUploadListener;
import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.enums.DataUploadError;
import com.telberia.device.enums.DeviceState;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.BLEDeviceStateListener;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.model.device.PriorityMode;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;

import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

public class LightingUpload extends ProcessFeature {
    private static final String TAG = LightingUpload.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Set only by handleUploadDone; it ends run's loop and decides whether kill reports a timeout
     * error.
     */
    private boolean updateComplete = false;

    private final Lock lock = new ReentrantLock();
    private final Condition stepEvent = lock.newCondition();

    private int pageSize;
    /**
     * Counts whole pages only, by integer division: 1000 bytes with a pageSize of 256 give 3, and
     * the 232-byte tail is served as page 3.
     */
    private int nbPages;
    private byte[] uploadPayload;
    private int checksum;
    /**
     * Holds the reply run sends next; handlers write it under the lock, and startUpload writes it
     * too.
     */
    private DeviceMessage msgToSend;
    private Thread deadlineThread;
    private BLEDevice device;

    private DataUploadListener dataUploadListener;

    public LightingUpload(@NonNull BLEDevice device, byte[] payload, int pageSize, DataUploadListener dataUploadListener) {
        super(device);

        this.device = device;
        this.uploadPayload = payload;
        this.dataUploadListener = dataUploadListener;
        this.pageSize = pageSize;
        this.nbPages = payload.length / this.pageSize;

        CRC32 crcCalc = new CRC32();
        crcCalc.update(uploadPayload, 0, uploadPayload.length);
        // Keeps the low 32 bits of the CRC; the same value goes into both the upload-required and
        // the upload-start messages.
        checksum = (int) crcCalc.getValue();

        registerForNewMessages();
        registerForBLEDeviceStateChange();
    }

    /**
     * Replaces any running watchdog with a new thread that counts in 500 ms steps, so deadline is
     * in milliseconds and is checked only at those steps: a deadline of 1000 fires after 1500 ms,
     * because 1000 is not greater than 1000.
     */
    private void handleDeadline(final long deadline) {
        stopDeadline();

        deadlineThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long millisElapsed = 0;

                while (true) {
                    try {
                        Thread.sleep(500);
                        millisElapsed += 500;
                        Log.w(TAG, "dealine: " + deadline + " | " + millisElapsed);

                        // A stop that came between two sleeps, as while logging, leaves only the
                        // flag, and the next sleep throws.
                        if (millisElapsed > deadline && !Thread.currentThread().isInterrupted()) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        Log.i(TAG, "Deadline thread interrupted");
                        return;
                    }
                }

                // Reaching this point means the deadline passed without interruption. An error is
                // raised only if the feature is not completed, but both listeners are dropped
                // either way, so later device messages go unhandled.
                if (!LightingUpload.this.isCompleted()) {
                    Log.e(TAG, "Feature not complete and deadline reached");

                    dataUploadListener.onError(DataUploadError.TimeOut);
                }

                deregisterForNewMessages();
                deregisterForBLEDeviceStateChange();

                Log.d(TAG, "Deadline reached, feature complete");
            }
        });

        deadlineThread.start();
    }

    /**
     * Bytes 0 to 3 of the request carry the deadline for the next step, and bytes 4 and 5 carry
     * the page index.
     */
    private DeviceMessage handlePageRequest(byte[] msg) {
        long deadline = ByteUtils.fourBytesToLong(Arrays.copyOfRange(msg, 0, 4));
        int pageRequest = ByteUtils.bytesTo2Int(Arrays.copyOfRange(msg,4, 6));

        // Index nbPages is still accepted so the short tail page can be sent, and anything past it
        // yields no reply; when the payload is an exact multiple of pageSize, that index gives an
        // empty page.
        if (pageRequest > nbPages) {
            return null;
        }

        // Taking the max with 1 keeps progress finite when the payload is shorter than one page
        // and nbPages is 0; page 3 of 3 gives 100.
        double progress = (pageRequest*100.)/Math.max(nbPages, 1);

        dataUploadListener.onProgress(progress);

        int beginIndex = pageRequest*pageSize;
        // Clamps the last page to the payload end: page 3 of a 1000-byte payload with 256-byte
        // pages covers bytes 768 to 1000.
        int endIndex = Math.min(beginIndex + pageSize, uploadPayload.length);

        byte[] currentPage = Arrays.copyOfRange(uploadPayload, beginIndex, endIndex);

        Log.d(TAG, "Page Request uploadPayload : " + ByteUtils.toHex(currentPage));

        // Arms the watchdog only after a page is served; the next incoming message stops it again.
        handleDeadline(deadline);

        return MessageBuilder.buildLightingUploadPageData(pageSize, pageRequest, currentPage);
    }

    /**
     * Unregisters before notifying, so no further device message or state change reaches this
     * feature. updateComplete then makes run leave its loop on this message's signal.
     */
    private void handleUploadDone() {
        Log.d(TAG, "Handle upload done");
        deregisterForNewMessages();
        deregisterForBLEDeviceStateChange();

        device.setUpdating(false);

        updateComplete = true;

        dataUploadListener.onCompleted();
    }

    /**
     * The first status byte decides the outcome. 0x00 answers with the upload-start message
     * carrying size, page size, checksum and target address. 0x01 and 0x05 finish the upload. 0x02
     * and 0x03 report a transfer error and 0x04 an unexpected error. Other values are ignored, and
     * every case but 0x00 returns null, so run sends nothing.
     */
    private DeviceMessage handleUploadStatus(byte[] msg) {
        switch(msg[0]) {
            case 0x00:
                return MessageBuilder.buildLightingUploadStart(uploadPayload.length, pageSize, checksum, Properties.DATA_UPLOAD_ADDRESS);

            case 0x01:
                handleUploadDone();
                break;

            case 0x05:
                handleUploadDone();
                break;

            case 0x03:
            case 0x02:
                dataUploadListener.onError(DataUploadError.TransferError);
                break;

            case 0x04:
                dataUploadListener.onError(DataUploadError.UnexpectedError);
                break;
        }

        return null;
    }

    /**
     * Called both at the start of run and on each return to the registered state, so a reconnect
     * restarts the exchange with the upload-required message; unlike run's sends, it uses the
     * putMessage overload without a priority.
     */
    private void startUpload() {
        Log.d(TAG, "Upload starting");

        device.setUpdating(true);
        msgToSend = MessageBuilder.buildLightingUploadRequired(checksum);
        putMessage(msgToSend);
    }

    @Override
    protected void handleBLEDeviceStateChange(BLEDeviceStateListener.StateChangeType cType, BLEDevice.DeviceStateBundle deviceStateBundle) {
        if (cType == BLEDeviceStateListener.StateChangeType.BLE_DEVICE_STATE) {
            if (deviceStateBundle.bleDeviceState == DeviceState.REGISTERED) {
                startUpload();
            } else {
                // Any state other than registered cancels the watchdog, so no timeout is reported
                // until a new page request arms it again.
                stopDeadline();
            }
        }
    }

    private void stopDeadline() {
        if (deadlineThread != null) {
            deadlineThread.interrupt();
        }
    }

    @Override
    protected void handleNewMessage(BLEDevice sender, byte messageId, byte[] data) {
        lock.lock();
        // Every incoming message, even one with an unrelated id, cancels the watchdog.
        stopDeadline();

        Log.d(TAG, "HandleNewMessage : " + ByteUtils.toHex(messageId) + " Payload " + ByteUtils.toHex(data));

        if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_DATA_UPLOAD_STATUS.getMessageId()) {
            msgToSend = handleUploadStatus(data);
        } else if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_PAGE_REQUEST.getMessageId()) {
            msgToSend = handlePageRequest(data);
        }

        // A message with any other id leaves msgToSend unchanged but still wakes run, which sends
        // that message again. While run is in its loop, it holds the lock except inside await, so
        // this handler waits for run to be waiting and each handled message leads to one send
        // attempt.
        stepEvent.signal();
        lock.unlock();
    }

    @Override
    public boolean kill(boolean forUnbinding) {
        boolean res = super.kill(forUnbinding);

        deregisterForNewMessages();
        deregisterForBLEDeviceStateChange();

        // An upload that is killed before completing is reported as a timeout; the result of
        // super.kill is returned unchanged.
        if (!updateComplete) {
            Log.w(TAG, "Feature lighting upload killed");
            dataUploadListener.onError(DataUploadError.TimeOut);
        } else {
            Log.i(TAG, "Feature lighting upload done but killed");
        }

        return res;
    }

    @Override
    public void run() {
        lock.lock();

        Log.w(TAG, "Sending msg");

        startUpload();

        while (!Thread.currentThread().isInterrupted()) {
            try {
                stepEvent.await();

                // A null reply comes from an ignored request or status, and nothing is sent for
                // it.
                if (msgToSend != null) {
                    putMessage(PriorityMode.NORMAL, msgToSend);
                } else {
                    Log.w(TAG, "No message to send");
                }

                // Checked after the send, so the final signal from handleUploadDone, which carries
                // no message, ends the loop.
                if (updateComplete) {
                    Log.i(TAG, "Update is tagged as complete");
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }
        }

        Log.d(TAG, "Done running");

        lock.unlock();
    }

    /**
     * Replaces the listener used by all later callbacks, including one from a watchdog thread that
     * is already running.
     */
    public void setDataUploadListener(DataUploadListener dataUploadListener) {
        this.dataUploadListener = dataUploadListener;
    }
}
