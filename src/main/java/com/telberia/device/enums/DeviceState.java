/*
 * Stages of a device connection, from not connected through connecting and registration to
 * disconnection, plus bootloader, hard reset and error states.
 */
package com.telberia.device.enums;

import androidx.annotation.Keep;

@Keep
public enum DeviceState {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED,
    READY,
    REGISTERING,
    REGISTERED,
    REGISTERED_REQUIRES_UPDATE,
    IN_BOOTLOADER,
    HARD_RESET_AWAITING_RECONNECTION,
    DISCONNECTING,
    DISCONNECTED,
    DISCONNECTED_BROKEN,
    ERROR
}
