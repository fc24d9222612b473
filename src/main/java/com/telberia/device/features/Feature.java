package com.telberia.device.features;

import androidx.annotation.NonNull;

import com.telberia.device.ble.communication.MessageListener;
import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.model.device.BLEDeviceStateListener;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.model.device.PriorityMode;

import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Submitted once to the device's FeatureStore pool. It gets messages and state changes only while
 * registered and not yet completed.
 */
public abstract class Feature implements Runnable, MessageListener, BLEDeviceStateListener {

    private static final String TAG = Feature.class.getSimpleName();
    private static final boolean DEBUG = false;


    /* An ID generated at construction for non-atomic Features (0 for atomic ones) which can be
       used externally to identify the Feature */
    protected int uniqueId = 0;
    protected BLEDevice bleDevice;

    private Future<?> future;
    private FeatureStore featureStore;
    private boolean deviceUnbinding = false;
    private AtomicBoolean featureExecuted =  new AtomicBoolean(false);
    private boolean isRegisteredForNewMessages = false;
    private boolean isRegisteredForBLEDeviceStateChange = false;

    /**
     * isAtomic() is called from this constructor, before subclass fields are set, so overrides
     * must not depend on them.
     */
    protected Feature(@NonNull BLEDevice device) {
        this.bleDevice = device;
        this.featureStore = bleDevice.getFeatureStore();

        // Every atomic feature keeps uniqueId 0. Non-atomic ids are random hashes and can collide.
        if (!isAtomic()) {
            uniqueId = UUID.randomUUID().hashCode();
        }
    }

    public int execute() {

        // Only the first call submits the feature; later calls just return the same id.
        if(!featureExecuted.getAndSet(true)) {
            featureStore.execute(this);
        }

        // Return the uniqueId so it can be retrieved to cancel or look for the
        // Feature
        return uniqueId;
    }

    /**
     * Informs the calling class if the Feature has run and completed (return) or not
     * @return true if Feature has completed running or if there was no Future set, false if the
     * Feature is still running
     */
    public final boolean isCompleted() {
        // Until setFuture runs, the feature counts as completed, so it gets no events.
        return (future == null || future.isCancelled() || future.isDone());
    }

    /**
     *
     * @param forUnbinding Whether the feature is being killed because the device is unbinding.
     * @return success
     */
    public boolean kill(boolean forUnbinding) {
        // Returns false if the feature was never submitted or has finished. deviceUnbinding is
        // recorded only when a cancel is actually issued.
        if(future == null || future.isDone()) {
            return false;
        }
        this.deviceUnbinding = forUnbinding;
        // true interrupts the pool thread if run() is in progress.
        future.cancel(true);
        return true;
    }

    protected abstract boolean isAtomic();

    /**
     * Notifies of newly received {@link DeviceMessage}s.
     * {@link DeviceMessage} is forwarded only if the {@link Feature} has backed it's
     * registration via {@link Feature#registerForNewMessages()}
     *
     * @param device device the message was sent from
     * @param messageID unique ID of the message
     * @param messageBytes extra message arguments
     */
    protected void handleNewMessage(BLEDevice device, byte messageID, byte[] messageBytes) {}

    /**
     * Notifies of device state changes, forwarded only after
     * {@link Feature#registerForBLEDeviceStateChange()}.
     */
    protected void handleBLEDeviceStateChange(StateChangeType stateChangeType, BLEDevice.DeviceStateBundle state) {}

    public final void putMessage(DeviceMessage message) {
        putMessage(PriorityMode.NORMAL, message);
    }

    protected final void putMessage(PriorityMode mode, DeviceMessage message) {
        putMessage(bleDevice, mode, message);
    }
    private void putMessage(BLEDevice device, PriorityMode mode, DeviceMessage message) {
        device.putMessage(mode, message);
    }

    protected final void registerForNewMessages() {
        // Atomic features cannot receive replies or state changes.
        if(isAtomic()) {
            throw new IllegalStateException("Feature is atomic");
        }
        this.isRegisteredForNewMessages = true;
    }

    protected final void registerForBLEDeviceStateChange() {
        if(isAtomic()) {
            throw new IllegalStateException("Feature is atomic");
        }
        this.isRegisteredForBLEDeviceStateChange = true;
    }

    protected final void deregisterForNewMessages() {
        this.isRegisteredForNewMessages = false;
    }

    protected final void deregisterForBLEDeviceStateChange() {
        this.isRegisteredForBLEDeviceStateChange = false;
    }

    protected boolean isDeviceUnbinding() {
        return deviceUnbinding;
    }

    public final void setFuture(@NonNull Future<?> future) {
        this.future = future;
    }

    public final void onNewMessage(BLEDevice device, byte messageID, byte[] messageBytes) {
        // Events that arrive after completion or cancellation are dropped even if registered.
        if(isCompleted()) {
            return;
        }
        if(isRegisteredForNewMessages) {
            handleNewMessage(device,messageID,messageBytes);
        }
    }

    @Override
    public final void onBLEDeviceStateChange(StateChangeType stateChangeType, BLEDevice.DeviceStateBundle state) {
        if(isCompleted()) {
            return;
        }
        if(isRegisteredForBLEDeviceStateChange) {
            handleBLEDeviceStateChange(stateChangeType,state);
        }
    }
}
