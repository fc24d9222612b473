/*
 * Turns Android call, SMS and unlock broadcasts into counters and notifications for a connected
 * device. The three receivers only enqueue an event under the lock and signal the condition. run()
 * registers them, then drains the queue in arrival order on its own thread, so the call flag and
 * both counters are only touched there. Ringing sets the incoming-call flag, going off hook clears
 * it, and an idle state with the flag still set counts as a missed call. Unlocking the phone
 * resets both counters, and interrupting the thread running run() ends the loop and unregisters
 * the receivers.
 */
package com.telberia.device.features.process.callandsms;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.features.process.ProcessFeature;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CallAndSmsMonitor extends ProcessFeature {
	private static final String TAG = "CallAndSmsMonitor";

	private static final boolean DEBUG = false;

	/**
	 * Guards the events queue; newEvent is signalled once per enqueued event and awaited by run()
	 * whenever the queue is empty.
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition newEvent = lock.newCondition();

	private final BroadcastReceiver smsBroadcastReceiver;
	private final BroadcastReceiver phoneStateBroadcastReceiver;

	/**
	 * True from ringing until the call is answered or ends; it decides whether the next idle state
	 * counts as a missed call.
	 */
	private boolean incomingCall = false;
	/**
	 * Both counters count since the last unlock, when phoneUnlocked sets them back to zero.
	 */
	private int receivedSmsCount = 0;
	private int missedCallCount = 0;

	private final BroadcastReceiver userPresentBroadcastReceiver;
	private Context context;

	private enum EventType {
		INCOMING_CALL,
		INCOMING_CALL_ANSWERED,
		MISSED_CALL,
		SMS_RECEIVED,
		PHONE_UNLOCKED
	}

	private final Queue<EventType> events = new ArrayDeque<>();

	public CallAndSmsMonitor(BLEDevice bleDevice, Context context) {
		super(bleDevice);
		smsBroadcastReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
					newEvent(EventType.SMS_RECEIVED);
				}
			}
		};
		phoneStateBroadcastReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				// EXTRA_STATE may be absent; with the constant on the left of equals, a null state
				// matches no branch and queues nothing.
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
					newEvent(EventType.INCOMING_CALL);
				} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
					newEvent(EventType.INCOMING_CALL_ANSWERED);
				} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
					newEvent(EventType.MISSED_CALL);
				}
			}
		};
		userPresentBroadcastReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
					newEvent(EventType.PHONE_UNLOCKED);
				}
			}
		};
		// Checked once, at construction: if either permission is not granted the constructor
		// throws, and the message lists both permissions, not only the missing one.
		String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS};
		for (int i = 0; i < permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				throw new IllegalStateException("Missing permission to run this feature: " + Arrays.toString(permissions));
			}
		}
		this.context = context;
	}

	private void incomingCall() {
		incomingCall = true;

		notifyCallUpdate();
	}

	private void incomingCallAnswered() {
		incomingCall = false;

		notifyCallUpdate();
	}

	private void missedCall() {
		incomingCall = false;
		missedCallCount++;

		notifyCallUpdate();
	}

	/**
	 * Called from receiver callbacks. Events queue up in order, and the loop in run() takes them
	 * one at a time.
	 */
	private void newEvent(EventType event) {
		// Blocks while run() is handling an event, because run() holds the lock at all times
		// except while awaiting.
		lock.lock();
		events.add(event);
		newEvent.signal();
		lock.unlock();
	}

	private void phoneUnlocked() {
		// Both counters return to zero and both notifications are resent, so the device sees the
		// cleared counts.
		missedCallCount = 0;
		receivedSmsCount = 0;

		notifyCallUpdate();
		notifySmsUpdate(false);
	}

	private void smsReceived() {
		receivedSmsCount++;

		// Every SMS is counted, but a notification, with interruption set to true, is sent only
		// while the keyguard restricts input.
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			notifySmsUpdate(true);
		}
	}

	@Override public void run() {
		// init
		notifyCallUpdate();
		notifySmsUpdate(false);
		// Receivers are registered after the initial notifications; events arriving before the
		// lock is taken below simply wait in the queue.
		context.registerReceiver(smsBroadcastReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		context.registerReceiver(userPresentBroadcastReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		context.registerReceiver(phoneStateBroadcastReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

		// loop until interrupted
		lock.lock();
		try {
			for (; ; ) {
				while (events.isEmpty()) {
					// await releases the lock while waiting so receivers can enqueue; the while
					// loop rechecks the queue after each wakeup, including spurious ones.
					newEvent.await();
				}
				// Example: RINGING then IDLE gives INCOMING_CALL then MISSED_CALL and
				// missedCallCount 1; RINGING, OFFHOOK, IDLE clears the flag on answer, so the idle
				// is ignored; a call that starts off hook never sets it.
				switch (events.remove()) {
					case INCOMING_CALL:
						incomingCall();
						break;
					case INCOMING_CALL_ANSWERED:
						incomingCallAnswered();
						break;
					case MISSED_CALL:
						// Every call ends idle; only one that was still ringing was missed.
						if (incomingCall) {
							missedCall();
						}
						break;
					case SMS_RECEIVED:
						smsReceived();
						break;
					case PHONE_UNLOCKED:
						phoneUnlocked();
						break;
					default:
						// All five event types have a case, so this is reached only if a constant
						// is added without one.
						throw new IllegalStateException("dis should not happen");
				}
			}
		}
		catch (InterruptedException e) {
			// interruption ends the monitoring
		}
		// The loop has no other exit, so this runs only after an interrupt, and the receivers stay
		// registered until here.
		lock.unlock();

		// cleanup
		context.unregisterReceiver(smsBroadcastReceiver);
		context.unregisterReceiver(userPresentBroadcastReceiver);
		context.unregisterReceiver(phoneStateBroadcastReceiver);
	}

	private void notifyCallUpdate() {
	}

	private void notifySmsUpdate(boolean interruption) {
	}
}
