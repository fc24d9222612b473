/*
 * Power status of a device: off, standby or on.
 */
package com.telberia.device.enums;

import androidx.annotation.Keep;

@Keep
public enum DeviceStatus {
    OFF,
    STANDBY,
    ON
}
