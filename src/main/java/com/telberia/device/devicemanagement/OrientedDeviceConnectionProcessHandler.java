/*
 * Adapts the orientation-free DeviceConnectionProcessListener callbacks to an
 * OrientedDeviceConnectionProcessListener by tagging each event with the PairOrientation fixed at
 * construction. Creating one handler per orientation lets several devices share one listener while
 * their events stay distinguishable.
 */
package com.telberia.device.devicemanagement;

import com.telberia.device.enums.PairOrientation;
import com.telberia.device.enums.PowerOffReason;
import com.telberia.device.model.device.OrientedDeviceConnectionProcessListener;
import com.telberia.device.model.listeners.DeviceConnectionProcessListener;

public class OrientedDeviceConnectionProcessHandler<D extends BLEDevice> extends DeviceConnectionProcessListener<D> {
    private OrientedDeviceConnectionProcessListener<D> listener;
    private PairOrientation pairOrientation;

    /**
     * Both values are stored as given, so a null listener fails only when the first callback
     * fires.
     */
    public OrientedDeviceConnectionProcessHandler(PairOrientation pairOrientation, OrientedDeviceConnectionProcessListener<D> orientedDeviceConnectionProcessListener) {
        this.pairOrientation = pairOrientation;
        this.listener = orientedDeviceConnectionProcessListener;
    }

    @Override
    public void onConnected(D device, boolean registered) {
        this.listener.onConnected(this.pairOrientation, device, registered);
    }

    @Override
    public void onConnecting() {
        this.listener.onConnecting(this.pairOrientation);
    }

    @Override
    public void onDeviceShutDown(PowerOffReason powerOffReason) {
        this.listener.onDeviceShutDown(this.pairOrientation, powerOffReason);
    }

    @Override
    public void onLost() {
        this.listener.onLost(this.pairOrientation);
    }

    /**
     * No orientation is added here, so the listener cannot tell which handler reported that no
     * device was found.
     */
    @Override
    public void onNoDeviceFound() {
        this.listener.onNoDeviceFound();
    }

    @Override
    public void onReconnecting() {
        this.listener.onReconnecting(this.pairOrientation);
    }

    @Override
    public void onRequiresUpdate(D device, boolean updatePossible) {
        this.listener.onRequiresUpdate(this.pairOrientation, device, updatePossible);
    }
}
