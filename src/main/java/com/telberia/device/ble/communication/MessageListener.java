/*
 * Receives one device message as an id byte plus its frame bytes.
 */
package com.telberia.device.ble.communication;

import com.telberia.device.devicemanagement.BLEDevice;

public interface MessageListener {

    void onNewMessage(BLEDevice device, byte messageId, byte[] frameData);

}
