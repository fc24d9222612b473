/*
 * Callbacks for BLE link events: readiness, hard reset, disconnects, and incoming characteristic
 * data.
 */
package com.telberia.device.ble.communication;

public interface BLEComListener {
    void onBLEReady();

    void onHardReset();

    void onExpectedlyDisconnected();

    void onUnexpectedlyDisconnected();

    void onCharacteristicChanged(byte[] data, int time);
}
