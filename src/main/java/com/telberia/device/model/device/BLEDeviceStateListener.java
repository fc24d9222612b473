/*
 * Receives BLE device state updates, each tagged with whether the battery, the device state or the
 * connection state changed.
 */
package com.telberia.device.model.device;

import com.telberia.device.devicemanagement.BLEDevice;

public interface BLEDeviceStateListener {
    enum StateChangeType {
        BATTERY, BLE_DEVICE_STATE, CONNECTION_STATE
    }

    void onBLEDeviceStateChange(StateChangeType changeType, BLEDevice.DeviceStateBundle bundle);
}
