/*
 * Maps power-off reason bytes 0 to 5 to enum constants and converts those constants to the
 * external PowerOffReason.
 */
package com.telberia.device.messages;

import android.util.Log;

import com.telberia.device.enums.PowerOffReason;

public enum InternalPowerOfReason {
    BATTERY_LOW(0),
    BUTTON_ACTION(1),
    CRITICAL_HEAT(2),
    LOCK(3),
    UPDATING(4),
    SMARTPHONE(5);

    private static final String TAG = PowerOffReason.class.getSimpleName();
    private static final boolean DEBUG = false;

    public byte value;

    InternalPowerOfReason(int value) {
        this.value = (byte) value;
    }

    /**
     * LOCK and UPDATING have no external counterpart, so they reach the default branch and return
     * PowerOffReason.UNKNOWN; the debug log there never runs while DEBUG is false.
     */
    public PowerOffReason toExternalPowerOff() {
        switch (this) {
            case CRITICAL_HEAT:
                return PowerOffReason.CRITICAL_HEAT;
            case BUTTON_ACTION:
                return PowerOffReason.BUTTON_ACTION;
            case SMARTPHONE:
                return PowerOffReason.SMARTPHONE;
            case BATTERY_LOW:
                return PowerOffReason.BATTERY_LOW;
            default:
                if (DEBUG) Log.d(TAG, "enum InternalPowerOfReason cannot be casted to external PowerOffReason. Receveived " + this);
                return PowerOffReason.UNKNOWN;
        }
    }

    /**
     * Any byte outside 0 to 5, including negative values, yields null, so callers must handle a
     * null result before calling toExternalPowerOff on it.
     */
    public static InternalPowerOfReason fromByte(byte value) {
        switch(value) {
            case 0:
                return BATTERY_LOW;
            case 1:
                return BUTTON_ACTION;
            case 2:
                return CRITICAL_HEAT;
            case 3:
                return LOCK;
            case 4:
                return UPDATING;
            case 5:
                return SMARTPHONE;
            default:
                return null;
        }
    }
}
