package com.telberia.device.model.listeners;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.enums.PowerOffReason;

/**
 * Hears how the connection of one device goes.
 */
public abstract class DeviceConnectionProcessListener<D extends BLEDevice> {
    /**
     * @param device     the device, registered.
     * @param registered false on its first registration.
     */
    public abstract void onConnected(D device, boolean registered);

    public abstract void onConnecting();

    public abstract void onDeviceShutDown(PowerOffReason powerOffReason);

    public abstract void onLost();

    public abstract void onNoDeviceFound();

    public abstract void onReconnecting();

    public abstract void onRequiresUpdate(D device, boolean updatePossible);
}
