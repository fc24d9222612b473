/*
 * Action failures: unreachable device, lost connection, or an update is required.
 */
package com.telberia.device.features.process.errors;

import androidx.annotation.Keep;

@Keep
public enum DeviceError {
    UNREACHABLE,
    CONNECTION_LOST,
    DEVICE_REQUIRES_UPDATE
}
