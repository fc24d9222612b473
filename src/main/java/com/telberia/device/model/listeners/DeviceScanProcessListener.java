/*
 * Gets each device the scan finds, then the scan's end, flagged as manual or not.
 */
package com.telberia.device.model.listeners;

public interface DeviceScanProcessListener<D> {
    void onDeviceFound(D device);

    void onScanEnd(boolean manual);
}
