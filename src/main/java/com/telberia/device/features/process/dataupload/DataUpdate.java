/*
 * Uploads a byte payload to a device page by page on its own thread, driven by acknowledgements
 * from the device. run() holds stateLock and waits on stateChange. handleNewMessage and
 * handleBLEDeviceStateChange, called from other threads, take the same lock, update state and
 * ackPayload, and signal. A TRANSFERRING ack names the next page to send, while KO, VALIDATING and
 * DONE acks are answered with a status message. The loop ends on link loss, a malformed ack,
 * interruption, or a wait that passes its deadline. All outgoing messages and results go through
 * the listener.
 */
package com.telberia.device.features.process.dataupload;

import android.util.Log;

import androidx.annotation.NonNull;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.enums.DeviceState;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.BLEDeviceStateListener;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.device.utils.communication.Scheduling;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class DataUpdate extends Thread {

	private static final String TAG = DataUpdate.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Upper bound in milliseconds on each wait for the next ack, used in every state except
	 * VALIDATING.
	 */
	private final int STEP_TIMEOUT;

	@NonNull
	private final byte[] payload;
	private final int pageSize;
	private final MessageInfo updateDataMessageInfo;
	private final MessageInfo updateAckMessageInfo;
	private final MessageInfo updateStatusMessageInfo;
	@NonNull private final DataUpdateProcessListener dataUpdateProcessListener;

	private DataUpdate.State state = DataUpdate.State.NOT_STARTED;
	private final Lock stateLock = new ReentrantLock();
	private final Condition stateChange = stateLock.newCondition();
	private byte[] ackPayload;
	/**
	 * Rounded up from a float division, e.g. 1000 bytes with pageSize 256 gives 3.90625, so 4.0
	 * pages.
	 */
	private final double numberOfPages;
	/**
	 * -1 means no page has been requested yet, so the first request for page 0 still reports
	 * progress.
	 */
	private int currentPageId = -1;

	DataUpdate(MessageInfo updateDataMessageInfo, MessageInfo updateAckMessageInfo, MessageInfo updateStatusMessageInfo, @NonNull byte[] payload, int pageSize, @NonNull DataUpdateProcessListener dataUpdateProcessListener, int stepTimeoutMs) {
		this.payload = payload;
		this.pageSize = pageSize;
		this.updateDataMessageInfo = updateDataMessageInfo;
		this.updateAckMessageInfo = updateAckMessageInfo;
		this.updateStatusMessageInfo = updateStatusMessageInfo;
		this.dataUpdateProcessListener = dataUpdateProcessListener;
		this.STEP_TIMEOUT = stepTimeoutMs;

		this.numberOfPages = Math.ceil((float) payload.length / pageSize);
	}

	/**
	 * Only BLE state changes matter here. Dropping back to REGISTERING before DONE wakes run()
	 * with LINK_BROKEN.
	 */
	void handleBLEDeviceStateChange(BLEDeviceStateListener.StateChangeType stateChangeType, BLEDevice.DeviceStateBundle deviceState) {
		if (stateChangeType != BLEDeviceStateListener.StateChangeType.BLE_DEVICE_STATE) {
			return;
		}

		stateLock.lock();
		if (deviceState.bleDeviceState == DeviceState.REGISTERING && this.state != DataUpdate.State.DONE) {
			this.state = DataUpdate.State.LINK_BROKEN;
			this.stateChange.signal();
		}
		stateLock.unlock();
	}

	void handleNewMessage(byte messageId, byte[] payload) {
		if (messageId != updateAckMessageInfo.getMessageId()) {
			return;
		}
		stateLock.lock();
		// payload[0] is the ack status. Each status is accepted only in certain states; for
		// example, a late UPDATE_OK after validating has started is dropped. Unknown codes are
		// ignored.
		switch (payload[0]) {
			case Ack.UPDATE_OK:
				if (this.state == DataUpdate.State.TRANSFERRING) {
					this.ackPayload = payload;
					this.stateChange.signal();
				}
				break;
			case Ack.UPDATE_KO:
				// A repeated KO is accepted again, so run() resends the KO status and takes a
				// fresh deadline.
				if (this.state == DataUpdate.State.TRANSFERRING || this.state == DataUpdate.State.VALIDATING || this.state == DataUpdate.State.KO) {
					this.state = DataUpdate.State.KO;
					this.ackPayload = payload;
					this.stateChange.signal();
				}
				break;
			case Ack.UPDATE_VALIDATING:
				if (this.state == DataUpdate.State.TRANSFERRING || this.state == DataUpdate.State.VALIDATING) {
					this.state = DataUpdate.State.VALIDATING;
					this.ackPayload = payload;
					this.stateChange.signal();
				}
				break;
			case Ack.UPDATE_DONE:
				if (this.state == DataUpdate.State.TRANSFERRING || this.state == DataUpdate.State.VALIDATING || this.state == DataUpdate.State.DONE) {
					this.state = DataUpdate.State.DONE;
					this.ackPayload = payload;
					this.stateChange.signal();
				}
				break;
		}
		stateLock.unlock();
	}

	@Override
	public void run() {
		// The lock is held for the whole run. await() releases it while waiting, which is the only
		// time the handlers can get in and change state.
		this.stateLock.lock();

		startDataTransfer(dataUpdateProcessListener.buildStartPacket());
		int deadline = Scheduling.getCurrentTimeMillis() + STEP_TIMEOUT;
		this.state = DataUpdate.State.TRANSFERRING;
		boolean transferCompleteSent = false;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				boolean stateChanged = false;
				try {
					// Returns false once the deadline passes with no signal, and returns at once
					// if the deadline is already past.
					stateChanged = this.stateChange.await(deadline - Scheduling.getCurrentTimeMillis(), TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					error(DataUpdate.Errors.ERROR_CODE_INTERRUPTED);
					Thread.currentThread().interrupt();
					return;
				}

				// A timeout ends the process and is judged by the last state. DONE with no further
				// acks counts as success, KO as failure, and anything else as a timeout.
				if (!stateChanged) {
					switch (this.state) {
						case DONE:
							completed();
							break;
						case KO:
							error(DataUpdate.Errors.ERROR_CODE_KO);
							break;
						default:
							error(DataUpdate.Errors.ERROR_CODE_TIMEOUT);
							break;
					}
					return;
				}

				if (this.state == DataUpdate.State.LINK_BROKEN) {
					error(DataUpdate.Errors.ERROR_CODE_LINK_BROKEN);
					return;
				}

				Ack ack;
				try {
					switch (this.state) {
						case TRANSFERRING:
							ack = new Ack(this.ackPayload, STEP_TIMEOUT);
							handleAck(ack);
							break;
						case KO:
							ack = new Ack(this.ackPayload, STEP_TIMEOUT);
							putStatusKo();
							break;
						case VALIDATING:
							// Validation can take longer than a transfer step, so its deadline may
							// reach MAX_TIMEOUT.
							ack = new Ack(this.ackPayload, Ack.MAX_TIMEOUT);
							putStatusValidating();
							break;
						case DONE:
							ack = new Ack(this.ackPayload, STEP_TIMEOUT);
							putStatusDone();
							// DONE acks may repeat, but the listener hears about the end of the
							// transfer only once.
							if (!transferCompleteSent) {
								dataUpdateProcessListener.onTransferComplete();
								transferCompleteSent = true;
							}
							break;
						default:
							throw new IllegalStateException("dis should not happen");
					}
				} catch (DataUpdate.BadAckException e) {
					error(DataUpdate.Errors.ERROR_CODE_BAD_ACK);
					return;
				}
				// The next wait is bounded by the deadline carried in the ack just handled.
				deadline = ack.deadline;
			}
			// Reached only when the interrupt flag is seen at the loop check rather than inside
			// await().
			error(DataUpdate.Errors.ERROR_CODE_INTERRUPTED);

		} finally {
			stateLock.unlock();
		}
	}

	private void completed() {
		dataUpdateProcessListener.onCompleted();
	}

	private void error(DataUpdate.Errors errors) {
		Log.e(TAG, "data transfer error " + errors);
		dataUpdateProcessListener.onError();
	}

	private void handleAck(@NonNull DataUpdate.Ack ack) throws DataUpdate.BadAckException {
		// Progress is reported only when the device moves forward, e.g. a request for page 2 of 4
		// reports 0.5. A repeated request for the same page is resent without a report.
		if (ack.requestedPage > currentPageId) {
			dataUpdateProcessListener.onProgress(ack.requestedPage/ numberOfPages);
		}
		currentPageId = ack.requestedPage;
		// currentPageId is updated before this check. With 4 pages, a request for page 4 is
		// rejected.
		if (ack.requestedPage > numberOfPages - 1) {
			throw new DataUpdate.BadAckException();
		}
		// The last page may be short. For 1000 bytes and pageSize 256, page 3 copies bytes 768 to
		// 1000, which is 232 bytes.
		byte[] data = Arrays.copyOfRange(payload, ack.requestedPage * pageSize, Math.min(ack.requestedPage * pageSize + pageSize, payload.length));
		ByteUtils.ByteBuilder outBuilder = new ByteUtils.ByteBuilder(pageSize + 3);
		outBuilder.putByte(updateDataMessageInfo.getMessageId()).putInt(currentPageId, Properties.DATA_UPDATE_TRANSFER_PAGE_ID_LENGTH).putBytes(data);
		dataUpdateProcessListener.putMessage(new DeviceMessage(outBuilder.toByteArray()));
	}

	private void startDataTransfer(byte[] startPacket) {
		dataUpdateProcessListener.putMessage(new DeviceMessage(startPacket));
		currentPageId = -1;
	}

	private void putStatusKo() {
		putUpdateStatus(Ack.UPDATE_KO);
	}

	private void putStatusValidating() {
		putUpdateStatus(Ack.UPDATE_VALIDATING);
	}

	private void putStatusDone() {
		putUpdateStatus(Ack.UPDATE_DONE);
	}

	private void putUpdateStatus(byte updateStatus) {
		// Bytes after the status byte stay zero. The message info must give a size of at least 2.
		byte[] bytes = new byte[updateStatusMessageInfo.getTotalSize()];
		bytes[0] = updateStatusMessageInfo.getMessageId();
		bytes[1] = updateStatus;
		dataUpdateProcessListener.putMessage(new DeviceMessage(bytes));
	}

	private static class Ack {
		public final static byte UPDATE_OK = 0;
		public final static byte UPDATE_KO = 1;
		public final static byte UPDATE_DONE = 2;
		public final static byte UPDATE_VALIDATING = 3;

		// step timeout used while the device is validating the data
		private final static int MAX_TIMEOUT = 120000;

		private final int requestedPage;
		private final int deadline;

		/**
		 * Layout: byte 0 is the status, bytes 1 to 2 the requested page, bytes 3 to 6 an absolute
		 * end time in milliseconds.
		 */
		private Ack(byte[] payload, final int timeout) throws DataUpdate.BadAckException {
			if (payload == null || payload.length < 7) {
				throw new DataUpdate.BadAckException();
			}
			this.requestedPage = ByteUtils.bytesToShort(Arrays.copyOfRange(payload, 1, 3));
			long maxBlindSpotEndTime = ByteUtils.fourBytesToLong(Arrays.copyOfRange(payload, 3, 7));
			// The deadline is the earlier of now plus timeout and the end time. For example, with
			// now 10000 and timeout 5000, an end of 20000 gives 15000, while an end of 12000 gives
			// 12000.
			this.deadline = maxBlindSpotEndTime - Scheduling.getCurrentTimeMillis() > timeout ? Scheduling.getCurrentTimeMillis() + timeout : (int) maxBlindSpotEndTime;
		}
	}

	private static class BadAckException extends Exception {

	}

	private enum Errors {
		ERROR_CODE_INTERRUPTED,
		ERROR_CODE_KO,
		ERROR_CODE_TIMEOUT,
		ERROR_CODE_LINK_BROKEN,
		ERROR_CODE_BAD_ACK
	}

	/**
	 * The state stays NOT_STARTED until run() sets TRANSFERRING, so acks that arrive earlier are
	 * ignored.
	 */
	private enum State {
		NOT_STARTED,
		TRANSFERRING,
		LINK_BROKEN,
		KO,
		VALIDATING,
		DONE,

	}
}
