package com.telberia.device.features.process.dataupload;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telberia.cloud.model.LifecycleEvent;
import com.telberia.cloud.webAPIWrapper.EventClient;
import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.devicemanagement.BLEDevicesManager;
import com.telberia.device.enums.DeviceState;
import com.telberia.device.features.process.ProcessFeature;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.BLEDeviceStateListener;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.device.utils.firmware.BLEDeviceFirmwareBundle;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.squirrelframework.foundation.fsm.StateMachine;
import org.squirrelframework.foundation.fsm.StateMachineBuilderFactory;

public class FirmwareUpdate extends ProcessFeature {

    private static final String TAG = "FirmwareUpdate";

    enum TransferType {
        FIRMWARE, BOOTLOADER, BOOTLOADER_UPDATER;

        /**
         * Accepts only a one-byte payload. An empty or longer payload, or an unknown code, gives
         * null, which handleNewMessage logs and ignores.
         */
        @Nullable
        private static TransferType fromBytes(byte[] bytes) {
            if (bytes.length != 1)
                return null;

            switch (bytes[0]) {
                case Properties.DOWNLOAD_REQUEST_FIRMWARE: return FIRMWARE;
                case Properties.DOWNLOAD_REQUEST_BOOTLOADER_UPDATER: return BOOTLOADER_UPDATER;
                case Properties.DOWNLOAD_REQUEST_BOOTLOADER: return BOOTLOADER;
                default: return null;
            }
        }
    }

    private enum FsmStatus {DONE, ERROR}

    /** Queue entry carrying either an FSM event or a final FSM status. */
    private static class Event {
        /**
         * Exactly one of fsmEvent and fsmStatus is non-null, depending on the constructor used,
         * and isFsmStatus tells the two kinds apart.
         */
        private final FirmwareUpdateStateMachine.FsmEvent fsmEvent;
        private final FsmStatus fsmStatus;

        private Event(FirmwareUpdateStateMachine.FsmEvent fsmEvent) {
            this.fsmEvent = fsmEvent;
            this.fsmStatus = null;
        }

        private Event(FsmStatus fsmStatus) {
            this.fsmEvent = null;
            this.fsmStatus = fsmStatus;
        }

        private boolean isFsmStatus() {
            return fsmStatus != null;
        }
    }

    /**
     * This is the only hand-off between the threads that report events and the run() thread. With
     * the default capacity of Integer.MAX_VALUE, offer fails only if that many entries are
     * pending.
     */
    private final BlockingQueue<Event> eventQueue = new LinkedBlockingQueue<>();

    private final BLEDevice bleDevice;

    private final FirmwareUpdateListener firmwareUpdateListener;

    private FirmwareUpdateStateMachine fsm;

    private FirmwareUpdateStateMachine.FsmContext fsmContext;

    final BLEDeviceFirmwareBundle bleDeviceFirmwareBundle;

    /**
     * Set from the latest download request and read by buildStartPacket and startFirmwareTransfer
     * to choose the image.
     */
    TransferType transferType;

    /**
     * Created by FirmwareUpdateContext.startFirmwareTransfer and null before the first transfer.
     * It receives device messages while the FSM is in TRANSFERRING_FIRMWARE.
     */
    DataUpdate currentDataUpdate;

    DataUpdateProcessListener dataUpdateProcessListener;

    /**
     * Written by FirmwareUpdateContext when a transfer starts and read by progress(), so each
     * report carries step N of M.
     */
    int totalNumberOfSteps = 0;

    int currentStep = 0;

    public FirmwareUpdate(
            @NonNull BLEDevicesManager<? extends BLEDevice> bleDevicesManager,
            @NonNull BLEDevice bleDevice,
            @NonNull FirmwareUpdateListener firmwareUpdateListener,
            int programPageSize,
            int stepTimeout)
    {
        super(bleDevice);
        this.bleDevice = bleDevice;
        this.firmwareUpdateListener = firmwareUpdateListener;
        // The bundle is resolved once here, so every transfer in this update uses the same images,
        // and done() reports that bundle's version.
        bleDeviceFirmwareBundle = bleDevicesManager.getFirmwareManager(bleDevice.getDeviceId())
                .getLatestBleDeviceFirmwareBundle(bleDevice.getDeviceId());

        registerForNewMessages();
        registerForBLEDeviceStateChange();

        // The FSM starts in START, and run() fires its first event after checking the device's
        // current state.
        fsm = StateMachineBuilderFactory.create(FirmwareUpdateStateMachine.class,
                FirmwareUpdateStateMachine.FsmState.class,
                FirmwareUpdateStateMachine.FsmEvent.class,
                FirmwareUpdateStateMachine.FsmContext.class
        ).newStateMachine(FirmwareUpdateStateMachine.FsmState.START);

        dataUpdateProcessListener = new FirmwareDataUpdateListener(this, programPageSize);

        fsmContext = new FirmwareUpdateContext(
                this,
                bleDevicesManager,
                bleDevice,
                programPageSize,
                stepTimeout);

    }

    private void done() {
        // The payload is a one-field JSON object holding the bundle's version string. The
        // lifecycle event is registered before the listener is notified.
        String payload = "{\"fwVersion\":\"" + bleDeviceFirmwareBundle.version + "\"}";
        EventClient.registerLifecycleEvent(bleDevice.getSerialNumber(), LifecycleEvent.UPDATE, payload);

        // The listener runs on a separate thread, so the processing loop can break and clear the
        // updating flag without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                firmwareUpdateListener.onCompleted();
            }
        }).start();
    }

    private void error(@NonNull final FirmwareUpdateError firmwareUpdateError) {
        Log.e(TAG, bleDevice.getShortId() + " firmware update error: " + firmwareUpdateError);
        new Thread(new Runnable() {
            @Override
            public void run() {
                firmwareUpdateListener.onError(firmwareUpdateError);
            }
        }).start();
    }

    private void fireFsmEvent(FirmwareUpdateStateMachine.FsmEvent fsmEvent) {
        // Events for a terminated or errored machine are logged and dropped, and events the
        // current state cannot accept are dropped without a log.
        if (fsm.isTerminated() || fsm.isError()) {
            Log.e(TAG, bleDevice.getShortId() + " Trying to run event on DEAD FSM " + fsmEvent + ", current state is "
                    + fsm.getCurrentState() + ", with context " + fsmContext);
            return;
        }

        if (!fsm.canAccept(fsmEvent))
            return;

        try {
            // An IllegalStateException from fire is logged instead of thrown, so run() keeps
            // taking events.
            fsm.fire(fsmEvent, fsmContext);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception when trying to fire FSM event", e);
        }
    }


    final void linkBackUp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                firmwareUpdateListener.onLinkBackUp();
            }
        }).start();
    }

    final void linkBroken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                firmwareUpdateListener.onLinkBroken();
            }
        }).start();
    }

    final void progress(final double progress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                firmwareUpdateListener.onProgress(new FirmwareUpdateListener.Progress(progress, currentStep, totalNumberOfSteps));
            }
        }).start();
    }

    /**
     * May be called from any thread; the event is fired later by run(), in queue order.
     */
    void registerEvent(FirmwareUpdateStateMachine.FsmEvent fsmEvent) {
        if (!eventQueue.offer(new Event(fsmEvent)))
            Log.e(TAG, bleDevice.getShortId() + " registerEvent: could not insert into queue " + fsmEvent);
    }

    protected static final boolean DEBUG = false;

    @Override
    protected void handleBLEDeviceStateChange(BLEDeviceStateListener.StateChangeType stateChangeType, BLEDevice.DeviceStateBundle deviceStateBundle) {

        // Only BLE device-state changes matter here; other change types are ignored.
        if (stateChangeType != BLEDeviceStateListener.StateChangeType.BLE_DEVICE_STATE)
            return;

        DeviceState deviceState = deviceStateBundle.bleDeviceState;

        // IN_BOOTLOADER queues LINK_UP_IN_BOOTLOADER, REGISTERED or REGISTERED_REQUIRES_UPDATE
        // queue LINK_UP_IN_FIRMWARE, and REGISTERING queues LINK_DOWN. Any other state queues
        // nothing.
        if (deviceState == DeviceState.IN_BOOTLOADER) {
            registerEvent(FirmwareUpdateStateMachine.FsmEvent.LINK_UP_IN_BOOTLOADER);
        } else if (
                deviceState == DeviceState.REGISTERED ||
                deviceState == DeviceState.REGISTERED_REQUIRES_UPDATE
            ) {
            // Set before queuing, so the context already holds the flag when run() fires
            // LINK_UP_IN_FIRMWARE.
            fsmContext.setRequiresUpdate(deviceState == DeviceState.REGISTERED_REQUIRES_UPDATE);
            registerEvent(FirmwareUpdateStateMachine.FsmEvent.LINK_UP_IN_FIRMWARE);
        } else if (deviceState == DeviceState.REGISTERING) {
            registerEvent(FirmwareUpdateStateMachine.FsmEvent.LINK_DOWN);
        }
    }


    @Override
    protected void handleNewMessage(
            BLEDevice bleDevice,
            byte messageId,
            byte[] messagePayload
    ) {

        // A download request is taken in any FSM state. Messages with other ids reach the running
        // DataUpdate only while the FSM is transferring.
        if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_DOWNLOAD_REQUEST.getMessageId()) {
            TransferType transferType = TransferType.fromBytes(messagePayload);
            if (transferType == null) {
                Log.e(TAG, bleDevice.getShortId() + " Firmware update, unexpected transfer type " + ByteUtils.toHex(messagePayload, true));
                return;
            }

            // Stored before the event is queued, because a transfer started while handling
            // DOWNLOAD_REQUEST reads it.
            this.transferType = transferType;
            registerEvent(FirmwareUpdateStateMachine.FsmEvent.DOWNLOAD_REQUEST);

        } else if (fsm.getCurrentState() == FirmwareUpdateStateMachine.FsmState.TRANSFERRING_FIRMWARE) {
            currentDataUpdate.handleNewMessage(messageId, messagePayload);
        }

    }

    //  *******  PROCESSING LOOP  ******  //

    @Override
    public void run() {
        // Marks the device as updating for the whole loop; the flag is cleared once the loop ends
        // by either exit path.
        bleDevice.setUpdating(true);
        // Turns the FSM reaching a final state into a status entry, and that entry is what ends
        // the loop below. Terminating in any other state only logs, and the loop keeps waiting.
        fsm.addTerminateListener(new StateMachine.TerminateListener() {
            @Override
            public void terminated(StateMachine.TerminateEvent event) {
                if (event.getStateMachine().getCurrentState() == FirmwareUpdateStateMachine.FsmState.DONE) {
                    registerEvent(FsmStatus.DONE);
                } else if (event.getStateMachine().getCurrentState() == FirmwareUpdateStateMachine.FsmState.ERROR) {
                    registerEvent(FsmStatus.ERROR);
                } else {
                    Log.e(TAG, bleDevice.getShortId() + " FSM terminated but not in a final state " + event.getStateMachine().getCurrentState());
                }
            }
        });

        // Fired directly rather than queued, since this is the firing thread. The device's state
        // at start chooses the first transition, using the same mapping as
        // handleBLEDeviceStateChange.
        if (bleDevice.isInBootloader()) {
            fireFsmEvent(FirmwareUpdateStateMachine.FsmEvent.LINK_UP_IN_BOOTLOADER);
        } else if (bleDevice.isRegistered()) {
            fsmContext.setRequiresUpdate(false);
            fireFsmEvent(FirmwareUpdateStateMachine.FsmEvent.LINK_UP_IN_FIRMWARE);
        } else if (bleDevice.isRegisteredRequiresUpdate()) {
            fsmContext.setRequiresUpdate(true);
            fireFsmEvent(FirmwareUpdateStateMachine.FsmEvent.LINK_UP_IN_FIRMWARE);
        } else {
            fireFsmEvent(FirmwareUpdateStateMachine.FsmEvent.LINK_DOWN);
        }

        // the FSM should go to DONE state and push a corresponding event in the queue
        // or mark a corresponding error and push an ERROR event in the queue.

        while (true) {
            Event event;
            try {
                // Blocks until an entry arrives; only an interrupt or a status entry leaves the
                // loop.
                event = eventQueue.take();
            } catch (InterruptedException e) {

                // in case the thread is interrupted we stop everything as this call will block forever
                fsmContext.killTimer();
                fsmContext.killFirmwareTransfer();
                fsmContext.cancelBleTransmissionRateOverclock();
                fsm.terminate(fsmContext);

                // this is where we catch the case where the device is unbinding
                if (isDeviceUnbinding()) {
                    error(FirmwareUpdateError.CONNECTION_LOST);
                } else {
                    error(FirmwareUpdateError.INTERRUPTED);
                }

                // reinstate the interrupted flag
                Thread.currentThread().interrupt();
                break; // just to be clear that right after execution stops
            }

            // Plain FSM events are fired and the loop continues; a status entry is the last entry
            // handled.
            if (!event.isFsmStatus()) {
                fireFsmEvent(event.fsmEvent);
                continue;
            }

            switch (event.fsmStatus) {
                case DONE: done(); break;
                case ERROR: error(); break;
                default: throw new IllegalStateException("dis should not happen");
            }

            break;
        }

        bleDevice.setUpdating(false);
    }

    private void registerEvent(FsmStatus fsmStatus) {
        if (!eventQueue.offer(new Event(fsmStatus)))
            Log.e(TAG, bleDevice.getShortId() + " registerEvent: could not insert into queue " + fsmStatus);
    }

    private void error() {
        // Uses the error type the FSM context recorded, falling back to UNEXPECTED_ERROR when an
        // ERROR final state was reached with none recorded.
        error(fsmContext.getErrorType() != null ? fsmContext.getErrorType() : FirmwareUpdateError.UNEXPECTED_ERROR);
    }

}
