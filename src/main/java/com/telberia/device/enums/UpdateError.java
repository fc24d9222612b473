/*
 * Update failures as the app sees them, mapped from the update process's own FirmwareUpdateError
 * values.
 */
package com.telberia.device.enums;

import androidx.annotation.Keep;

import com.telberia.device.features.process.dataupload.FirmwareUpdateError;

@Keep
public enum UpdateError {
    INTERRUPTED,
    NO_UPDATE_REQUIRED,
    TIMEOUT,
    TRANSFER_ERROR,
    UNEXPECTED_ERROR;

    /**
     * @return the update error the app sees for an error of the update process.
     */
    public static UpdateError fromFirmwareUpdateError(FirmwareUpdateError error) {
        switch (error) {
            case INTERRUPTED:
                return INTERRUPTED;
            case NO_UPDATE_REQUIRED:
                return NO_UPDATE_REQUIRED;
            case TIMEOUT:
                return TIMEOUT;
            case TRANSFER_ERROR:
                return TRANSFER_ERROR;
            // CONNECTION_LOST and UNEXPECTED_ERROR have no value of their own here, so both become
            // UNEXPECTED_ERROR. A null argument throws NullPointerException at the switch.
            default:
                return UNEXPECTED_ERROR;
        }
    }
}
