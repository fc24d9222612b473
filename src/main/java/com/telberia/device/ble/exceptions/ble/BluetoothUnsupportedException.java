/*
 * Scanner error raised when the Bluetooth manager yields no adapter.
 */
package com.telberia.device.ble.exceptions.ble;

import androidx.annotation.Keep;

@Keep
public class BluetoothUnsupportedException extends BluetoothException {

    @Override
    public String toString() {
        return "Bluetooth is not supported on this device";
    }

}
