/*
 * Common parent of the Bluetooth-related scanner errors, beside the GPS ones.
 */
package com.telberia.device.ble.exceptions.ble;

import com.telberia.device.ble.exceptions.ScannerException;

public abstract class BluetoothException extends ScannerException {
}
