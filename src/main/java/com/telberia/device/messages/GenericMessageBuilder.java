/*
 * Builds the smartphone-to-device messages of the program update exchange as DeviceMessage byte
 * arrays, each starting with the message id taken from MessageInfo. Fixed-size messages take their
 * array length from MessageInfo.getTotalSize, while page data is sized from the packet size passed
 * in.
 */
package com.telberia.device.messages;

import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.utils.communication.ByteUtils;

abstract class GenericMessageBuilder {
    private static final String TAG = GenericMessageBuilder.class.getSimpleName();

    public static DeviceMessage buildProgramUpdateComplete() {
        MessageInfo msgInfos = MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_COMPLETE;
        // COMPLETE declares a zero payload, so the array is a single byte holding only the id.
        byte[] data = new byte[msgInfos.getTotalSize()];

        data[0] = msgInfos.getMessageId();

        return new DeviceMessage(data);
    }

    public static DeviceMessage buildProgramUpdatePageData(int packetSize, int pageNumber, byte[] data) {
        MessageInfo msgInfos = MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_PAGE_DATA;
        // Three extra bytes hold the id and the two-byte page number; with packetSize 20 the
        // buffer is 23 bytes, sized for a data array of exactly packetSize bytes.
        byte[] pageDataMsg = new ByteUtils.ByteBuilder((packetSize) + 3)
                .putByte(msgInfos.getMessageId())
                .putInt(pageNumber, 2)
                .putBytes(data)
                .toByteArray();

        return new DeviceMessage(pageDataMsg);
    }

    public static DeviceMessage buildProgramUpdateRequired() {
        MessageInfo msgInfos = MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_REQUIRED;
        byte[] data = new byte[msgInfos.getTotalSize()];

        data[0] = msgInfos.getMessageId();
        // The four bytes after the id are fixed values that fill the 4-byte payload declared for
        // PROGRAM_UPDATE_REQUIRED.
        data[1] = (byte) 222;
        data[2] = (byte) 173;
        data[3] = (byte) 202;
        data[4] = (byte) 254;

        return new DeviceMessage(data);
    }

    /**
     * Total size is 15: the id byte plus size (4), pageSize (2), crc (4) and address (4), which
     * matches the 14-byte payload declared in MessageInfo.
     */
    public static DeviceMessage buildProgramUpdateStart(int size, int pageSize, int crc, int address) {
        MessageInfo msgInfos = MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_START;
        byte[] data = new ByteUtils.ByteBuilder(msgInfos.getTotalSize())
                .putInt(msgInfos.getMessageId(), 1)
                .putInt(size, 4)
                .putInt(pageSize, 2)
                .putInt(crc, 4)
                .putInt(address, 4)
                .toByteArray();
        return new DeviceMessage(data);
    }
}
