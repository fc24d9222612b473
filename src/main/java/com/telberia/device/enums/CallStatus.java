/*
 * Immediate answer to a device call: started, no device, error, or already busy.
 */
package com.telberia.device.enums;

import androidx.annotation.Keep;

@Keep
public enum CallStatus {
    INITIATED,
    NO_DEVICE_CONNECTED,
    ERROR,
    PROCESS_ALREADY_RUNNING
}
