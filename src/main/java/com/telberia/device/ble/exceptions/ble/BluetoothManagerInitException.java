/*
 * Scanner error raised when the system returns no Bluetooth manager service.
 */
package com.telberia.device.ble.exceptions.ble;

import androidx.annotation.Keep;

@Keep
public class BluetoothManagerInitException extends BluetoothException {

    @Override
    public String toString() {
        return "Unable to initialize BluetoothManager";
    }

}
