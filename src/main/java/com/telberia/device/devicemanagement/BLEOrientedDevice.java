/*
 * Adds a mutable left/right pair orientation to a BLE device, seeded from its device id.
 */
package com.telberia.device.devicemanagement;

import com.telberia.device.enums.PairOrientation;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.device.DeviceType;

public abstract class BLEOrientedDevice extends BLEDevice {

    private PairOrientation orientation;

    BLEOrientedDevice(DeviceId deviceId, String name, String mac, BLEDevicesManager<? extends BLEDevice> bleDevicesManager, DeviceType deviceType) {
        super(deviceId, name, mac, bleDevicesManager, deviceType);
        // The first byte of the id's additional data sets the initial orientation, so that array
        // must be non-empty; setConfig later overrides it through setOrientation.
        orientation = PairOrientation.from(deviceId.getAdditional()[0]);
    }

    public PairOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(PairOrientation orientation) {
        this.orientation = orientation;
    }
}
