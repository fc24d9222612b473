/*
 * Sends a message and waits for a reply with a given id, resending on each timeout. It stops when
 * a reply is accepted, the retry limit is used up, the device needs an update, or the thread is
 * interrupted. run holds a lock and waits on a condition with a time limit. handleNewMessage
 * stores the reply and signals that condition, and handleBLEDeviceStateChange updates whether
 * sending is allowed and may signal an update. Subclasses supply the ack check and the actual
 * sending.
 */
package com.telberia.device.features.process.ackable;

import android.util.Log;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.enums.DeviceState;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.BLEDeviceStateListener;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.properties.Properties;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AckableThread extends Thread {
    private static final String TAG = AckableThread.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final BLEDevice bleDevice;
    private final DeviceMessage messageToAck;
    private final MessageInfo ackToReceive;
    /**
     * Holds the last payload received with the awaited id; it is handed to onAckReceived on
     * wake-up.
     */
    private 	  byte[]       receivedPayload;

    boolean featureComplete = false;
    private boolean requiresUpdate;

    private	int defaultTimeOut;
    /**
     * Shared by rejected replies and timeouts: each uses one retry, but only timeouts resend.
     */
    private int retries;
    private long timeout;
    /**
     * Time of the last send attempt, used to shorten the wait after a rejected reply.
     */
    private long tick;
    private String identifier = "n/a";

    private final boolean breakOnUpdateRequired;

    private final Lock      lock = new ReentrantLock();
    private final Condition eventOccurred = lock.newCondition();

    private boolean canTransmit;

    AckableThread(BLEDevice bleDevice, DeviceMessage messageToAck, MessageInfo ackToReceive, boolean breakOnUpdateRequired) {
        // Uses a window of 1000 ms per attempt by default.
        this(bleDevice, messageToAck, ackToReceive, breakOnUpdateRequired, 1000);
    }

    public abstract boolean onAckReceived(byte[] data);
    public abstract void putMessage(DeviceMessage messageToSend);

    AckableThread(BLEDevice bleDevice, DeviceMessage messageToAck, MessageInfo ackToReceive, boolean breakOnUpdateRequired, int defaultTimeOut) {
        this.bleDevice = bleDevice;
        this.messageToAck = messageToAck;
        this.ackToReceive = ackToReceive;
        this.breakOnUpdateRequired = breakOnUpdateRequired;
        this.defaultTimeOut = defaultTimeOut;

        retries = 0;
    }

    public AckableThread(BLEDevice bleDevice, DeviceMessage messageToAck, MessageInfo ackToReceive, String identifier) {
        this(bleDevice, messageToAck, ackToReceive);

        this.identifier = identifier;
    }

    public AckableThread(BLEDevice bleDevice, DeviceMessage messageToAck, MessageInfo ackToReceive) {
        this(bleDevice, messageToAck, ackToReceive, true);
    }

    public String getIdentifier() {
        return identifier;
    }

    private void triggerAck() {
        if (canTransmit)
            putMessage(messageToAck);

        // The window restarts even when sending is blocked, so attempts made while not connected
        // still use up retries.
        timeout = defaultTimeOut;
        tick = System.currentTimeMillis();
    }

    public void handleBLEDeviceStateChange(BLEDeviceStateListener.StateChangeType cType, BLEDevice.DeviceStateBundle deviceStateBundle) {
        // Applied for every change type: with breakOnUpdateRequired only a registered device may
        // send, while without it the update and bootloader states also allow sending.
        if (breakOnUpdateRequired) {
            canTransmit = deviceStateBundle.bleDeviceState == DeviceState.REGISTERED;
        } else {
            canTransmit = deviceStateBundle.bleDeviceState == DeviceState.REGISTERED ||
                          deviceStateBundle.bleDeviceState == DeviceState.REGISTERED_REQUIRES_UPDATE ||
                          deviceStateBundle.bleDeviceState == DeviceState.IN_BOOTLOADER;
        }

        if (cType == BLEDeviceStateListener.StateChangeType.BLE_DEVICE_STATE) {
            if  (deviceStateBundle.bleDeviceState == DeviceState.REGISTERED_REQUIRES_UPDATE ||
                 deviceStateBundle.bleDeviceState == DeviceState.IN_BOOTLOADER) {

                lock.lock();
                requiresUpdate = true;

                // The flag is set either way, but only a breaking thread is woken; otherwise
                // requiresUpdate() hides the flag.
                if (breakOnUpdateRequired) {
                    eventOccurred.signal();
                }

                lock.unlock();
            }
        }
    }

    public void handleNewMessage(byte messageId, byte[] data) {
        // Messages with other ids are ignored, so they neither store a payload nor wake the
        // thread.
        if (messageId == ackToReceive.getMessageId()) {
            lock.lock();

            receivedPayload = data;

            eventOccurred.signal();
            lock.unlock();
        }
    }

    public boolean requiresUpdate() {
        return requiresUpdate && breakOnUpdateRequired;
    }

    @Override
    public void run() {
        lock.lock();

        requiresUpdate = bleDevice.requiresUpdate();

        // A device that already needs an update ends the thread before anything is sent.
        if (breakOnUpdateRequired && requiresUpdate) {
            lock.unlock();
            return;
        }

        if (breakOnUpdateRequired) {
            canTransmit = bleDevice.isRegistered();
        } else {
            canTransmit = bleDevice.isUp();
        }

        triggerAck();

        while (!Thread.currentThread().isInterrupted()) {
            try {
                boolean isMessageReceived = eventOccurred.await(timeout, TimeUnit.MILLISECONDS);

                if (isMessageReceived) {
                    // On an update wake-up the ack check is skipped, because no new payload came
                    // with it.
                    if ((breakOnUpdateRequired && requiresUpdate) || onAckReceived(receivedPayload)) {
                        break;
                    } else if (retries >= Properties.FEATURE_MAX_RETRIES) {
                        break;
                    } else {
                        retries++;

                        // Waits out the rest of the current window instead of resending. With 1000
                        // ms and a rejected reply 300 ms after the send, the next wait is 700 ms.
                        // If the window is already over, the value is zero or negative, so await
                        // returns at once as a timeout, which then resends.
                        timeout = defaultTimeOut - System.currentTimeMillis() + tick;
                    }
                } else if (retries >= Properties.FEATURE_MAX_RETRIES) {
                    break;
                } else {
                    retries++;

                    triggerAck();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "" + e.getMessage());
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
                break;
            }
        }

        lock.unlock();
    }
}
