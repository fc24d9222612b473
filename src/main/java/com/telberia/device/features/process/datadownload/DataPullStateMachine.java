/*
 * Runs one data pull as a squirrel state machine whose transition actions share the (from, to,
 * event, context) signature and delegate to FsmContext. The context sends the protocol messages
 * through its abstract methods, records progress flags and owns the timer threads. Each timer is a
 * thread: dead timers sleep once and fire DEAD_TIMEOUT, repeat timers fire REPEAT_TIMEOUT every
 * period, and a timer is cancelled by interrupting it. Timer events reach the machine through
 * fireEvent, which drops them once the machine is terminated or in error, or when the current
 * state cannot accept them. The nested condition classes read the context's flags to choose
 * between transferring, validating and finishing without validation.
 */
package com.telberia.device.features.process.datadownload;

import android.util.Log;

import androidx.annotation.Keep;

import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.Scheduling;

import org.squirrelframework.foundation.fsm.impl.AbstractStateMachine;

@Keep
class DataPullStateMachine extends AbstractStateMachine<DataPullStateMachine, DataPullStateMachine.FsmState, DataPullStateMachine.FsmEvent, DataPullStateMachine.FsmContext> {
	private static final String TAG = "DataPullStateMachine";
	private static final boolean DEBUG = false;

	@Keep
	enum FsmState {
		ERROR,
		DONE,

		TRIGGER_START_PACKET,
		REQUEST_PAGE_TRANSFER,
		TRANSFER_VALIDATING,
		WAITING_FOR_USER_VALIDATION,
		TRANSFER_KO,
		TRANSFER_DONE
	}

	@Keep
	enum FsmEvent {
		REPEAT_TIMEOUT,
		DEAD_TIMEOUT,
		TRANSFER_CANCELED,
		TRANSFER_CONFIRMED,

		START_PACKET_RECEIVED,
		WANTED_PAGE_RECEIVED,
		FUTURE_PAGE_RECEIVED,
		STATUS_KO_RECEIVED,
		STATUS_VALIDATING_RECEIVED,
		STATUS_DONE_RECEIVED,
		;
	}

	protected void triggerStartPacket(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.triggerStartPacket();
	}

	/**
	 * Arms the trigger dead and repeat timers before sending the first start-packet request.
	 */
	protected void triggerStartPacketStartTriggerTimers(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.startTriggerTimers(this);
		triggerStartPacket(from, to, event, context);
	}

	protected void sendAck(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.sendAck();
	}

	/**
	 * Kills every running timer, then sets a fresh step deadline and restarts the transfer timers,
	 * so each acknowledgment restarts the timeout window and carries the new deadline.
	 */
	protected void sendAckResetTransferTimers(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		killTimers(from, to, event, context);
		startTransferTimers(context);
		sendAck(from, to, event, context);
	}

	/**
	 * Unlike the reset variant this kills nothing, so no transfer timers should be running:
	 * startTransferTimers overwrites their fields, and threads left running there could no longer
	 * be interrupted by killTimers.
	 */
	protected void sendAckStartTransferTimers(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		startTransferTimers(context);
		sendAck(from, to, event, context);
	}

	protected void sendDone(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.sendDone();
	}

	/**
	 * Timers and deadline are set before the message, so DONE carries the new step deadline;
	 * sendKoStartTransferTimers does the same for KO.
	 */
	protected void sendDoneStartTransferTimers(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		startTransferTimers(context);
		sendDone(from, to, event, context);
	}

	protected void sendValidating(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.sendValidating();
	}

	protected void startValidationTimer(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.startValidationTimer(this);
	}

	/**
	 * Stops only the transfer repeat timer; the transfer dead timer keeps running.
	 */
	private void killRepeatTimer(FsmContext context) {
			context.killTransferRepeatTimer();
	}

	protected void killTimers(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.killTimers();
	}

	protected void sendKo(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.sendKo();
	}

	protected void sendKoStartTransferTimers(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		startTransferTimers(context);
		sendKo(from, to, event, context);
	}

	/**
	 * The send actions pass currentDeadline, so setting the step deadline here, before any send,
	 * decides which deadline the device is told.
	 */
	private void startTransferTimers(FsmContext context) {
		context.setDeadline(false);
		context.startTransferTimers(this);
	}

	protected void flagProtocolErrorKillTimers(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.setProtocolError();
		killTimers(from, to, event, context);
	}

	protected void flagTransferCanceled(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.setTransferCanceled();
	}

	/**
	 * Timers are killed before the flag is set, so no timeout event follows the cancellation from
	 * a still-running timer.
	 */
	protected void flagTransferCanceledKillTimers(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		killTimers(from, to, event, context);
		flagTransferCanceled(from, to, event, context);
	}

	/**
	 * The VALIDATING message carries the validation deadline, yet startTransferTimers still arms
	 * its dead timer with the step timeout; startValidationTimer later sleeps until this
	 * validation deadline.
	 */
	protected void handleValidation(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.setDeadline(true);
		context.startTransferTimers(this);
		context.setValidationStarted();
		sendValidating(from, to, event, context);
	}

	/**
	 * Only the repeat timer stops, so a missing follow-up can still end in DEAD_TIMEOUT.
	 */
	protected void flagDoneAcknowledgedKillRepeatTimer(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.setDoneAcknowledged();
		killRepeatTimer(context);
	}

	protected void flagKoAcknowledgedKillTransferRepeatTimer(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.setKoAcknowledged();
		killRepeatTimer(context);
	}

	protected void flagDeviceBusy(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		context.setDeviceBusy();
	}

	/**
	 * Example: validation started and DONE not yet acknowledged sets deviceBusy; before validation
	 * starts, or after the acknowledgment, the flag is left unchanged.
	 */
	protected void doneCheckAndFlagDeviceBusy(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		if (context.isValidationStarted() && !context.isDoneAcknowledged()) {
			context.setDeviceBusy();
		}
	}

	/**
	 * Same check as doneCheckAndFlagDeviceBusy, using the KO acknowledgment.
	 */
	protected void koCheckAndFlagDeviceBusy(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		if (context.isValidationStarted() && !context.isKoAcknowledged()) {
			context.setDeviceBusy();
		}
	}

	/**
	 * Per-pull state shared by the actions and the timer threads; subclasses supply the
	 * start-packet trigger and the four send methods.
	 */
	protected static abstract class FsmContext {

		/**
		 * Each timer field holds a running thread or null, where null means not started or already
		 * killed.
		 */
		private Thread triggerDeadTimer;
		private Thread triggerRepeatInterval;
		private Thread transferDeadTimer;
		private Thread transferRepeatInterval;
		private Thread validationDeadTimer;
		/**
		 * Absolute time on the Scheduling clock, set by setDeadline and passed with every ack,
		 * done, KO and validating message.
		 */
		private int currentDeadline;
		private boolean noData = false;
		private boolean dataComplete = false;
		private boolean validationEnabled = false;
		private boolean validationStarted = false;
		private boolean deviceBusy = false;
		private boolean koAcknowledged = false;
		private boolean doneAcknowledged = false;
		private boolean transferCanceled = false;
		private boolean protocolError = false;

		public FsmContext() {
		}

		/**
		 * Unlike repeat timeouts, an unaccepted DEAD_TIMEOUT is logged as an error, since the pull
		 * could then stay stuck.
		 */
		private void deadTimeout(DataPullStateMachine fsm) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (fsm.canAccept(FsmEvent.DEAD_TIMEOUT)) {
						fireEvent(fsm, FsmEvent.DEAD_TIMEOUT);
					} else {
						Log.e(TAG, "DEAD_TIMEOUT not accepted, this is a major problem (data pull process could stay stuck). current state is " + fsm.getCurrentState() + ", with context " + FsmContext.this);
					}
				}
			}).start();
		}

		/**
		 * Each check returns quietly, so events that race with a transition or arrive after the
		 * end are dropped.
		 */
		private void fireEvent(DataPullStateMachine fsm, FsmEvent event) {
			if (fsm.isTerminated() || fsm.isError()) {
				Log.e(TAG, "Trying to run event on DEAD FSM "+ event +", current state is " + fsm.getCurrentState() + ", with context " + this);
				return;
			}
			if (!fsm.canAccept(event)) {
				return;
			}
			try {
				fsm.fire(event, this);
			} catch (IllegalStateException e) {
				Log.e(TAG, "Exception when trying to fire FSM event", e);
			}
		}

		private void repeatTimeout(DataPullStateMachine fsm) {
			// The event runs on its own thread, so an action that kills timers interrupts only the
			// sleeping timer thread, not the thread running the transition.
			new Thread(new Runnable() {
				@Override
				public void run() {
					fireEvent(fsm, FsmEvent.REPEAT_TIMEOUT);
				}
			}).start();
		}

		/**
		 * Synchronized like the start methods, so a kill cannot interleave with a start replacing
		 * the fields.
		 */
		public synchronized void killTimers() {
			if (null != triggerDeadTimer) {
				triggerDeadTimer.interrupt();
				triggerDeadTimer = null;
			}
			if (null != triggerRepeatInterval) {
				triggerRepeatInterval.interrupt();
				triggerRepeatInterval = null;
			}
			if (null != transferDeadTimer) {
				transferDeadTimer.interrupt();
				transferDeadTimer = null;
			}
			killTransferRepeatTimer();
			if (null != validationDeadTimer) {
				validationDeadTimer.interrupt();
				validationDeadTimer = null;
			}
		}

		public synchronized void killTransferRepeatTimer() {
			if (null != transferRepeatInterval) {
				transferRepeatInterval.interrupt();
				transferRepeatInterval = null;
			}
		}

		public void sendAck() {
			sendAck(currentDeadline);
		}

		public void sendDone() {
			sendDone(currentDeadline);
		}

		public void sendKo() {
			sendKo(currentDeadline);
		}

		public void sendValidating() {
			sendValidating(currentDeadline);
		}

		/**
		 * Example: with the clock at 1000 and a step timeout of 5000, the deadline becomes 6000;
		 * true uses the validation timeout instead.
		 */
		public void setDeadline(boolean validation) {
			currentDeadline = Scheduling.getCurrentTimeMillis() + (validation ? Properties.DATA_PULL_VALIDATION_PROCESS_TIMEOUT : Properties.DATA_PULL_STEP_PROCESS_TIMEOUT);
		}

		/**
		 * Example: with a repeat period of 1000 and a step timeout of 5000, roughly four
		 * REPEAT_TIMEOUT events fire before DEAD_TIMEOUT, unless the timers are killed first.
		 */
		public synchronized void startTransferTimers(DataPullStateMachine fsm) {
			transferDeadTimer = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(Properties.DATA_PULL_STEP_PROCESS_TIMEOUT);
					} catch (InterruptedException e) {
						// An interrupt ends the timer without firing; the interrupt flag is
						// restored before returning.
						Log.e(TAG, "" + e.getMessage());
						Thread.currentThread().interrupt();
						return;
					}
					deadTimeout(fsm);
				}
			});
			transferRepeatInterval = new Thread(new Runnable() {
				@Override
				public void run() {
					// Loops until killTransferRepeatTimer or killTimers interrupts the sleep; each
					// timeout is fired on its own thread.
					while (true) {
						try {
							Thread.sleep(Properties.DATA_PULL_STEP_REPEAT_TIMEOUT);
						} catch (InterruptedException e) {
							Log.e(TAG, "" + e.getMessage());
							Thread.currentThread().interrupt();
							return;
						}
						repeatTimeout(fsm);
					}
				}
			});
			transferDeadTimer.start();
			transferRepeatInterval.start();
		}

		public synchronized void startTriggerTimers(DataPullStateMachine fsm) {
			triggerDeadTimer = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(Properties.DATA_PULL_START_PROCESS_TIMEOUT);
					} catch (InterruptedException e) {
						Log.e(TAG, "" + e.getMessage());
						Thread.currentThread().interrupt();
						return;
					}
					deadTimeout(fsm);
				}
			});
			triggerRepeatInterval = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							Thread.sleep(Properties.DATA_PULL_START_REPEAT_TIMEOUT);
						} catch (InterruptedException e) {
							Log.e(TAG, "" + e.getMessage());
							Thread.currentThread().interrupt();
							return;
						}
						repeatTimeout(fsm);
					}
				}
			});
			triggerDeadTimer.start();
			triggerRepeatInterval.start();
		}

		/**
		 * Interrupts any previous validation timer so only one runs; it sleeps until
		 * currentDeadline, so setDeadline(true) must come first: with a deadline of 9000 and the
		 * clock at 4000 it sleeps 5000.
		 */
		public synchronized void startValidationTimer(DataPullStateMachine fsm) {
			if (null != validationDeadTimer) {
				validationDeadTimer.interrupt();
			}
			validationDeadTimer = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(currentDeadline - Scheduling.getCurrentTimeMillis());
					} catch (InterruptedException e) {
						Log.e(TAG, "" + e.getMessage());
						Thread.currentThread().interrupt();
						return;
					}
					deadTimeout(fsm);
				}
			});
			validationDeadTimer.start();
		}

		@Override
		public String toString() {
			// Used in error logs; the timer threads are not included.
			return "FsmContext{" +
						   "noData=" + noData +
						   ", dataComplete=" + dataComplete +
						   ", validationEnabled=" + validationEnabled +
				           ", validationStarted=" + validationStarted +
				           ", deviceBusy=" + deviceBusy +
				           ", koAcknowledged=" + koAcknowledged +
				           ", doneAcknowledged=" + doneAcknowledged +
				           ", transferCanceled=" + transferCanceled +
				           ", currentDeadline=" + currentDeadline +
				           ", protocolError=" + protocolError +
				           "}";
		}

		public boolean isDataComplete() {
			return dataComplete;
		}

		public boolean isDeviceBusy() {
			return deviceBusy;
		}

		public boolean isDoneAcknowledged() {
			return doneAcknowledged;
		}

		public boolean isKoAcknowledged() {
			return koAcknowledged;
		}

		public boolean isNoData() {
			return noData;
		}

		public boolean isProtocolError() {
			return protocolError;
		}

		public boolean isTransferCanceled() {
			return transferCanceled;
		}

		public boolean isValidationEnabled() {
			return validationEnabled;
		}

		public boolean isValidationStarted() {
			return validationStarted;
		}

		public void setDataComplete() {
			this.dataComplete = true;
		}

		public void setDeviceBusy() {
			this.deviceBusy = true;
		}

		public void setDoneAcknowledged() {
			this.doneAcknowledged = true;
		}

		public void setKoAcknowledged() {
			this.koAcknowledged = true;
		}

		public void setNoData() {
			this.noData = true;
		}

		public void setProtocolError() {
			this.protocolError = true;
		}

		public void setTransferCanceled() {
			this.transferCanceled = true;
		}

		public void setValidationEnabled() {
			this.validationEnabled = true;
		}

		public void setValidationStarted() {
			this.validationStarted = true;
		}

		abstract void triggerStartPacket();

		abstract void sendAck(int deadline);

		abstract void sendDone(int deadline);

		abstract void sendKo(int deadline);

		abstract void sendValidating(int deadline);
	}

	/**
	 * Conditions keep name and isSatisfied through code shrinking, and each returns false for a
	 * null context; StartTransfer holds when there is data that is not yet complete.
	 */
	static class StartTransfer {
		@Keep
		public String name() {
			return StartTransfer.class.getSimpleName();
		}

		@Keep
		public boolean isSatisfied(FsmContext context) {
			return context != null && !context.isNoData() && !context.isDataComplete();
		}
	}

	/**
	 * With StartTransfer, NoTransferValidation and NoTransferNoValidation, exactly one holds for a
	 * non-null context, since they split on noData or dataComplete and then on validationEnabled.
	 */
	static class NoTransferValidation {
		@Keep
		public String name() {
			return NoTransferValidation.class.getSimpleName();
		}

		@Keep
		public boolean isSatisfied(FsmContext context) {
			return context != null && (context.isNoData() || context.isDataComplete()) && context.isValidationEnabled();
		}
	}

	static class NoTransferNoValidation {
		@Keep
		public String name() {
			return NoTransferNoValidation.class.getSimpleName();
		}

		@Keep
		public boolean isSatisfied(FsmContext context) {
			return context != null && (context.isNoData() || context.isDataComplete()) && !context.isValidationEnabled();
		}
	}

	/**
	 * DataIncomplete and the two DataComplete conditions split on dataComplete and
	 * validationEnabled, so for a non-null context exactly one of the three holds.
	 */
	static class DataIncomplete {
		@Keep
		public String name() {
			return DataIncomplete.class.getSimpleName();
		}

		@Keep
		public boolean isSatisfied(FsmContext context) {
			return context != null && !context.isDataComplete();
		}
	}

	static class DataCompleteValidation {
		@Keep
		public String name() {
			return DataCompleteValidation.class.getSimpleName();
		}

		@Keep
		public boolean isSatisfied(FsmContext context) {
			return context != null && context.isDataComplete() && context.isValidationEnabled();
		}
	}

	static class DataCompleteNoValidation {
		@Keep
		public String name() {
			return DataCompleteNoValidation.class.getSimpleName();
		}

		@Keep
		public boolean isSatisfied(FsmContext context) {
			return context != null && context.isDataComplete() && !context.isValidationEnabled();
		}
	}

	protected void log(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
	}

	/**
	 * Any exception in an action kills the timers and terminates the machine. After that, fireEvent
	 * drops every further event.
	 */
	@Override
	protected void afterTransitionCausedException(FsmState from, FsmState to, FsmEvent event, FsmContext context) {
		// getLastException supplies the exception the failed action raised, logged together with
		// the context flags.
		Log.e(TAG, "Exception occurred during run of FSM." + " From " + from + " to " + to + " on " + event + " with " + context, getLastException());
		context.killTimers();
		terminate();
	}
}
