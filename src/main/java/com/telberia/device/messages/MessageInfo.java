/*
 * Table of the protocol's messages: each constant ties a one-byte message id to the device type
 * that understands it and to the payload length that follows the id. Device-specific ids start at
 * 0x30 and are reused across device types, so lookups resolve an incoming id together with a
 * device type, while generic ids, all below 0x30, are accepted for any device. Four paginated
 * constants have no fixed length and keep a zero payload until setPaginatedMessagesPacketSize
 * writes a packet size into these shared enum instances. Static helpers classify a raw message by
 * its first byte only.
 */
package com.telberia.device.messages;

import android.util.Log;

import androidx.annotation.Nullable;

import com.telberia.device.model.device.DeviceType;

public enum MessageInfo {
    // --------------------- DEVICE_TYPE GENERIC_DEVICE ---------------------//
    SMARTPHONE_TO_DEVICE_UNLOCK(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x00, 18),
    DEVICE_TO_SMARTPHONE_REGISTER(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x01, 11),
    SMARTPHONE_TO_DEVICE_REGISTER_ACK(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x02, 0),
    DEVICE_TO_SMARTPHONE_SYNC_REQ(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x03, 16),
    SMARTPHONE_TO_DEVICE_SYNC_INFO(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x04, 16),
    /**
     * Ids are not listed in numeric order; fromMessageId compares id values, so moving constants
     * around does not change which entry an id resolves to as long as no id repeats within one
     * device type.
     */
    SMARTPHONE_TO_DEVICE_SET_EPOCH(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x0E, 4),
    SMARTPHONE_TO_DEVICE_SET_NAME(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x05, 11),
    DEVICE_TO_SMARTPHONE_BATTERY_LEVEL(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x06, 1),
    DEVICE_TO_SMARTPHONE_UPLOAD_START(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x07, 4),
    SMARTPHONE_TO_DEVICE_UPLOAD_REQ(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x08, 0),
    /**
     * Built with the two-argument constructor, so it is paginated: its size comes from
     * setPaginatedMessagesPacketSize instead of a fixed payload.
     */
    DEVICE_TO_SMARTPHONE_UPLOAD_BLOCK(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x09),
    DEVICE_TO_SMARTPHONE_UPLOAD_PAGE_DONE(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x0A, 2),
    SMARTPHONE_TO_DEVICE_UPLOAD_PAGE_ACK(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x1D, 1),
    DEVICE_TO_SMARTPHONE_UPLOAD_STATUS(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x1E, 1),
    DEVICE_TO_SMARTPHONE_UPLOAD_DATA(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x1F, 7),
    SMARTPHONE_TO_DEVICE_GO_TO_BOOTLOADER(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x0B, 5),
    DEVICE_TO_SMARTPHONE_PROGRAM_DOWNLOAD_REQUEST(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x0C, 1),
    SMARTPHONE_TO_DEVICE_PROGRAM_DOWNLOAD_START(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x0D, 14),
    /**
     * Paginated like UPLOAD_BLOCK; it is also one of the ids listed in isCritical.
     */
    SMARTPHONE_TO_DEVICE_PROGRAM_DOWNLOAD_DATA(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x0F),
    DEVICE_TO_SMARTPHONE_PROGRAM_DOWNLOAD_ACK(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x10, 7),
    SMARTPHONE_TO_DEVICE_PROGRAM_DOWNLOAD_STATUS(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x11, 1),
    SMARTPHONE_TO_DEVICE_DOWNLOAD_START(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x12, 14),
    /**
     * Paginated, so its total size stays 1 until a packet size is set.
     */
    SMARTPHONE_TO_DEVICE_DOWNLOAD_DATA(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x13),
    DEVICE_TO_SMARTPHONE_DOWNLOAD_ACK(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x14, 7),
    SMARTPHONE_TO_DEVICE_DOWNLOAD_STATUS(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x15, 1),
    SMARTPHONE_TO_DEVICE_LOCK(DeviceType.GENERIC_DEVICE_TYPE, (byte)0x16, 4),
    DEVICE_TO_SMARTPHONE_POWER_OFF(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x17, 1),  //received right before the device is powered off
    DEVICE_TO_SMARTPHONE_GENERIC_ACK(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x18, 1), //send to acknowledge a previously sent message
    SMARTPHONE_TO_DEVICE_PING(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x19, 0),

    // -------------------DEVICE_TYPE SHOES_DEVICE ---------------------//
    SMARTPHONE_TO_DEVICE_PREVIEW(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x30, 20),
    /**
     * Id 0x31 is also used by the tracker, glove, heating glove, heating belt, studio and lightup
     * groups, so this byte alone cannot identify a message without the device type.
     */
    SMARTPHONE_TO_DEVICE_SET_ACTIVE_MODE(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x31, 1),
    SMARTPHONE_TO_DEVICE_STREAMING_DATA(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x32, 24),
    SMARTPHONE_TO_DEVICE_STOP(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x33, 1),
    SMARTPHONE_TO_DEVICE_VIBRATION(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x34, 6),
    SMARTPHONE_TO_DEVICE_START_WALK(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x35, 0),
    SMARTPHONE_TO_DEVICE_STOP_WALK(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x36, 0),
    SMARTPHONE_TO_DEVICE_GET_WALK_DATA(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x37, 0),
    SMARTPHONE_TO_DEVICE_FLUSH_WALK_DATA(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x38, 0),
    SMARTPHONE_TO_DEVICE_HAS_WALK_DATA(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x39, 0),
    DEVICE_TO_SMARTPHONE_WALK_DATA_STATUS(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x3A, 8),
    DEVICE_TO_SMARTPHONE_OH_BABE(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x3B, 0),
    SMARTPHONE_TO_DEVICE_MODE_DOWNLOAD_START(DeviceType.SHOES_DEVICE_TYPE, (byte)0x3D, 14),
    SMARTPHONE_TO_DEVICE_GET_WALK_STATS(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x40, 0),
    SMARTPHONE_TO_DEVICE_RESET_WALK_STATS(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x41, 0),
    DEVICE_TO_SMARTPHONE_WALK_STATS(DeviceType.SHOES_DEVICE_TYPE, (byte) 0x42, 8),

    // --------------------- DEVICE_TYPE TRACKER_DEVICE ---------------------//
    SMARTPHONE_TO_DEVICE_SET_UUID(DeviceType.TRACKER_DEVICE_TYPE, (byte) 0x31, 16),
    SMARTPHONE_TO_DEVICE_GET_DEVICE_INFO(DeviceType.TRACKER_DEVICE_TYPE, (byte) 0x32, 0),
    SMARTPHONE_TO_DEVICE_START_RETRIEVING_SPEED_DATA(DeviceType.TRACKER_DEVICE_TYPE, (byte) 0x33, 0),
    SMARTPHONE_TO_DEVICE_FLUSH_SPEED_DATA(DeviceType.TRACKER_DEVICE_TYPE, (byte) 0x34, 0),
    SMARTPHONE_TO_DEVICE_START_RECORDING(DeviceType.TRACKER_DEVICE_TYPE, (byte) 0x37, 16),
    SMARTPHONE_TO_DEVICE_STOP_RECORDING(DeviceType.TRACKER_DEVICE_TYPE, (byte) 0x38, 0),
    SMARTPHONE_TO_DEVICE_START_CALIB(DeviceType.TRACKER_DEVICE_TYPE, (byte) 0x39, 16),
    SMARTPHONE_TO_DEVICE_STOP_CALIB(DeviceType.TRACKER_DEVICE_TYPE, (byte) 0x3A, 0),
    DEVICE_TO_SMARTPHONE_CALIB_VALUE(DeviceType.TRACKER_DEVICE_TYPE, (byte) 0x3C, 1),
    DEVICE_TO_SMARTPHONE_DEVICE_INFO(DeviceType.TRACKER_DEVICE_TYPE, (byte) 0x3F, 23),


    // -------------------- DEVICE_TYPE GLOVES ---------------------- //
    SMARTPHONE_TO_DEVICE_SET_LEDS_COLOR(DeviceType.GLOVE_DEVICE_TYPE, (byte) 0x30, 9), // (1 byte for the packet number) + (8 bytes for the RGB and brightness values)
    SMARTPHONE_TO_DEVICE_SET_VIBATION(DeviceType.GLOVE_DEVICE_TYPE, (byte) 0x31, 9), // (1 byte for the packet number) + (8 bytes for the vibration data)
    SMARTPHONE_TO_DEVICE_ACTION_BUTTON_ACK(DeviceType.GLOVE_DEVICE_TYPE, (byte) 0x32, 1),
    DEVICE_TO_SMARTPHONE_ACTION_BUTTON (DeviceType.GLOVE_DEVICE_TYPE, (byte) 0x33, 2),

    // -------------------- DEVICE_TYPE HEATING GLOVES ---------------------- //
    SMARTPHONE_TO_DEVICE_SET_HEAT_LEVEL(DeviceType.HEATING_GLOVES_DEVICE_TYPE, (byte) 0x30, 1), //(1 byte for level)
    SMARTPHONE_TO_DEVICE_SET_HEAT_CONFIG(DeviceType.HEATING_GLOVES_DEVICE_TYPE, (byte) 0x31, 3),
    DEVICE_TO_SMARTPHONE_LEVEL_STATUS(DeviceType.HEATING_GLOVES_DEVICE_TYPE, (byte) 0x34, 2),
    DEVICE_TO_SMARTPHONE_STATUS(DeviceType.HEATING_GLOVES_DEVICE_TYPE, (byte) 0x35, 6),
    SMARTPHONE_TO_DEVICE_SET_TWIN_MODE(DeviceType.HEATING_GLOVES_DEVICE_TYPE, (byte) 0x36, 1),  // 1 byte twinMode.value
    SMARTPHONE_TO_DEVICE_SET_DEVICE_CONFIG(DeviceType.HEATING_GLOVES_DEVICE_TYPE, (byte) 0x37, 9),  // Generic Set config message
    DEVICE_TO_SMARTPHONE_BATTERY_STATUS(DeviceType.HEATING_GLOVES_DEVICE_TYPE, (byte) 0x38, 6),  // Battery infos
    SMARTPHONE_TO_DEVICE_SET_HEAT_TIMED(DeviceType.HEATING_GLOVES_DEVICE_TYPE, (byte) 0x39, 9),  // Set timed config message
    DEVICE_TO_SMARTPHONE_HEAT_TIMED_ACTIVE(DeviceType.HEATING_GLOVES_DEVICE_TYPE, (byte) 0x3A, 1),
    // -------------------- DEVICE_TYPE HEATING BELT ---------------------- //
    SMARTPHONE_TO_DEVICE_SET_CURRENT_HEAT(DeviceType.HEATING_BELT_DEVICE_TYPE, (byte) 0x31, 3), // (1 byte) PWM per channel
    SMARTPHONE_TO_DEVICE_START_HEAT(DeviceType.HEATING_BELT_DEVICE_TYPE, (byte) 0x32, 2), // (1 byte) firstChannelIndex, (1 byte) duration in sec
    SMARTPHONE_TO_DEVICE_STOP_HEAT(DeviceType.HEATING_BELT_DEVICE_TYPE, (byte) 0x33, 0),
    SMARTPHONE_TO_DEVICE_GET_INFO(DeviceType.HEATING_BELT_DEVICE_TYPE, (byte) 0x34, 0),
    DEVICE_TO_SMARTPHONE_INFOS(DeviceType.HEATING_BELT_DEVICE_TYPE, (byte) 0x35, 15),  // Global info, device infos, per channel infos ( 5 bytes per channel)

    // -------------------- DEVICE_TYPE STUDIO_DEVICE ---------------------- //
    SMARTPHONE_TO_DEVICE_SEND_TRIGGER(DeviceType.STUDIO_DEVICE_TYPE, (byte) 0x30, 2),
    SMARTPHONE_TO_DEVICE_SET_GLOBAL_DIMMING(DeviceType.STUDIO_DEVICE_TYPE, (byte) 0x31, 2),
    SMARTPHONE_TO_DEVICE_SET_COLOR_ZONE(DeviceType.STUDIO_DEVICE_TYPE, (byte) 0x32, 10), // (idx, R, G, B, Dimming, Trigger Effect, Ambient Effect)
    SMARTPHONE_TO_DEVICE_TRIG_COLOR_ZONE(DeviceType.STUDIO_DEVICE_TYPE, (byte) 0x33, 3),
    SMARTPHONE_TO_DEVICE_GET_COLOR_ZONE_STATUS(DeviceType.STUDIO_DEVICE_TYPE, (byte) 0x34, 0),
    DEVICE_TO_SMARTPHONE_SEND_COLOR_ZONE_STATUS(DeviceType.STUDIO_DEVICE_TYPE, (byte) 0x35, 14), // provide current status of the 4 ColorZone (idx, dimming, R, G, B)

    // --------------------- PROGRAM_UPDATE ---------------------//
    SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_REQUIRED(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x20, 4),
    DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_REQUEST(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x21, 1),
    SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_START(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x22, 14),
    DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_PAGE_REQUEST(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x23, 6),
    SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_PAGE_DATA(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x24),
    DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_VALIDATING(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x25, 4),
    DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_DONE(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x26, 0),
    SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_COMPLETE(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x27, 0),
    DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_KO(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x28, 1),

    SMARTPHONE_TO_DEVICE_DATA_UPLOAD_REQUIRED(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x29, 4),
    DEVICE_TO_SMARTPHONE_DATA_UPLOAD_STATUS(DeviceType.GENERIC_DEVICE_TYPE, (byte) 0x2A, 1),

    // --------------------- DEVICE_TYPE LIGHTUP ---------------------//
    SMARTPHONE_TO_DEVICE_TRIGGER_ANIMATION(DeviceType.LIGHTUP, (byte)0x30, 2),
    SMARTPHONE_TO_DEVICE_OPEN_FOR_PAIRING(DeviceType.LIGHTUP, (byte)0x31, 0),
    SMARTPHONE_TO_DEVICE_OPEN_SET_MODE(DeviceType.LIGHTUP, (byte)0x32, 1),
    DEVICE_TO_SMARTPHONE_SEND_STATUS(DeviceType.LIGHTUP, (byte)0x33, 6),
    SMARTPHONE_TO_DEVICE_GO_TO_OFF(DeviceType.LIGHTUP, (byte)0x36, 4),
    DEVICE_TO_SMARTPHONE_REQUEST_PLAY(DeviceType.LIGHTUP, (byte)0x34, 1),
    SMARTPHONE_TO_DEVICE_SET_MAX_TRIG(DeviceType.LIGHTUP, (byte)0x35, 1),
    SMARTPHONE_TO_DEVICE_SET_CONFIG_X408(DeviceType.LIGHTUP, (byte)0x37, 8),
    SMARTPHONE_TO_DEVICE_SET_WALKING_MODE(DeviceType.LIGHTUP, (byte)0x38, 15),
    SMARTPHONE_AND_DEVICE_WALKING_INFO(DeviceType.LIGHTUP, (byte)0x39, 1),
    SMARTPHONE_TO_DEVICE_SET_SIDE(DeviceType.LIGHTUP, (byte)0x44, 1),

    // --------------------- DEVICE_TYPE SLEEVE -----------------------------//
    SMARTPHONE_TO_DEVICE_STREAM_FRAME(DeviceType.SLEEVE, (byte) 0x34, 17); // RGBLightArray pixel format


    private final DeviceType deviceType;
    private final byte messageId;
    /**
     * Not final: for paginated constants it stays 0 until setPaginatedMessagesPacketSize assigns
     * the packet size.
     */
    private int payloadSize;
    /**
     * Total length on the wire, always payloadSize plus the leading id byte; for example UNLOCK's
     * 18-byte payload gives 19.
     */
    private int size;
    /**
     * True only for constants built with the two-argument constructor; it marks the entries whose
     * sizes are rewritten at run time.
     */
    private boolean paginated = false;

    /**
     * Used for messages with a fixed payload; a payload of 0, as for PING, still yields a 1-byte
     * message that carries only the id.
     */
    MessageInfo(DeviceType deviceType, byte messageId, int payloadSize) {
        this.deviceType = deviceType;
        this.messageId = messageId;
        this.payloadSize = payloadSize;
        this.size = payloadSize + 1;
    }

    /**
     * Used for the four paginated messages; payload is left at 0 and size at 1, so before a packet
     * size is set getTotalSize reports only the id byte.
     */
    MessageInfo(DeviceType deviceType, byte messageId) {
        this.deviceType = deviceType;
        this.messageId = messageId;
        this.size = 1;
        this.paginated = true;
    }

    public byte getMessageId() {
        return messageId;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    /**
     * For paginated constants, read this after setPaginatedMessagesPacketSize; before that it
     * returns 1.
     */
    public int getTotalSize() {
        return size;
    }

    /**
     * Returns the first constant in declaration order whose id equals messageId and whose device
     * type is either the generic type or the one given; returns null when none matches, for
     * example id 0x31 with the sleeve type.
     */
    @Nullable
    public static MessageInfo fromMessageId(DeviceType deviceType, byte messageId) {
        for(MessageInfo msgInfo : MessageInfo.values()) {
            // The generic test comes first, so deviceType is dereferenced only for device-specific
            // entries, and a null deviceType throws once the loop reaches the first
            // device-specific constant without a match. With the tracker type and id 0x31, the
            // shoes SET_ACTIVE_MODE entry fails the type test and SET_UUID is returned.
            if((DeviceType.GENERIC_DEVICE_TYPE.equals(msgInfo.deviceType) || deviceType.equals(msgInfo.deviceType)) && msgInfo.getMessageId() == messageId) {
                return msgInfo;
            }
        }
        return null;
    }

    /**
     * Decides from the first byte alone, without a device type, whether a raw message belongs to
     * the critical set; an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static boolean isCritical(byte[] data) {
        // Because only ids are compared, a device-specific message that shares an id with an entry
        // listed here also counts as critical; for example, any message starting with 0x37 (shoes
        // GET_WALK_DATA, tracker START_RECORDING, SET_DEVICE_CONFIG or SET_CONFIG_X408) returns
        // true.
        return data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_UNLOCK.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_SYNC_INFO.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_REGISTER_ACK.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_LOCK.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_GO_TO_BOOTLOADER.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_DOWNLOAD_START.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_DOWNLOAD_DATA.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_DOWNLOAD_STATUS.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_SET_DEVICE_CONFIG.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_PING.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_REQUIRED.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_START.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_PAGE_DATA.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_COMPLETE.getMessageId()
                || data[0] == MessageInfo.SMARTPHONE_TO_DEVICE_SET_CONFIG_X408.getMessageId();
    }

    /**
     * Applies one packet size to every paginated constant. Enum constants are shared across the
     * whole process, so every caller sees the change, and it must run before any paginated message
     * size is read. With packetSize 20, payloadSize becomes 20 and the total size 21.
     */
    public static void setPaginatedMessagesPacketSize(int packetSize) {
        // Logged on every call under the fixed tag FEATURE.
        Log.d("FEATURE", "MessageInfo - setPaginatedMessagesPacketSize - packetSize:"+packetSize);
        for(MessageInfo msgInfo : MessageInfo.values()) {
            if(msgInfo.paginated) {
                // Non-paginated entries keep their declared sizes; calling this again overwrites
                // the previous packet size.
                msgInfo.payloadSize = packetSize;
                msgInfo.size = packetSize + 1;
            }
        }
    }

    /*
        Register and sync request messages are not forwarded as notifications
     */
    public static boolean shouldNotify(byte[] data) {
        // Compares only the first byte, so any message starting with 0x01 or 0x03 returns false
        // and every other id, such as 0x06 for a battery level, returns true; an empty array
        // throws.
        return !(data[0] == MessageInfo.DEVICE_TO_SMARTPHONE_REGISTER.getMessageId()
                    || data[0] == MessageInfo.DEVICE_TO_SMARTPHONE_SYNC_REQ.getMessageId());
    }
}
