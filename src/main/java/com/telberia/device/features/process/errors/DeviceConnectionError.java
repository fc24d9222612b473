/*
 * Connection failures: the link was lost or the device was not found.
 */
package com.telberia.device.features.process.errors;

import androidx.annotation.Keep;

@Keep
public enum DeviceConnectionError {
    CONNECTION_LOST,
    DEVICE_NOT_FOUND
}
