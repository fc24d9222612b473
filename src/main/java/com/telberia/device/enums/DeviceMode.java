/*
 * Maps numeric device-mode codes to enum constants. A static table, built once from all constants,
 * lets valueOf(int) find a constant by its code.
 */
package com.telberia.device.enums;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;

@Keep
public enum DeviceMode {

    /**
     * UNKNOWN uses code 255 rather than a value next to the other codes, which run from 0 to 5.
     */
    UNKNOWN(255),
    STANDARD(0),
    ECO(1),
    MERCH(2),
    ALWAYS_ON(3),
    WALKING(4),
    DISCREET(5);

    private static Map<Integer, DeviceMode> map = new HashMap<>();
    private final int deviceMode;

    static {
        for (DeviceMode deviceMode : DeviceMode.values()) {
            map.put(deviceMode.deviceMode, deviceMode);
        }
    }

    DeviceMode(int deviceMode) {
        this.deviceMode = deviceMode;
    }

    public int getDeviceMode() {
        return this.deviceMode;
    }

    /**
     * Returns null for a code with no constant, for example 7. It does not fall back to UNKNOWN.
     */
    public static DeviceMode valueOf(int deviceMode) {
        return map.get(deviceMode);
    }
}
