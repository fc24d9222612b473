package com.telberia.device.ble.exceptions;

/**
 * Base of the failures that keep the scanner from starting. Unchecked, so that a caller may catch
 * the location failures around calls that declare only the Bluetooth ones.
 */
public abstract class ScannerException extends RuntimeException {
}
