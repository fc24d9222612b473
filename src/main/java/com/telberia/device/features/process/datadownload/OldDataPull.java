package com.telberia.device.features.process.datadownload;

import android.util.Log;

import androidx.annotation.Nullable;

import org.squirrelframework.foundation.fsm.StateMachine;
import org.squirrelframework.foundation.fsm.StateMachineBuilder;
import org.squirrelframework.foundation.fsm.StateMachineBuilderFactory;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.enums.DeviceState;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.BLEDeviceStateListener;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

/**
 * Runs a paged data download from the device on its own thread.
 */
public class OldDataPull extends Thread {
    private static final String TAG = OldDataPull.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Squirrel state machine that drives acks and timeouts. Its callbacks go through fsmContext,
     * which also keeps the flags read at the end (done acknowledged, canceled, protocol error,
     * device busy).
     */
    private DataPullStateMachine fsm;
    private DataPullStateMachine.FsmContext fsmContext;

    /**
     * Queue shared between the caller threads, which offer to it, and the run() thread, which
     * takes from it.
     */
    private BlockingQueue<Event> eventQueue;

    /**
     * Reassembly buffer, exactly as long as the announced data size. It stays null until a start
     * packet with a nonzero size is handled.
     */
    private byte[] data;
    /**
     * Four bytes taken from the start packet and compared with the CRC32 of data before the user
     * is asked to validate.
     */
    private byte[] checksum;

    // Transmission variables
    private int pageSize;
    /**
     * Zero-based index of the last page. When it is reached, the context is marked data complete.
     */
    private int finalPageId;
    int currentPageId; // -1 until the first page has been received

    /**
     * Usage: message whose id marks the start packet of this transmission.
     */
    private MessageInfo startPacketMessageInfo;

    /**
     * Set only when the checksum check fails. It makes FSM_ERROR report DATA_CORRUPTED with no
     * retry bundle.
     */
    private boolean dataCorrupted;

    // Validation
    /**
     * Usage: set when the received data has to be confirmed by the user before the transfer completes.
     */
    private boolean validationEnabled;

    // Retry the same transmission - with same page size and same transmission
    /**
     * Usage: is set, when this transmission continues an earlier one that was canceled or aborted. It is only
     * reused when the page size and checksum match.
     */
    private RetryBundle retryBundle;

    /**
     * Package-private so that AckingFsmContext can send acks and trigger the start packet through
     * it.
     */
    DataPullListener dataPullListener;


    /**
     * Events raised by this class or by the device link, as opposed to events the FSM defines
     * itself.
     */
    private enum Status {
        FSM_DONE, FSM_ERROR, FSM_VALIDATION, DEVICE_LINK_DOWN, DEVICE_START_PACKET, DEVICE_PAGE
    }

    enum AckType {
        ACK, KO, DONE, VALIDATING
    }

    /**
     * Exactly one of fsmEvent or status is set. A null status marks an FSM event, and payload is
     * used only for device messages.
     */
    private static class Event {
        private final DataPullStateMachine.FsmEvent fsmEvent;
        private final Status status;
        private final byte[] payload;

        private Event(DataPullStateMachine.FsmEvent fsmEvent) {
            this.fsmEvent = fsmEvent;
            this.status = null;
            this.payload = null;
        }

        private Event(Status status) {
            this.fsmEvent = null;
            this.status = status;
            this.payload = null;
        }

        private Event(Status status, byte[] payload) {
            this.fsmEvent = null;
            this.status = status;
            this.payload = payload;
        }
    }

    /**
     * If this transmission is a retry of a transmission you want to reuse the data, the pagesize and other
     * values for continuing the transmission from where the transmission was left
     */
    public static class RetryBundle {
        private final byte[] data;
        private final int pageSize;
        private final int pageReceived;
        private final byte[] checksum;

        /**
         * Both the page size and the checksum content must match. Arrays.equals treats two null
         * checksums as equal.
         */
        private boolean isCompatible(int packetSize, byte[] checksum) {
            return packetSize == pageSize && Arrays.equals(checksum, this.checksum);
        }

        @Override
        public String toString() {
            return "RetryBundle{" +
                    "pageSize=" + pageSize +
                    ", pageReceived=" + pageReceived +
                    ", checksum=" + ByteUtils.toHex(checksum) +
                    '}';
        }

        /**
         * Private, so bundles are only built by this class in error(). A listener gets one from
         * onError and can pass it to a new OldDataPull.
         */
        private RetryBundle(byte[] data, int pageSize, int pageReceived, byte[] checksum) {
            this.data = data;
            this.pageSize = pageSize;
            this.pageReceived = pageReceived;
            this.checksum = checksum;
        }
    }

    /**
     * Generic Squirrel builder that creates the state machine instance in each constructor.
     */
    private StateMachineBuilder<DataPullStateMachine, DataPullStateMachine.FsmState, DataPullStateMachine.FsmEvent, DataPullStateMachine.FsmContext> fsmBuilder;

    /**
     * Start a new transmission from device to smartphone, the Listener is here (unvalidated transfers), needs a
     * specific message info for the start packet
     *
     * @param dataPullListener the listener which will receive the completed transmission
     * @param startMessage     the message that carries the start packet
     */
    public OldDataPull(final SimpleDataPullListener dataPullListener, MessageInfo startMessage) {
        // Simple transfer: validationEnabled keeps its default false, so FSM_DONE hands the data
        // directly to onCompleted.
        this.dataPullListener = dataPullListener;
        this.startPacketMessageInfo = startMessage;
        fsmBuilder = StateMachineBuilderFactory.create(DataPullStateMachine.class,
                DataPullStateMachine.FsmState.class, DataPullStateMachine.FsmEvent.class,
                DataPullStateMachine.FsmContext.class);
        // The state machine is created with ERROR as its initial state argument and is not started
        // until run().
        fsm = fsmBuilder.newStateMachine(DataPullStateMachine.FsmState.ERROR);
        fsmContext = new AckingFsmContext(this);
        eventQueue = new LinkedBlockingQueue<>();
    }

    /**
     * Start a new transmission from device to smartphone, the Listener is here (validated transfers), needs a
     * specific message info for the start packet
     *
     * @param dataPullListener the listener which will receive the completed transmission
     * @param startMessage     the message that carries the start packet
     */
    public OldDataPull(final ValidatedDataPullListener dataPullListener, MessageInfo startMessage) {
        this.dataPullListener = dataPullListener;
        this.startPacketMessageInfo = startMessage;
        fsmBuilder = StateMachineBuilderFactory.create(DataPullStateMachine.class,
                DataPullStateMachine.FsmState.class, DataPullStateMachine.FsmEvent.class,
                DataPullStateMachine.FsmContext.class);
        // run() passes this flag to the context before the FSM starts, so the validation path is
        // known from the first transition.
        validationEnabled = true;
        fsm = fsmBuilder.newStateMachine(DataPullStateMachine.FsmState.ERROR);
        fsmContext = new AckingFsmContext(this);
        eventQueue = new LinkedBlockingQueue<>();
    }

    public OldDataPull(final SimpleDataPullListener dataPullListener, MessageInfo startMessage, @Nullable RetryBundle retryBundle) {
        this.dataPullListener = dataPullListener;
        this.startPacketMessageInfo = startMessage;
        // May be null. It is used only if a later start packet has the same page size and
        // checksum.
        this.retryBundle = retryBundle;
        fsmBuilder = StateMachineBuilderFactory.create(DataPullStateMachine.class,
                DataPullStateMachine.FsmState.class, DataPullStateMachine.FsmEvent.class,
                DataPullStateMachine.FsmContext.class);
        fsm = fsmBuilder.newStateMachine(DataPullStateMachine.FsmState.ERROR);
        fsmContext = new AckingFsmContext(this);
        eventQueue = new LinkedBlockingQueue<>();
    }

    public OldDataPull(final ValidatedDataPullListener dataPullListener, MessageInfo startMessage, @Nullable RetryBundle retryBundle) {
        this.dataPullListener = dataPullListener;
        this.startPacketMessageInfo = startMessage;
        this.retryBundle = retryBundle;
        fsmBuilder = StateMachineBuilderFactory.create(DataPullStateMachine.class,
                DataPullStateMachine.FsmState.class, DataPullStateMachine.FsmEvent.class,
                DataPullStateMachine.FsmContext.class);
        validationEnabled = true;
        fsm = fsmBuilder.newStateMachine(DataPullStateMachine.FsmState.ERROR);
        fsmContext = new AckingFsmContext(this);
        eventQueue = new LinkedBlockingQueue<>();
    }

    public OldDataPull(final SimpleDataPullListener dataPullListener) {
        // Uses the default upload-start message as the start packet id.
        this(dataPullListener, MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_START);
    }

    public OldDataPull(final ValidatedDataPullListener dataPullListener) {
        this(dataPullListener, MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_START);
    }

    public OldDataPull(final SimpleDataPullListener dataPullListener, @Nullable RetryBundle retryBundle) {
        this(dataPullListener, MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_START, retryBundle);
    }

    public OldDataPull(final ValidatedDataPullListener dataPullListener, @Nullable RetryBundle retryBundle) {
        this(dataPullListener, MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_START, retryBundle);
    }

    /**
     * Start packet layout: bytes 0–3 data size (big-endian), 4–5 page size, 6–9 checksum, 10–11
     * data version. The message needs at least 10 bytes; copyOfRange pads shorter tails with
     * zeros. The checksum is stored and the listener sees the version even if the packet is
     * rejected below.
     */
    private void handleStartPacket(byte[] message) {
        // READ DATA SIZE
        byte[] dataSize = Arrays.copyOfRange(message, 0, 4);
        byte[] newPageSizeBytes = Arrays.copyOfRange(message, 4, 6);
        checksum = Arrays.copyOfRange(message, 6, 10);

        final byte[] dataVersion = Arrays.copyOfRange(message, 10, 12);
        dataPullListener.onStartPacketReceived(dataVersion);

        int newMaxPageSize;
        int newFinalPageCount;
        int newCurrentPageCount;
        byte[] newData;

        int dataSizeAsInt;

        if (dataSize.length == 2) {
            dataSizeAsInt = ((dataSize[0] << 8) & 0xff00) | (dataSize[1] & 0xff);

        } else if (dataSize.length == 4) {
            // Assembles an unsigned big-endian value, for example 00 00 01 2C gives 300. A first
            // byte of 0x80 or above gives a negative int, which is rejected next.
            dataSizeAsInt = ((dataSize[0] << 24) & 0xff000000) | ((dataSize[1] << 16)
                    & 0x00ff0000) | ((dataSize[2] << 8) & 0x0000ff00) | (dataSize[3] & 0x000000ff);

        } else {
            throw new IllegalStateException("Not implemented (1)");
        }

        // READ PAGE SIZE
        if (newPageSizeBytes.length == 2) {
            int packetSizeAsInt = ((newPageSizeBytes[0] << 8) & 0xff00) | (newPageSizeBytes[1] & 0xff);
            // Rejects a negative size, and a nonzero size with a zero page size, which would
            // divide by zero below. Returning here fires no START_PACKET_RECEIVED, so the FSM does
            // not advance.
            if (dataSizeAsInt < 0 || (dataSizeAsInt != 0 && packetSizeAsInt == 0)) {
                Log.e(TAG, "Invalid start packet, data size: " + dataSizeAsInt + ", page size: " + packetSizeAsInt);
                return;
            }
            pageSize = packetSizeAsInt;
            newMaxPageSize = packetSizeAsInt;
        } else {
            throw new IllegalStateException("Not implemented (2)");
        }

        // CALCULATE NUMBER OF PAGES
        if (dataSizeAsInt == 0) {
            // An empty transfer leaves data and currentPageId unchanged (null and 0 on a fresh
            // pull) but still fires START_PACKET_RECEIVED below.
            fsmContext.setNoData();
        } else {
            // Rounds up: 300 bytes with 128-byte pages gives 2.34, so 3 pages and finalPageId 2.
            newFinalPageCount = (int) Math.ceil((float) (dataSizeAsInt) / newMaxPageSize);
            finalPageId = newFinalPageCount - 1;

            // CREATE & FILL DATA

            /*
             * If this is a retry of a former transmission with the same page size and checksum, continue with the
             * data and pages already received
             */
            if (retryBundle != null && retryBundle.isCompatible(newMaxPageSize, checksum)) {
                newData = retryBundle.data;
                newCurrentPageCount = retryBundle.pageReceived;
                // pageReceived is the last accepted index, so a bundle that already holds the
                // final page completes without any further pages.
                if (newCurrentPageCount >= finalPageId) {
                    fsmContext.setDataComplete();
                }
            } else {
                newData = new byte[(dataSizeAsInt)];
                // -1 makes the first ack ask for page 0.
                newCurrentPageCount = -1;
            }

            // Reassign global variables
            data = newData;
            currentPageId = newCurrentPageCount;

            // Static setter on MessageInfo, so the page size applies to every paginated message,
            // not just this pull.
            MessageInfo.setPaginatedMessagesPacketSize(pageSize);
        }
        fireFsmEvent(DataPullStateMachine.FsmEvent.START_PACKET_RECEIVED);
    }

    /**
     * Page layout: two-byte big-endian page id, then the payload. Pages that arrive before a sized
     * start packet, or that are too short to hold an id, are dropped.
     */
    private void handleNewPage(byte[] message) {
        if (data == null || message == null || message.length < 2) {
            return;
        }
        int messagePageId = ((message[0] << 8) & 0xff00) | (message[1] & 0xff);

        // Duplicates and pages already stored are ignored without any event.
        if (messagePageId <= currentPageId) {
            return;
        }
        if (messagePageId > currentPageId + 1) {
            // A gap is reported to the FSM, but the page is not stored, because only the next page
            // in order is accepted.
            registerEvent(DataPullStateMachine.FsmEvent.FUTURE_PAGE_RECEIVED);
        } else {
            // Computed in long so that a large id times the page size cannot overflow. Example:
            // page 2 with 128-byte pages starts at 256; with a 300-byte buffer, only 44 bytes are
            // copied.
            long pageStart = (long) messagePageId * pageSize;
            if (pageStart >= data.length) {
                return;
            }
            int copyBegin = (int) pageStart;
            int lengthToCopy = Math.min(pageSize, data.length - copyBegin);
            // A payload shorter than its expected slice is discarded without advancing
            // currentPageId.
            if (message.length - 2 < lengthToCopy) {
                return;
            }

            // Updated before the event is queued, so the ack sent for WANTED_PAGE_RECEIVED asks
            // for the following page.
            currentPageId = messagePageId;
            System.arraycopy(message, 2, data, copyBegin, lengthToCopy); // message[0:1] is the packet id

            if (currentPageId >= finalPageId) {
                fsmContext.setDataComplete();
            }

            // Queued rather than fired, so it is handled after any events already waiting.
            registerEvent(DataPullStateMachine.FsmEvent.WANTED_PAGE_RECEIVED);

            // A single page (final page id 0) is the whole transfer.
            dataPullListener.onProgress(finalPageId == 0 ? 1.0 : Math.min((double) currentPageId / finalPageId, 1.0));
        }
    }

    private void error(DataPullError errorType) {
        // The bundle holds the live buffer, not a copy, together with the current page index, so a
        // later pull can resume after this page.
        error(errorType, new RetryBundle(data, pageSize, currentPageId, checksum));
    }

    private void error(DataPullError errorType, @Nullable RetryBundle retryBundle) {
        // The busy flag comes from the context, so the listener can tell a busy device from other
        // failures.
        dataPullListener.onError(errorType, retryBundle, fsmContext.isDeviceBusy());
    }

    public void cancelTransfer() {
        // Only queues an event, so it can be called from any thread. The FSM decides whether a
        // cancel is accepted in its current state.
        registerEvent(DataPullStateMachine.FsmEvent.TRANSFER_CANCELED);
    }

    public void handleBLEDeviceStateChange(BLEDeviceStateListener.StateChangeType stateChangeType, BLEDevice.DeviceStateBundle deviceStateBundle) {
        // Only a BLE device state change into REGISTERING counts as a lost link.
        if (stateChangeType == BLEDeviceStateListener.StateChangeType.BLE_DEVICE_STATE
                && deviceStateBundle.bleDeviceState == DeviceState.REGISTERING) {
            registerEvent(Status.DEVICE_LINK_DOWN);
        }
    }

    public void handleNewMessage(byte messageId, byte[] message) {
        // The start packet id can be configured per pull. The data and status ids are fixed.
        if (messageId == this.startPacketMessageInfo.getMessageId()) {
            registerEvent(Status.DEVICE_START_PACKET, message);


        } else if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_DATA.getMessageId()) {
            registerEvent(Status.DEVICE_PAGE, message);


        } else if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_STATUS.getMessageId()) {
            // Status codes: 1 = KO, 2 = DONE, 3 = VALIDATING
            if (message == null || message.length < 1) {
                // Empty status messages are dropped, and codes other than the three checked below
                // are ignored.
                return;
            }
            if (message[0] == Properties.DATA_PULL_STATUS_DONE) {
                registerEvent(DataPullStateMachine.FsmEvent.STATUS_DONE_RECEIVED);
            } else if (message[0] == Properties.DATA_PULL_STATUS_KO) {
                registerEvent(DataPullStateMachine.FsmEvent.STATUS_KO_RECEIVED);
            } else if (message[0] == Properties.DATA_PULL_STATUS_VALIDATING) {
                registerEvent(DataPullStateMachine.FsmEvent.STATUS_VALIDATING_RECEIVED);
            }
        }
    }


    private void killFsm() {
        // Terminates the FSM first, then stops the context timers so that none fire after the
        // thread exits.
        fsm.terminate(fsmContext);
        fsmContext.killTimers();
    }

    @Override
    public void run() {
        // Final states are turned into queued statuses, so results are reported in run()'s loop
        // rather than inside the FSM callback.
        fsm.addTerminateListener(new StateMachine.TerminateListener() {
            @Override
            public void terminated(StateMachine.TerminateEvent terminateInfo) {
                if (terminateInfo.getStateMachine().getCurrentState() == DataPullStateMachine.FsmState.DONE) {
                    registerEvent(Status.FSM_DONE);
                } else if (terminateInfo.getStateMachine().getCurrentState() == DataPullStateMachine.FsmState.ERROR) {
                    registerEvent(Status.FSM_ERROR);
                } else {
                    Log.e(TAG, "FSM terminated but not in a final state " + terminateInfo.getStateMachine().getCurrentState());
                }
            }
        });
        fsm.addTransitionCompleteListener(new StateMachine.TransitionCompleteListener() {
            @Override
            public void transitionComplete(StateMachine.TransitionCompleteEvent transitionInfo) {
                // Entering user validation is queued so that the checksum check and onDataPulled
                // run outside the FSM transition.
                if (transitionInfo.getTargetState() == DataPullStateMachine.FsmState.WAITING_FOR_USER_VALIDATION) {
                    registerEvent(Status.FSM_VALIDATION);
                }
            }
        });

        if (validationEnabled) {
            fsmContext.setValidationEnabled();
        }

        // Started only after both listeners and the validation flag are set, so early transitions
        // are seen.
        fsm.start(fsmContext);

        while (true) {
            Event event;
            try {
                // Blocks until an event arrives. An interrupt stops the FSM and reports
                // INTERRUPTED.
                event = eventQueue.take();
            } catch (InterruptedException e) {
                killFsm();
                error(DataPullError.INTERRUPTED);
                return;
            }
            if (event.status == null) { // Null Status means fsm event
                fireFsmEvent(event.fsmEvent);
            } else {
                switch (event.status) {
                    case DEVICE_START_PACKET:
                        handleStartPacket(event.payload);
                        break;
                    case DEVICE_LINK_DOWN:
                        // A lost link ends the thread at once, without waiting for the FSM.
                        killFsm();
                        error(DataPullError.CONNECTION_LOST);
                        return;
                    case DEVICE_PAGE:
                        handleNewPage(event.payload);
                        break;
                    case FSM_DONE:
                        // A validated listener already got the data in onDataPulled, so here it
                        // only learns whether the device acknowledged the end.
                        if (validationEnabled) {
                            dataPullListener.onCompleted(fsmContext.isDoneAcknowledged());
                        } else {
                            dataPullListener.onCompleted(data, fsmContext.isDoneAcknowledged());
                        }
                        return; // We're done
                    case FSM_ERROR:
                        // Priority: a checksum failure comes first, then a user cancel, then
                        // either a protocol error or a timeout.
                        if (dataCorrupted) {
                            // No retry bundle, so corrupted data cannot be reused by a later pull.
                            error(DataPullError.DATA_CORRUPTED, null);
                        } else if (fsmContext.isTransferCanceled()) {
                            dataPullListener.onCanceled();
                        } else {
                            error(fsmContext.isProtocolError() ? DataPullError.UNEXPECTED_ERROR : DataPullError.TIMEOUT);
                        }
                        return; // We're out
                    case FSM_VALIDATION:
                        // data is null after a zero-size start packet. The check is skipped and
                        // the listener receives null.
                        if (data != null) {
                            byte[] dataChecksum = computeDataChecksum();
                            if (!Arrays.equals(dataChecksum, checksum)) {
                                Log.e(TAG, "Data received was corrupted. Received checksum: " + ByteUtils.toHex(checksum) + ", computed: " + ByteUtils.toHex(dataChecksum));
                                dataCorrupted = true;
                                // Fired directly, not queued. If the FSM then ends in ERROR, the
                                // FSM_ERROR branch reports DATA_CORRUPTED. continue skips
                                // onDataPulled.
                                fireFsmEvent(DataPullStateMachine.FsmEvent.TRANSFER_CANCELED);
                                continue;
                            }
                        }
                        // The DataPullValidation instance is bound to this pull, and its confirm
                        // and cancel feed back into the same queue.
                        dataPullListener.onDataPulled(data, new DataPullValidation());
                        break;
                    default:
                        throw new IllegalStateException("dis should not happen");
                }
            }
        }
    }

    private byte[] computeDataChecksum() {
        CRC32 crc32 = new CRC32();
        // CRC32 over the whole buffer. The 32-bit value is cast to int and turned into bytes to
        // compare with the four checksum bytes.
        crc32.update(data, 0, data.length);
        return ByteUtils.intToBytes((int) crc32.getValue());
    }

    private void fireFsmEvent(DataPullStateMachine.FsmEvent fsmEvent) {
        // Events arriving after termination are logged and dropped, not thrown.
        if (fsm.isTerminated() || fsm.isError()) {
            Log.e(TAG, "Trying to run event on DEAD fsm " + fsmEvent + ", current state is " + fsm.getCurrentState() + ", with context " + fsmContext);
            return;
        }
        // Events the current state does not accept are dropped silently. Late or duplicate pages
        // and statuses end here.
        if (!fsm.canAccept(fsmEvent)) {
            return;
        }
        try {
            fsm.fire(fsmEvent, fsmContext);
        } catch (IllegalStateException e) {
            // A failing transition is logged, and the loop keeps running.
            Log.e(TAG, "Exception when trying to fire FSM event", e);
        }
    }

    /**
     * Handed to the listener in onDataPulled. Both actions only queue an event on this pull.
     */
    public class DataPullValidation {
        public void cancel() {
            cancelTransfer();
        }

        public void confirm() {
            registerEvent(DataPullStateMachine.FsmEvent.TRANSFER_CONFIRMED);
        }
    }

    private void registerEvent(Status status) {
        // offer does not block. The default LinkedBlockingQueue capacity is Integer.MAX_VALUE, so
        // it fails only once that many events are waiting.
        if (!eventQueue.offer(new Event(status))) {
            Log.e(TAG, "registerEvent: could not insert into queue " + status);
        }
    }

    private void registerEvent(Status status, byte[] data) {
        if (!eventQueue.offer(new Event(status, data))) {
            Log.e(TAG, "registerEvent: could not insert into queue " + status);
        }
    }

    private void registerEvent(DataPullStateMachine.FsmEvent fsmEvent) {
        if (!eventQueue.offer(new Event(fsmEvent))) {
            Log.e(TAG, "registerEvent: could not insert into queue " + fsmEvent);
        }
    }
}
