/*
 * Sends one message to a device and waits for its acknowledgement by running an AckableThread, to
 * which it forwards incoming messages and device state changes. The thread calls back into
 * onAckReceived to judge each reply and into putMessage to send. Once the thread ends, run reports
 * done, update required, unreachable or killed to the ActionListener, and unregisters both
 * listeners.
 */
package com.telberia.device.features.process.ackable;

import androidx.annotation.NonNull;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.features.process.ProcessFeature;
import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.features.process.listener.ActionListener;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.BLEDeviceStateListener;
import com.telberia.device.model.device.DeviceMessage;

public class AckableFeature extends ProcessFeature {
	private static final String TAG = AckableFeature.class.getSimpleName();
	private static final boolean DEBUG = false;

	private final AckableThread ackableThread;

	private byte messageId;
	private ActionListener delegate;
	private String name = "n/a";

	/**
	 * Written on the ack thread and read in run only after join, which makes the write visible.
	 */
	private boolean ackReceived = false;

	public AckableFeature(@NonNull BLEDevice device, DeviceMessage messageToAck,
						  MessageInfo ackToReceive) {
		this(device, messageToAck, ackToReceive, true);
	}

	public AckableFeature(@NonNull BLEDevice device, DeviceMessage messageToAck, MessageInfo ackToReceive,
				   boolean breakOnUpdateRequired) {
		super(device);

		// The anonymous subclass routes the ack check and the sending back to this feature, so
		// subclasses can override onAckReceived.
		ackableThread = new AckableThread(device, messageToAck, ackToReceive, breakOnUpdateRequired) {
			@Override
			public boolean onAckReceived(byte[] data) {
				return AckableFeature.this.onAckReceived(data);
			}

			@Override
			public void putMessage(DeviceMessage messageToSend) {
				AckableFeature.this.putMessage(messageToSend);
			}
		};

		// The first data byte identifies the request; a reply matches when its own first byte is
		// equal to it.
		this.messageId = messageToAck.data[0];

		registerForNewMessages();
		registerForBLEDeviceStateChange();
	}

	/**
	 * For example, a message whose data starts with 0x12 is acknowledged by a reply starting with
	 * 0x12. Any other first byte is rejected, and the thread keeps waiting within its retry
	 * budget.
	 */
	protected boolean onAckReceived(byte[] data) {
		ackReceived = messageId == data[0];

		return ackReceived;
	}

	public AckableFeature(@NonNull BLEDevice device, DeviceMessage messageToAck, MessageInfo ackToReceive, ActionListener listener) {
		this(device, messageToAck, ackToReceive, listener, true);
	}

	public AckableFeature(@NonNull BLEDevice device, DeviceMessage messageToAck, MessageInfo ackToReceive, ActionListener listener, boolean breakOnUpdateRequired) {
		super(device);

		ackableThread = new AckableThread(device, messageToAck, ackToReceive, breakOnUpdateRequired) {
			@Override
			public boolean onAckReceived(byte[] data) {
				return AckableFeature.this.onAckReceived(data);
			}

			@Override
			public void putMessage(DeviceMessage messageToSend) {
				AckableFeature.this.putMessage(messageToSend);
			}
		};

		this.messageId = messageToAck.data[0];
		this.delegate = listener;

		registerForNewMessages();
		registerForBLEDeviceStateChange();
	}

	/**
	 * Same setup, but with a caller-chosen per-attempt timeout in milliseconds instead of the 1000
	 * ms default.
	 */
	private AckableFeature(@NonNull BLEDevice device, DeviceMessage messageToAck, MessageInfo ackToReceive,
						   boolean breakOnUpdateRequired, int defaultTimeOut) {
		super(device);

		ackableThread = new AckableThread(device, messageToAck, ackToReceive, breakOnUpdateRequired, defaultTimeOut) {
			@Override
			public boolean onAckReceived(byte[] data) {
				return AckableFeature.this.onAckReceived(data);
			}

			@Override
			public void putMessage(DeviceMessage messageToSend) {
				AckableFeature.this.putMessage(messageToSend);
			}
		};

		registerForNewMessages();
		registerForBLEDeviceStateChange();
	}

	public String getName() {
		return name;
	}

	public int getUniqueId() {
		return uniqueId;
	}

	/**
	 * Constructors without a listener leave it null. It must be set before run finishes, because
	 * every outcome except a kill without connection reset calls it.
	 */
	public void setActionListener(ActionListener listener) {
		this.delegate = listener;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	protected void handleBLEDeviceStateChange(BLEDeviceStateListener.StateChangeType cType, BLEDevice.DeviceStateBundle deviceStateBundle) {
		ackableThread.handleBLEDeviceStateChange(cType, deviceStateBundle);
	}

	@Override
	protected void handleNewMessage(BLEDevice sender, byte messageId, byte[] data) {
		ackableThread.handleNewMessage(messageId, data);
	}

	@Override
	public void run() {
		ackableThread.start();

		try {
			// Blocks until the ack thread gets its ack or gives up; interrupting this feature's
			// thread interrupts the ack thread and reports a kill instead of a result.
			ackableThread.join();
		} catch (InterruptedException e) {
			ackableThread.interrupt();

			onKilled(isDeviceUnbinding());
			return;
		}

		// Update required takes precedence over an ack; requiresUpdate() is true only when
		// breaking on update was requested.
		if (ackableThread.requiresUpdate()) {
			onRequiresUpdate();
		} else if (ackReceived) {
			onDone();
		} else {
			onError(DeviceError.UNREACHABLE);
		}
	}

	protected void onDone() {
		deregisterForBLEDeviceStateChange();
		deregisterForNewMessages();
		delegate.onDone();
	}

	protected void onError(DeviceError error) {
		deregisterForBLEDeviceStateChange();
		deregisterForNewMessages();
		delegate.onDeviceError(error);
	}

	protected void onKilled(boolean resetConnectionState) {
		// CONNECTION_LOST is reported only when run passes true from isDeviceUnbinding();
		// otherwise the kill is silent apart from unregistering.
		if (resetConnectionState) {
			delegate.onDeviceError(DeviceError.CONNECTION_LOST);
		}

		deregisterForBLEDeviceStateChange();
		deregisterForNewMessages();
	}

	protected void onRequiresUpdate() {
		deregisterForBLEDeviceStateChange();
		deregisterForNewMessages();
		delegate.onDeviceError(DeviceError.DEVICE_REQUIRES_UPDATE);
	}
}
