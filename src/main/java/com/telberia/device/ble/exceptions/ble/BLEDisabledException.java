/*
 * Scanner error raised when the Bluetooth adapter is switched off.
 */
package com.telberia.device.ble.exceptions.ble;

import androidx.annotation.Keep;

@Keep
public class BLEDisabledException extends BluetoothException {

    @Override
    public String toString() {
        return "BLE is disabled";
    }
}
