/*
 * Firmware update failures; UpdateError.fromFirmwareUpdateError maps CONNECTION_LOST to
 * UNEXPECTED_ERROR.
 */
package com.telberia.device.features.process.dataupload;

import androidx.annotation.Keep;

@Keep
public enum FirmwareUpdateError {
    CONNECTION_LOST,
    INTERRUPTED,
    NO_UPDATE_REQUIRED,
    TIMEOUT,
    TRANSFER_ERROR,
    UNEXPECTED_ERROR
}
