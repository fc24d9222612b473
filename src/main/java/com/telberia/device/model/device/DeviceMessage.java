/*
 * Wraps a message byte array with optional offsets at which getProcessedData writes timestamps; -1
 * marks an offset as absent.
 */
package com.telberia.device.model.device;

import androidx.annotation.NonNull;

import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.device.utils.communication.Scheduling;

public class DeviceMessage {


    @NonNull
    public final byte[] data;

    private final int refTimestampPosition;

    private final int epochTimestampPosition;

    public DeviceMessage(@NonNull byte[] data) {
        this.data = data;
        this.refTimestampPosition = -1;
        this.epochTimestampPosition = -1;
    }

    public DeviceMessage(@NonNull byte[] data, int refTimestampPosition, int epochTimestampPosition) {
        this.data = data;
        this.refTimestampPosition = refTimestampPosition;
        this.epochTimestampPosition = epochTimestampPosition;
    }

    public DeviceMessage(@NonNull byte[] data, int epochTimestampPosition) {
        this.data = data;
        this.refTimestampPosition = -1;
        this.epochTimestampPosition = epochTimestampPosition;
    }

    /**
     * Writes into the array in place and returns that same array, so processing a message twice
     * stamps it again. The reference time is written only when an epoch offset is also set, and
     * each write fills 4 bytes, so an offset must leave 4 bytes of room or System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    public static byte[] getProcessedData(DeviceMessage deviceMessage) {
        if (deviceMessage.epochTimestampPosition!=-1) {
            if (deviceMessage.refTimestampPosition!=-1)
                System.arraycopy(ByteUtils.intToBytes(Scheduling.getCurrentTimeMillis()), 0, deviceMessage.data, deviceMessage.refTimestampPosition, 4);
            System.arraycopy(Scheduling.getEpochTime(), 0, deviceMessage.data, deviceMessage.epochTimestampPosition, 4);
        }
        return deviceMessage.data;
    }
}
