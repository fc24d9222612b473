/*
 * Told when Bluetooth Low Energy becomes available or unavailable.
 */
package com.telberia.device.ble.availability;

public interface BLEAvailabilityListener {
    void onAvailable();

    void onUnavailable();
}
