/*
 * Hears the battery level with its plug state, and whether the device's time is set.
 */
package com.telberia.device.features.process.monitoring;

public interface DeviceMonitoringListener {
    void onBatteryLevel(int batteryLevel, boolean plugged);

    void onDeviceTimeStateChanged(boolean timeSet);
}
