/*
 * Lists reasons a device can power off. The constants carry no code, so only their name and
 * ordinal identify them.
 */
package com.telberia.device.enums;

import androidx.annotation.Keep;

@Keep
public enum PowerOffReason {

    UNKNOWN,
    BATTERY_LOW,
    BUTTON_ACTION,
    CRITICAL_HEAT,
    SMARTPHONE;

    private static final String TAG = PowerOffReason.class.getSimpleName();
    private static final boolean DEBUG = false;

}
