/*
 * Common parent of the location-related scanner errors, beside the Bluetooth ones.
 */
package com.telberia.device.ble.exceptions.tracking;

import com.telberia.device.ble.exceptions.ScannerException;

public abstract class GPSException extends ScannerException {

}
