package com.telberia.device.utils.firmware;

/**
 * Thrown when no firmware bundles can be found for a device's hardware version.
 */
public class UnsupportedDeviceException extends Exception {
    public UnsupportedDeviceException() {
    }

    public UnsupportedDeviceException(String message) {
        super(message);
    }
}
