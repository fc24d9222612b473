/*
 * Scanner error raised when the device lacks the Bluetooth LE feature.
 */
package com.telberia.device.ble.exceptions.ble;

import androidx.annotation.Keep;

@Keep
public class BLEUnsupportedException extends BluetoothException {

    @Override
    public String toString() {
        return "BLE is not supported on this device";
    }

}
