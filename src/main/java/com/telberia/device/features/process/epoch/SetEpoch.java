/*
 * Sends the set-epoch message to the device and sends it again every defaultTimeOut milliseconds
 * until the device acknowledges it or stops being registered. The constructor subscribes to device
 * state changes and incoming messages. Those callbacks wake the run loop through the kill
 * condition, and the deregistered flag tells run which outcome to report. run holds the lock for
 * its whole loop except while waiting, so once it has started a signal can only reach it while it
 * waits.
 */
package com.telberia.device.features.process.epoch;

import android.util.Log;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.enums.DeviceState;
import com.telberia.device.features.process.ProcessFeature;
import com.telberia.device.features.process.errors.DeviceConnectionError;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.BLEDeviceStateListener;
import com.telberia.device.model.device.DeviceMessage;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Forces the device to update their epoch time.
 */
public class SetEpoch extends ProcessFeature {

    private final Lock lock = new ReentrantLock();
    private final Condition kill = lock.newCondition();
    private final SetEpochListener setEpochListener;
    /**
     * Milliseconds run waits for the acknowledgement before sending the message again; this is
     * 1000 unless the three-argument constructor is used.
     */
    private int defaultTimeOut;

    /**
     * Set when the device state leaves REGISTERED; run checks it before waiting and again after
     * waking, to report onDeviceError instead of onDone.
     */
    private boolean deregistered = false;

    public SetEpoch(final SetEpochListener setEpochListener, BLEDevice bleDevice) {
        this(setEpochListener, bleDevice, 1000);
    }

    public SetEpoch(final SetEpochListener setEpochListener, BLEDevice bleDevice,
                    int initialDefaultTimeOut) {
        super(bleDevice);
        this.setEpochListener = setEpochListener;
        this.defaultTimeOut = initialDefaultTimeOut;
        registerForBLEDeviceStateChange();
        registerForNewMessages();
    }

    //region [private]

    private void killSignal() {
        // Signalling requires holding the lock, and run keeps the lock except inside await, so
        // once run has started this blocks until run is waiting and the wake-up is not lost.
        lock.lock();
        kill.signal();
        lock.unlock();
    }

    //endregion

    //region [protected]

    @Override
    protected void handleBLEDeviceStateChange(BLEDeviceStateListener.StateChangeType stateType,
                                              BLEDevice.DeviceStateBundle stateBundle) {
        if (BLEDeviceStateListener.StateChangeType.BLE_DEVICE_STATE.equals(stateType)) {
            if (DeviceState.REGISTERED != stateBundle.bleDeviceState) {
                // We need to stop this process, device is no longer registered.
                this.deregistered = true;
                killSignal();
            }
        }
    }

    @Override
    protected void handleNewMessage(BLEDevice bleDevice, byte messageId, byte[] data) {
        if (MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK.getMessageId() == messageId) {
            // A generic acknowledgement names the acknowledged message in its first byte, so only
            // acknowledgements of the set-epoch message end the process.
            if (data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_SET_EPOCH.getMessageId()) {
                killSignal();
            }
        }
    }

    //endregion

    @Override
    public void run() {
        lock.lock();
        boolean running = true;
        while (running) {
            DeviceMessage setEpochMessage = MessageBuilder.buildSetEpoch();
            putMessage(setEpochMessage);
            try {
                // A deregistration that came before this thread took the lock signalled no one.
                running = !deregistered && !kill.await(defaultTimeOut, TimeUnit.MILLISECONDS);
                // await returns false on timeout, which keeps running true so the loop builds and
                // sends a fresh set-epoch message; a signal or an earlier deregistration ends the
                // loop with exactly one report.
                if (!running) {
                    if (deregistered) {
                        setEpochListener.onDeviceError(DeviceConnectionError.CONNECTION_LOST);
                    } else {
                        setEpochListener.onDone();
                    }
                }
            } catch (InterruptedException e) {
                Log.e("SetEpoch", e.getMessage() + "");
                // Restores the interrupt flag for the caller; no listener callback is made on this
                // path.
                Thread.currentThread().interrupt();
                running = false;
            }
        }
        lock.unlock();
    }
}
