/*
 * Mirrors the one-device connection listener for a pair, passing the side with each per-device
 * event. onNoDeviceFound and onError concern the whole process and carry no side.
 */
package com.telberia.device.model.device;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.enums.PowerOffReason;

/**
 * Hears how the connection of each device of a pair goes, by side.
 */
public interface OrientedDeviceConnectionProcessListener<D extends BLEDevice> {
    void onConnected(PairOrientation pairOrientation, D device, boolean registered);

    void onConnecting(PairOrientation pairOrientation);

    /**
     * The reason tells why the device on that side shut down.
     */
    void onDeviceShutDown(PairOrientation pairOrientation, PowerOffReason powerOffReason);

    void onLost(PairOrientation pairOrientation);

    void onNoDeviceFound();

    void onReconnecting(PairOrientation pairOrientation);

    /**
     * The device is handed over even when updatePossible is false.
     */
    void onRequiresUpdate(PairOrientation pairOrientation, D device, boolean updatePossible);

    void onError(String error);
}
