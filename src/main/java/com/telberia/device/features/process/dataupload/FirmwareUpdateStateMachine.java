/*
 * Runs a firmware update for a device over a Bluetooth link as a Squirrel-framework state machine.
 * It asks the running firmware to restart into the bootloader, waits for the link to drop and come
 * back, and answers each bootloader download request with a firmware transfer. Then it waits for
 * the device to return, either in the updated firmware or after a failure. The annotations map
 * each event and guard to a transition, and the entry, exit and transition methods hand their side
 * effects to an abstract FsmContext. That context holds the counters, flags and timer shared
 * across transitions, and it fires TIMEOUT itself; the code that owns the machine must fire the
 * other events.
 */
package com.telberia.device.features.process.dataupload;

import android.util.Log;

import androidx.annotation.Keep;

import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;

import org.squirrelframework.foundation.fsm.Condition;
import org.squirrelframework.foundation.fsm.annotation.State;
import org.squirrelframework.foundation.fsm.annotation.States;
import org.squirrelframework.foundation.fsm.annotation.Transit;
import org.squirrelframework.foundation.fsm.annotation.Transitions;
import org.squirrelframework.foundation.fsm.impl.AbstractStateMachine;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("UnusedAssignment")
@Keep
@States({
        // Every state that starts a timer also kills it on exit, so the timer of the state being
        // left is interrupted during its sleep before the next state arms a new one.
        // TRANSFERRING_FIRMWARE has no timer, and its exit hook drops the transmission-rate
        // overclock unless the transfer succeeded.
        @State(name = "IN_FIRMWARE_GOING_TO_BOOTLOADER_WAITING_FOR_LINK_DOWN", entryCallMethod = "goToBootloaderStartTimer", exitCallMethod = "killTimer"),
        @State(name = "WAITING_FOR_LINK_UP", entryCallMethod = "startTimer", exitCallMethod = "killTimer"),
        @State(name = "IN_BOOTLOADER_WAITING_FOR_DOWNLOAD_REQUEST", entryCallMethod = "waitForDownloadRequestStartTimer", exitCallMethod = "killTimer"),
        @State(name = "TRANSFERRING_FIRMWARE", entryCallMethod = "transferFirmware", exitCallMethod = "afterTransferFirmware"),
        @State(name = "WAITING_FOR_LINK_DOWN", entryCallMethod = "startTimer", exitCallMethod = "killTimer"),
        @State(name = "DONE", isFinal = true),
        @State(name = "ERROR", isFinal = true, entryCallMethod = "error")
})
@Transitions({
        // Where several transitions share a source and an event, their guards split the cases.
        // UpdateRequired and NoUpdateRequired are exact opposites, as are both
        // TryAgain/NoMoreTries pairs, so with a non-null context exactly one of each pair fires.
        // Squirrel runs the source's exit method, then the callMethod, then the target's entry
        // method. Every transition into ERROR has a callMethod that sets the error type.
        @Transit(from = "START", to = "IN_FIRMWARE_GOING_TO_BOOTLOADER_WAITING_FOR_LINK_DOWN", on = "LINK_UP_IN_FIRMWARE", when = FirmwareUpdateStateMachine.UpdateRequired.class),
        @Transit(from = "START", to = "ERROR", on = "LINK_UP_IN_FIRMWARE", when = FirmwareUpdateStateMachine.NoUpdateRequired.class, callMethod = "noUpdateRequiredError"),
        @Transit(from = "START", to = "IN_BOOTLOADER_WAITING_FOR_DOWNLOAD_REQUEST", on = "LINK_UP_IN_BOOTLOADER"),
        @Transit(from = "START", to = "WAITING_FOR_LINK_UP", on = "LINK_DOWN"),
        @Transit(from = "IN_FIRMWARE_GOING_TO_BOOTLOADER_WAITING_FOR_LINK_DOWN", to = "WAITING_FOR_LINK_UP", on = "LINK_DOWN"),
        @Transit(from = "IN_FIRMWARE_GOING_TO_BOOTLOADER_WAITING_FOR_LINK_DOWN", to = "IN_FIRMWARE_GOING_TO_BOOTLOADER_WAITING_FOR_LINK_DOWN", on = "TIMEOUT", when = FirmwareUpdateStateMachine.GoToBootloaderTryAgain.class),
        @Transit(from = "IN_FIRMWARE_GOING_TO_BOOTLOADER_WAITING_FOR_LINK_DOWN", to = "ERROR", on = "TIMEOUT", when = FirmwareUpdateStateMachine.GoToBootloaderNoMoreTries.class, callMethod = "timeoutError"),
        @Transit(from = "IN_FIRMWARE_GOING_TO_BOOTLOADER_WAITING_FOR_LINK_DOWN", to = "IN_BOOTLOADER_WAITING_FOR_DOWNLOAD_REQUEST", on = "LINK_UP_IN_BOOTLOADER", callMethod = "resetGoToBootloaderAttemptCount"),
        @Transit(from = "WAITING_FOR_LINK_UP", to = "IN_BOOTLOADER_WAITING_FOR_DOWNLOAD_REQUEST", on = "LINK_UP_IN_BOOTLOADER", callMethod = "linkBackUp"),
        @Transit(from = "WAITING_FOR_LINK_UP", to = "DONE", on = "LINK_UP_IN_FIRMWARE", when = FirmwareUpdateStateMachine.UpdateDone.class),
        @Transit(from = "WAITING_FOR_LINK_UP", to = "IN_FIRMWARE_GOING_TO_BOOTLOADER_WAITING_FOR_LINK_DOWN", on = "LINK_UP_IN_FIRMWARE", when = FirmwareUpdateStateMachine.UpdateRequiredButNotStarted.class),
        @Transit(from = "WAITING_FOR_LINK_UP", to = "ERROR", on = "LINK_UP_IN_FIRMWARE", when = FirmwareUpdateStateMachine.UpdateRequiredAndStartedInconsistency.class, callMethod = "unexpectedError"),
        @Transit(from = "WAITING_FOR_LINK_UP", to = "ERROR", on = "TIMEOUT", callMethod = "linkDownError"),
        @Transit(from = "IN_BOOTLOADER_WAITING_FOR_DOWNLOAD_REQUEST", to = "TRANSFERRING_FIRMWARE", on = "DOWNLOAD_REQUEST", when = FirmwareUpdateStateMachine.FirmwareUpdateTryAgain.class, callMethod = "overClockBleTransmissionRate"),
        @Transit(from = "IN_BOOTLOADER_WAITING_FOR_DOWNLOAD_REQUEST", to = "ERROR", on = "DOWNLOAD_REQUEST", when = FirmwareUpdateStateMachine.FirmwareUpdateNoMoreTries.class, callMethod = "transferError"),
        @Transit(from = "IN_BOOTLOADER_WAITING_FOR_DOWNLOAD_REQUEST", to = "ERROR", on = "TIMEOUT", callMethod = "timeoutError"),
        @Transit(from = "IN_BOOTLOADER_WAITING_FOR_DOWNLOAD_REQUEST", to = "WAITING_FOR_LINK_UP", on = "LINK_DOWN", callMethod = "unexpectedLinkDown"),
        @Transit(from = "TRANSFERRING_FIRMWARE", to = "WAITING_FOR_LINK_DOWN", on = "TRANSFER_SUCCESS", callMethod = "resetFirmwareUpdateAttemptCount"),
        @Transit(from = "TRANSFERRING_FIRMWARE", to = "IN_BOOTLOADER_WAITING_FOR_DOWNLOAD_REQUEST", on = "TRANSFER_FAILURE"),
        @Transit(from = "TRANSFERRING_FIRMWARE", to = "WAITING_FOR_LINK_UP", on = "LINK_DOWN", callMethod = "killFirmwareTransferUnexpectedLinkDown"),
        @Transit(from = "WAITING_FOR_LINK_DOWN", to = "WAITING_FOR_LINK_UP", on = "LINK_DOWN", callMethod = "cancelBleTransmissionRateOverclock"),
        @Transit(from = "WAITING_FOR_LINK_DOWN", to = "TRANSFERRING_FIRMWARE", on = "DOWNLOAD_REQUEST", when = FirmwareUpdateStateMachine.FirmwareUpdateTryAgain.class),
        @Transit(from = "WAITING_FOR_LINK_DOWN", to = "ERROR", on = "TIMEOUT", callMethod = "timeoutError")
})
class FirmwareUpdateStateMachine extends AbstractStateMachine<FirmwareUpdateStateMachine, FirmwareUpdateStateMachine.FsmState, FirmwareUpdateStateMachine.FsmEvent, FirmwareUpdateStateMachine.FsmContext> {

    protected static final boolean DEBUG = false;
    private static final String TAG = "FirmwareUpdateStateMachine";
    // True between a call to context.linkBroken() and the matching context.linkBackUp(). Each
    // unexpected drop is reported once, and a recovery is reported only if a drop was.
    private boolean linkDownNotified =false;

    // Squirrel calls this when a transition action throws. After terminate(), later timer events
    // find a terminated machine and only log instead of firing.
    @Override
    protected void afterTransitionCausedException(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        Log.e(TAG, "Exception occurred during run of FSM. From " + fromState + " to " + toState + " on " + event + " with " + context, super.getLastException());
        super.terminate();
    }

    // Only TRANSFER_SUCCESS keeps the overclock. An exit on TRANSFER_FAILURE or LINK_DOWN cancels
    // it, and cancelling does nothing when no overclock is held.
    protected void afterTransferFirmware(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        if (event != FsmEvent.TRANSFER_SUCCESS) {
            context.cancelBleTransmissionRateOverclock();
        }
    }

    protected void cancelBleTransmissionRateOverclock(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        context.cancelBleTransmissionRateOverclock();
    }

    protected void error(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
    }

    // Arms the go-to-bootloader timer (startTimer picks that duration for this state), counts an
    // attempt, then sends the request. The message holds the message id, the passphrase and one
    // byte that picks a bootloader or a firmware update, in a buffer sized to the message's total
    // size.
    protected void goToBootloaderStartTimer(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        startTimer(fromState, toState, event, context);

        // The count rises on every entry, before the TIMEOUT guard reads it. With a limit of 3,
        // the first entry makes it 1, a timeout sees 1 < 3 and re-enters (2), then again (3), and
        // the third timeout sees 3 >= 3 and goes to ERROR, so three requests are sent in all.
        context.newGoToBootloaderAttempt();

        context.putMessage(new DeviceMessage(new ByteUtils.ByteBuilder(MessageInfo.SMARTPHONE_TO_DEVICE_GO_TO_BOOTLOADER.getTotalSize())
                .putInt(MessageInfo.SMARTPHONE_TO_DEVICE_GO_TO_BOOTLOADER.getMessageId(), Properties.MESSAGE_ID_LENGTH)
                .putBytes(Properties.DATA_UPDATE_PROGRAM_GO_TO_BOOTLOADER_PASSPHRASE)
                .putByte(context.bootloaderUpdateRequired() ? Properties.DATA_UPDATE_PROGRAM_GO_TO_BOOTLOADER_BOOTLOADER_UPDATE : Properties.DATA_UPDATE_PROGRAM_GO_TO_BOOTLOADER_FIRMWARE_UPDATE) // 2 if the bootloader needs updating, 1 otherwise
                .toByteArray()
        ));
    }

    // Stops the running transfer first, then reports the drop once through unexpectedLinkDown. By
    // this point the exit hook of TRANSFERRING_FIRMWARE has already dropped the overclock.
    protected void killFirmwareTransferUnexpectedLinkDown(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        context.killFirmwareTransfer();
        unexpectedLinkDown(fromState, toState, event, context);
    }

    protected void killTimer(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        context.killTimer();
    }

    // Runs only on the move from WAITING_FOR_LINK_UP to
    // IN_BOOTLOADER_WAITING_FOR_DOWNLOAD_REQUEST. After a LINK_DOWN straight from START the flag
    // is false, so no recovery is reported.
    protected void linkBackUp(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        if (linkDownNotified) {
            linkDownNotified = false;
            context.linkBackUp();
        }
    }

    protected void linkDownError(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        context.setErrorType(FirmwareUpdateError.CONNECTION_LOST);
    }

    protected void noUpdateRequiredError(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        context.setErrorType(FirmwareUpdateError.NO_UPDATE_REQUIRED);
    }

    protected void overClockBleTransmissionRate(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        context.overClockBleTransmissionRate();
    }

    protected void resetFirmwareUpdateAttemptCount(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        context.resetFirmwareUpdateAttemptCount();
    }

    protected void resetGoToBootloaderAttemptCount(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        context.resetGoToBootloaderAttemptCount();
    }

    // Shared by all timed states. IN_FIRMWARE_GOING_TO_BOOTLOADER_WAITING_FOR_LINK_DOWN gets the
    // go-to-bootloader timeout, and every other state gets the general one. The value is in
    // milliseconds and goes to Thread.sleep in the context, which fires TIMEOUT on this machine
    // when the time runs out.
    protected void startTimer(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        // How long to wait for response
        int timerDurationMilliseconds;

        switch (toState) {
            case IN_FIRMWARE_GOING_TO_BOOTLOADER_WAITING_FOR_LINK_DOWN:
                timerDurationMilliseconds = Properties.DATA_UPDATE_PROGRAM_GO_TO_BOOTLOADER_TIMEOUT;
                break;
            default:
                timerDurationMilliseconds = Properties.DATA_UPDATE_PROGRAM_TIMEOUT;
        }

        context.startTimer(this, timerDurationMilliseconds);
    }

    protected void timeoutError(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        context.setErrorType(FirmwareUpdateError.TIMEOUT);
    }

    protected void transferError(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        context.setErrorType(FirmwareUpdateError.TRANSFER_ERROR);
    }

    protected void transferFirmware(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        // The attempt is counted before the transfer starts. After the 15th start,
        // firmwareUpdateMaxAttemptReached is true.
        context.newFirmwareUpdateAttempt();

        // This state has no timer. It is left only when TRANSFER_SUCCESS, TRANSFER_FAILURE or
        // LINK_DOWN is fired.
        context.startFirmwareTransfer();
    }

    protected void unexpectedError(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        context.setErrorType(FirmwareUpdateError.UNEXPECTED_ERROR);
    }

    // Used for drops while waiting for a download request and while transferring. The flag keeps
    // linkBroken from being called twice before linkBackUp clears it.
    protected void unexpectedLinkDown(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        if (!linkDownNotified) {
            linkDownNotified = true;
            context.linkBroken();
        }
    }

    // Only setUpdateStarted writes updateStarted, and it always writes true. After the first
    // bootloader entry, a later LINK_UP_IN_FIRMWARE in WAITING_FOR_LINK_UP is judged by
    // requiresUpdate alone.
    protected void waitForDownloadRequestStartTimer(FsmState fromState, FsmState toState, FsmEvent event, FsmContext context) {
        startTimer(fromState, toState, event, context);

        context.setUpdateStarted();
    }

    @SuppressWarnings("unused")
    @Keep
    enum FsmState {
        /**
         * Starting state
         */
        START,
        /**
         * Error state
         */
        ERROR,
        /**
         * Finished firmware update process state
         */
        DONE,
        /**
         * We asked the device to go to bootloader, and we are waiting for it to
         * respond, or run out of attempts, or timeout.
         * <p>
         * We think we are in the firmware
         */
        IN_FIRMWARE_GOING_TO_BOOTLOADER_WAITING_FOR_LINK_DOWN,
        /**
         * Liaison was broken while we were doing something else.
         * <p>
         * We don't know what state or level we are in
         * <p>
         * We are waiting for it to come back up
         */
        WAITING_FOR_LINK_UP,
        /**
         * We have asked the device to go to the bootloader and got the link back
         * as expected.
         * <p>
         * We are in the bootloader and are waiting for its download request.
         */
        IN_BOOTLOADER_WAITING_FOR_DOWNLOAD_REQUEST,
        /**
         * We are uploading the firmware to the bootloader
         */
        TRANSFERRING_FIRMWARE,
        /**
         * Entered after TRANSFER_SUCCESS, with a timer running. LINK_DOWN leads to waiting for the
         * link to come back, a new DOWNLOAD_REQUEST starts another transfer if attempts remain,
         * and TIMEOUT ends in ERROR.
         */
        WAITING_FOR_LINK_DOWN
    }

    @Keep
    enum FsmEvent {
        /**
         * The Bluetooth link has broken, either as expected or not
         */
        LINK_DOWN,
        /**
         * The Bluetooth link has reconnected
         */
        LINK_UP_IN_FIRMWARE, LINK_UP_IN_BOOTLOADER,
        /**
         * We have received a message from the bootloader that it is ready to download data
         */
        DOWNLOAD_REQUEST,
        /**
         * We have failed to transfer the firmware to the bootloader
         */
        TRANSFER_FAILURE,
        /**
         * We have successfully transferred the firmware to the bootloader
         */
        TRANSFER_SUCCESS,
        /**
         * A timer timed out
         */
        TIMEOUT
    }

    // Each guard returns false for a null context, so with no context no guarded transition can
    // fire. name() gives Squirrel the class's simple name as a label.
    static class FirmwareUpdateNoMoreTries implements Condition<FsmContext> {
        @Keep
        public String name() {
            return FirmwareUpdateNoMoreTries.class.getSimpleName();
        }

        @Keep
        public boolean isSatisfied(FsmContext context) {
            return context != null && context.firmwareUpdateMaxAttemptReached();
        }
    }

    static class FirmwareUpdateTryAgain implements Condition<FsmContext> {
        @Keep
        public String name() {
            return FirmwareUpdateTryAgain.class.getSimpleName();
        }

        @Keep
        public boolean isSatisfied(FsmContext context) {
            return context != null && !context.firmwareUpdateMaxAttemptReached();
        }
    }

    static class GoToBootloaderNoMoreTries implements Condition<FsmContext> {
        @Keep
        public String name() {
            return GoToBootloaderNoMoreTries.class.getSimpleName();
        }

        @Keep
        public boolean isSatisfied(FsmContext context) {
            return context != null && context.goToBootloaderMaxAttemptReached();
        }
    }

    static class GoToBootloaderTryAgain implements Condition<FsmContext> {
        @Keep
        public String name() {
            return GoToBootloaderTryAgain.class.getSimpleName();
        }

        @Keep
        public boolean isSatisfied(FsmContext context) {
            return context != null && !context.goToBootloaderMaxAttemptReached();
        }
    }

    // requiresUpdate defaults to false. Unless setRequiresUpdate(true) ran before the first
    // LINK_UP_IN_FIRMWARE, START goes straight to ERROR with NO_UPDATE_REQUIRED.
    static class NoUpdateRequired implements Condition<FsmContext> {
        @Keep
        public String name() {
            return NoUpdateRequired.class.getSimpleName();
        }

        @Keep
        public boolean isSatisfied(FsmContext context) {
            return context != null && !context.requiresUpdate();
        }
    }

    static class UpdateDone implements Condition<FsmContext> {
        @Keep
        public String name() {
            return UpdateDone.class.getSimpleName();
        }

        @Keep
        public boolean isSatisfied(FsmContext context) {
            return context != null && context.updateStarted() && !context.requiresUpdate();
        }
    }

    static class UpdateRequired implements Condition<FsmContext> {
        @Keep
        public String name() {
            return UpdateRequired.class.getSimpleName();
        }

        @Keep
        public boolean isSatisfied(FsmContext context) {
            return context != null && context.requiresUpdate();
        }
    }

    // True exactly when updateStarted equals requiresUpdate.
    static class UpdateRequiredAndStartedInconsistency implements Condition<FsmContext> {
        @Keep
        public String name() {
            return UpdateRequiredAndStartedInconsistency.class.getSimpleName();
        }

        @Keep
        public boolean isSatisfied(FsmContext context) {
            return context != null && ((context.updateStarted() && context.requiresUpdate()) || (!context.updateStarted() && !context.requiresUpdate()));
        }
    }

    static class UpdateRequiredButNotStarted implements Condition<FsmContext> {
        @Keep
        public String name() {
            return UpdateRequiredButNotStarted.class.getSimpleName();
        }

        @Keep
        public boolean isSatisfied(FsmContext context) {
            return context != null && !context.updateStarted() && context.requiresUpdate();
        }
    }

    // Passed with every event and read by every guard and action. Subclasses supply the device
    // side through the abstract methods. Timer access is synchronized and the overclock flag is
    // atomic, because TIMEOUT is fired from timer-spawned threads.
    protected static abstract class FsmContext {

        /**
         * Null until a transition into ERROR sets it.
         */
        private FirmwareUpdateError errorType;
        private int goToBootloaderAttempt = 0;
        private int firmwareUpdateAttempt = 0;
        private boolean updateStarted = false;
        private boolean requiresUpdate = false;
        /**
         * The most recent timer. killTimer interrupts only this one.
         */
        private Thread currentTimerThread;
        /**
         * Keeps requests and reinstatements paired. The request is sent only when the flag changes
         * from false to true, and the reinstatement only when it changes back, so repeated calls
         * do nothing.
         */
        private AtomicBoolean bleTransmissionRateOverclockRequested = new AtomicBoolean(false);

        private void overClockBleTransmissionRate() {
            if (!bleTransmissionRateOverclockRequested.getAndSet(true)) {
                requestBleTransmissionRateOverclock();
            }
        }

        /**
         * Each call starts a new thread that sleeps for the timeout. An interrupt during the
         * sleep, as from killTimer, ends the thread without firing; otherwise the thread hands off
         * to timeout(). The stored reference is replaced, so the next killTimer reaches the newest
         * timer.
         */
        private synchronized void startTimer(FirmwareUpdateStateMachine fsm, int timeout) {
            currentTimerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeout);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "" + e.getMessage());
                        Thread.currentThread().interrupt();
                        return;
                    }
                    FsmContext.this.timeout(fsm);
                }
            });
            currentTimerThread.start();
        }

        /**
         * Fires TIMEOUT on a new thread, and only if the machine is neither terminated nor in
         * error and accepts TIMEOUT in its current state. DONE, for example, has no TIMEOUT
         * transition. Failures are only logged, and the machine then stays where it is.
         */
        private void timeout(FirmwareUpdateStateMachine fsm) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final FsmEvent event = FsmEvent.TIMEOUT;
                    if (!fsm.isTerminated() && !fsm.isError()) {
                        if (fsm.canAccept(event)) {
                            try {
                                fsm.fire(event, FsmContext.this);
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "Exception when trying to fire FSM event, THIS COULD BE CRITICAL, means that the process could remain stuck. Current state is " + fsm.getCurrentState() + ", with context " + FsmContext.this, e);
                            }
                        } else {
                            Log.e(TAG, "FSM cannot accept TIMEOUT event, THIS COULD BE CRITICAL, means that the process could remain stuck. Current state is " + fsm.getCurrentState() + ", with context " + FsmContext.this);
                        }
                    } else {
                        Log.e(TAG, " Trying to run event on DEAD FSM " + event + ", current state is " + fsm.getCurrentState() + ", with context " + FsmContext.this);
                    }
                }
            }).start();
        }

        public void cancelBleTransmissionRateOverclock() {
            if (bleTransmissionRateOverclockRequested.getAndSet(false)) {
                requestBleTransmissionRateReinstatement();
            }
        }

        // End Timer!
        synchronized void killTimer() {
            if (currentTimerThread != null) {
                currentTimerThread.interrupt();
            }
        }

        @Override
        public String toString() {
            // Used in the log messages. It leaves out the error type and the timer.
            return "FsmContext{" +
                    "requiresUpdate=" + requiresUpdate +
                    ", updateStarted=" + updateStarted +
                    ", firmwareUpdateAttempt=" + firmwareUpdateAttempt +
                    ", goToBootloaderAttempt=" + goToBootloaderAttempt +
                    '}';
        }

        /**
         * The guards read this when LINK_UP_IN_FIRMWARE is fired, so it must be set before that
         * event.
         */
        void setRequiresUpdate(boolean value) {
            requiresUpdate = value;
        }

        /**
         * Chooses the last byte of the go-to-bootloader message.
         */
        abstract boolean bootloaderUpdateRequired();

        /**
         * Increase number of attempts to send firmware file to bootloader
         */
        private void newFirmwareUpdateAttempt() {
            this.firmwareUpdateAttempt++;
        }

        /**
         * Increment number of attempts to send a message asking the device
         * to enter the bootloader
         */
        private void newGoToBootloaderAttempt() {
            goToBootloaderAttempt++;
        }

        /**
         * Reset the number of attempts to send the firmware file to the bootloader
         */
        private void resetFirmwareUpdateAttemptCount() {
            this.firmwareUpdateAttempt = 0;
        }

        /**
         * Reset the number of attempts to send a message asking the device to
         * enter the bootloader.
         */
        private void resetGoToBootloaderAttemptCount() {
            goToBootloaderAttempt = 0;
        }

        /**
         * State that update process has started
         */
        private void setUpdateStarted() {
            updateStarted = true;
        }

        /**
         * With a limit of N, this becomes true once N transfers have started with no success in
         * between, since TRANSFER_SUCCESS resets the count.
         */
        public boolean firmwareUpdateMaxAttemptReached() {
            return firmwareUpdateAttempt >= Properties.DATA_UPDATE_PROGRAM_FIRMWARE_UPDATE_MAX_RETRIES;
        }

        public FirmwareUpdateError getErrorType() {
            return errorType;
        }

        public void setErrorType(FirmwareUpdateError errorType) {
            this.errorType = errorType;
        }

        /**
         * Reset only when the bootloader link comes up directly from the go-to-bootloader state.
         */
        public boolean goToBootloaderMaxAttemptReached() {
            return goToBootloaderAttempt >= Properties.DATA_UPDATE_PROGRAM_GO_TO_BOOTLOADER_MAX_RETRIES;
        }

        /**
         * Called when the link drops during a transfer.
         */
        abstract void killFirmwareTransfer();

        abstract void linkBackUp();

        abstract void linkBroken();

        /**
         * Receives the go-to-bootloader request built on each entry into the go-to-bootloader
         * state.
         */
        abstract void putMessage(DeviceMessage deviceMessage);

        abstract void requestBleTransmissionRateOverclock();

        abstract void requestBleTransmissionRateReinstatement();

        public boolean requiresUpdate() {
            return requiresUpdate;
        }

        /**
         * Called on every entry into TRANSFERRING_FIRMWARE. Its result must come back as
         * TRANSFER_SUCCESS or TRANSFER_FAILURE.
         */
        abstract void startFirmwareTransfer();

        public boolean updateStarted() {
            return updateStarted;
        }

    }

}
