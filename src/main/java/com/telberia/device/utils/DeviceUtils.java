/*
 * Unpacks a status byte: the low seven bits hold the battery level and the top bit holds the
 * plugged flag.
 */
package com.telberia.device.utils;

public class DeviceUtils {

    public static byte extractBatteryLevel(byte val) {
        return (byte) (val & 127);
    }

    public static boolean extractPluggedState(byte val) {
        return (val >> 7) != 0;
    }
}
