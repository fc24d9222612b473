/*
 * Keeps two clocks: milliseconds since the class loaded, and epoch seconds built from a supplied
 * time. Properties.VOID_EPOCH_TIME is returned until setEpochTime runs.
 */
package com.telberia.device.utils.communication;

import com.telberia.device.properties.Properties;

public class Scheduling {

    private final static long APPLICATION_START_TIME = System.currentTimeMillis();
    private static long networkTimeOffset = 0;
    private static boolean epochTimeSet = false;

    public static int getCurrentTimeMillis() {
        long now = System.currentTimeMillis();
        // The int cast wraps negative after about 24.8 days.
        return (int) ((now - APPLICATION_START_TIME));
    }

    public static synchronized byte[] getEpochTime() {
        if (!epochTimeSet)
            return Properties.VOID_EPOCH_TIME;
        long now = System.currentTimeMillis();
        return ByteUtils.intToBytes((int) ((now - networkTimeOffset) / 1000));
    }

    public static synchronized long setEpochTime(long time) {
        epochTimeSet = true;
        // The time is in milliseconds. If local time is 10000 and time is 4000, the offset is
        // 6000, so at 12000 getEpochTime gives 6 seconds.
        networkTimeOffset = System.currentTimeMillis() - time;
        return networkTimeOffset;
    }
}
