/*
 * Builds the byte frames the app sends to the device, one static factory per command. Most
 * builders take a MessageInfo constant, allocate a zero-filled array of its total size, put the
 * message id at byte 0 and write the payload at fixed offsets before wrapping the array in a
 * DeviceMessage. Payload bytes are written by direct indexing, by ByteUtils helpers, by
 * ByteUtils.ByteBuilder appending fields in call order, or by ByteBuffer. The program-update
 * builders forward to GenericMessageBuilder. The methods share no state, and no builder depends on
 * another having been called first.
 */
package com.telberia.device.messages;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.commands.ColorPickerMode;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.colors.ColorGenerator;
import com.telberia.device.utils.communication.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * This class is used to generate bytes that should be sent to the device.
 */
public class MessageBuilder extends GenericMessageBuilder {

    private static final String TAG = "MessageBuilder";

    /**
     * Byte 1 is always 1; any further bytes the frame size allows stay zero, because new Java
     * arrays are zero-filled.
     */
    public static DeviceMessage buildActionButtonAck() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_ACTION_BUTTON_ACK;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        result[1] = 1;
        return new DeviceMessage(result);
    }

    /**
     * The mode is narrowed with a plain cast, so only its low 8 bits are sent; 257 goes out as 1.
     */
    public static DeviceMessage buildActiveMode(int mode){
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_ACTIVE_MODE;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        result[1] = (byte) mode;
        return new DeviceMessage(result);
    }

    /**
     * Forwards to the three-argument overload with autoLuminosity false, so byte 20 of the preview
     * frame is 0.
     */
    public static DeviceMessage buildColorPick(int color, ColorPickerMode mode){
        return buildColorPick(color, mode, false);
    }


    /**
     * Byte 1 is 1 for an accepted page and 0 otherwise; the finished frame is logged under the
     * "FEATURE" tag before it is wrapped.
     */
    public static DeviceMessage buildDeviceUploadPageAck(boolean isOk) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_UPLOAD_PAGE_ACK;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        result[1] = isOk ? (byte) 1 : (byte) 0;
        Log.d("FEATURE", "MessageBuilder - buildDeviceUploadPageAck - messageId:" + result[0] + "; isOk:" + isOk + "; Arrays.toString(result):"+ Arrays.toString(result));
        return new DeviceMessage(result);
    }

    /**
     * Only the id is set, and the frame is logged the same way as the page ack.
     */
    public static DeviceMessage buildDeviceUploadReq() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_UPLOAD_REQ;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        Log.d("FEATURE", "MessageBuilder - buildDeviceUploadReq - messageId:" + result[0] + "; Arrays.toString(result):"+ Arrays.toString(result));
        return new DeviceMessage(result);
    }

    /**
     * Id-only frame: the payload length comes from MessageInfo, and every byte after index 0 is
     * zero.
     */
    public static DeviceMessage buildFlushData() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_FLUSH_SPEED_DATA;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        return new DeviceMessage(result);
    }

    public static DeviceMessage buildGetColorZoneStatus(){
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_GET_COLOR_ZONE_STATUS;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        return new DeviceMessage(result);
    }

    /**
     * Same id-only pattern as the other request builders; only the MessageInfo constant differs.
     */
    public static DeviceMessage buildGetDeviceInfo() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_GET_DEVICE_INFO;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        return new DeviceMessage(result);
    }

    public static DeviceMessage buildGetWalkData() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_GET_WALK_DATA;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        return new DeviceMessage(result);
    }

    public static DeviceMessage buildGetWalkStats() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_GET_WALK_STATS;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        return new DeviceMessage(result);
    }

    /**
     * Both durations are encoded by ByteBuffer, which is big-endian by default; vibrationOn = 500
     * (0x000001F4) becomes 00 00 01 F4.
     */
    public static DeviceMessage buildGloveVibration(int vibrationOn, int vibrationOff, int repetition) {
        byte[] vibrationOnBytes = ByteBuffer.allocate(Integer.SIZE / 8).putInt(vibrationOn).array();
        byte[] vibrationOffBytes = ByteBuffer.allocate(Integer.SIZE / 8).putInt(vibrationOff).array();
        MessageInfo messageInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_VIBATION;
        byte[] message = new byte[messageInfo.getTotalSize()];
        message[0] = messageInfo.getMessageId();
        // One pass writes both integers: byte i of the on time goes to index 1+i and byte i of the
        // off time to 5+i, filling indexes 1..8.
        for (int i = 0; i < Integer.SIZE / 8; i++) {
            message[1 + i] = vibrationOnBytes[i];
            message[5 + i] = vibrationOffBytes[i];
        }
        // Repetition is cast, so only its low 8 bits reach byte 9.
        message[9] = (byte) (repetition);
        return new DeviceMessage(message);
    }


    public static DeviceMessage buildLightingOpenPairing() {
        MessageInfo messageInfo = MessageInfo.SMARTPHONE_TO_DEVICE_OPEN_FOR_PAIRING;
        byte[] result = new byte[messageInfo.getTotalSize()];
        result[0] = messageInfo.getMessageId();
        return new DeviceMessage(result);
    }

    /**
     * The mode goes through ByteUtils.intToSingleByte instead of a cast; byte 1 is the only
     * payload byte.
     */
    public static DeviceMessage buildLightingSetMode(int mode) {
        MessageInfo messageInfo = MessageInfo.SMARTPHONE_TO_DEVICE_OPEN_SET_MODE;
        byte[] result = new byte[messageInfo.getTotalSize()];
        result[0] = messageInfo.getMessageId();
        result[1] = ByteUtils.intToSingleByte(mode);
        return new DeviceMessage(result);
    }

    /**
     * Produces exactly the program-update page frame, so lighting uploads and program updates
     * share one page format.
     */
    public static DeviceMessage buildLightingUploadPageData(int packetSize, int pageNumber, byte[] data) {
        return buildProgramUpdatePageData(packetSize, pageNumber, data);
    }

    /**
     * The ByteBuilder appends fields in call order: a 1-byte id, then programID over 4 bytes, 5
     * bytes in all.
     */
    public static DeviceMessage buildLightingUploadRequired(int programID){
        MessageInfo messageInfo = MessageInfo.SMARTPHONE_TO_DEVICE_DATA_UPLOAD_REQUIRED;
        ByteUtils.ByteBuilder builder = new ByteUtils.ByteBuilder(messageInfo.getTotalSize());
        builder.putInt(messageInfo.getMessageId(), 1);
        builder.putInt(programID, 4);
        return new DeviceMessage(builder.toByteArray());
    }

    /**
     * Appended in order as id (1 byte), size (4), pageSize (2), crc (4) and address (4), 15 bytes;
     * the id is the program-update-start id, but the bytes are assembled here and not in
     * GenericMessageBuilder.
     */
    public static DeviceMessage buildLightingUploadStart(int size, int pageSize, int crc, int address) {
        MessageInfo messageInfo = MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_START;
        ByteUtils.ByteBuilder builder = new ByteUtils.ByteBuilder(messageInfo.getTotalSize());
        builder.putInt(messageInfo.getMessageId(), 1);
        builder.putInt(size, 4);
        builder.putInt(pageSize, 2);
        builder.putInt(crc, 4);
        builder.putInt(address, 4);
        return new DeviceMessage(builder.toByteArray());
    }

    /**
     * Writes the fixed bytes 0xDE 0xAD 0xCA 0xFE at indexes 1..4; buildPowerOff writes the same
     * four bytes, so only the id at byte 0 tells the two frames apart.
     */
    public static DeviceMessage buildLock() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_LOCK;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        result[1] = (byte) 0xDE;
        result[2] = (byte) 0xAD;
        result[3] = (byte) 0xCA;
        result[4] = (byte) 0xFE;

        return new DeviceMessage(result);
    }

    public static DeviceMessage buildPingDevice() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_PING;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        return new DeviceMessage(result);
    }

    /**
     * Same fixed four-byte payload as buildLock, under the go-to-off id.
     */
    public static DeviceMessage buildPowerOff() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_GO_TO_OFF;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        result[1] = (byte) 0xDE;
        result[2] = (byte) 0xAD;
        result[3] = (byte) 0xCA;
        result[4] = (byte) 0xFE;
        return new DeviceMessage(result);
    }

    /**
     * The explicit GenericMessageBuilder qualifier is required: this static method hides the
     * inherited one with the same signature, so an unqualified call here would call itself and
     * recurse without end.
     */
    public static DeviceMessage buildProgramUpdateComplete() {
        return GenericMessageBuilder.buildProgramUpdateComplete();
    }

    /**
     * Qualified for the same reason as buildProgramUpdateComplete, so the call reaches the
     * superclass method and not this one.
     */
    public static DeviceMessage buildProgramUpdatePageData(int packetSize, int pageNumber, byte[] data) {
        return GenericMessageBuilder.buildProgramUpdatePageData(packetSize, pageNumber, data);
    }

    public static DeviceMessage buildProgramUpdateRequired() {
        return GenericMessageBuilder.buildProgramUpdateRequired();
    }

    public static DeviceMessage buildProgramUpdateStart(int size, int pageSize, int crc, int address) {
        return GenericMessageBuilder.buildProgramUpdateStart(size, pageSize, crc, address);
    }

    /**
     * The array is fixed at one byte and not sized from getTotalSize, so the frame is the id alone
     * whatever MessageInfo records.
     */
    public static DeviceMessage buildRegisterAck() {
        byte[] result = new byte[1];
        result[0] = MessageInfo.SMARTPHONE_TO_DEVICE_REGISTER_ACK.getMessageId();
        return new DeviceMessage(result);
    }

    public static DeviceMessage buildRequestInfos() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_GET_INFO;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        return new DeviceMessage(result);
    }

    /**
     * Sends the flush-walk-data id, and not the reset-walk-stats id used by buildResetWalkStats.
     */
    public static DeviceMessage buildResetWalkData() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_FLUSH_WALK_DATA;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        return new DeviceMessage(result);
    }

    public static DeviceMessage buildResetWalkStats() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_RESET_WALK_STATS;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        return new DeviceMessage(result);
    }

    /**
     * The animation id is reduced to one byte by ByteUtils.intToBytes; byte 2 encodes a single
     * trigger as 1 and anything else as 2, never 0.
     */
    public static DeviceMessage buildSendTrigger(int animationID, boolean singleTrigger) {
        MessageInfo messageInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SEND_TRIGGER;
        byte[] result = new byte[messageInfo.getTotalSize()];
        byte[] animationBytes = ByteUtils.intToBytes(animationID, 1);
        result[0] = messageInfo.getMessageId();
        result[1] = animationBytes[0];
        result[2] = (byte) (singleTrigger ? 1 : 2);
        return new DeviceMessage(result);
    }

    /**
     * Frame layout: id, profile byte, three zone-mask bytes at 2..4, five packed dimming bytes at
     * 5..9, and the temporizing flag at 10.
     */
    public static DeviceMessage buildSetColorZone(int dimmingProfile, int[] zones, int dimming1, int dimming2, int dimming3, int temporizationValue, boolean temporizing) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_COLOR_ZONE;
        byte[] result = new byte[mInfo.getTotalSize()];

        // Builds a bitmask where zones[i] lands in bit i, because the loop walks from the end and
        // shifts left each time; zones {1,0,1} gives 1, then 2, then 5 (binary 101). Entries other
        // than 0 or 1 add into higher bits.
        int selectedZones = 0;
        for (int i = zones.length - 1; i >= 0; i--) {
            selectedZones <<= 1;
            selectedZones += zones[i];
        }
        // The mask's byte order is reversed before ByteUtils.intToBytes converts it, and only the
        // first three resulting bytes are copied into the frame.
        byte[] zonesBytes = ByteUtils.intToBytes(Integer.reverseBytes(selectedZones));

        //Multiply dimming1 by 4, each value takes 10 bits
        long value = dimming1 * 4L;
        // Each shift by 10 opens the next 10-bit slot; inputs are multiplied by 4, so values
        // 0..255 fit (255 * 4 = 1020), while 256 gives 1024, which carries into the slot above.
        value = value << 10;
        //Add dimming2 multiplied by 4
        value = value + dimming2 * 4;
        value = value << 10;
        //Add dimming3 multiplied by 4
        value = value + dimming3 * 4;
        value = value << 10;
        //Add temporizationValue multiplied by 4
        value = value + temporizationValue * 4;

        // The four slots take 40 bits, and ByteUtils.longTo6Bytes spreads them over six bytes;
        // index 0 is skipped and indexes 1..5 go to frame bytes 5..9. Example: dimming1 = 1 with
        // the rest 0 gives 4 << 30 = 2^32.
        byte[] valueBytes = ByteUtils.longTo6Bytes(value);
        result[0] = mInfo.getMessageId();
        result[1] = ByteUtils.intToSingleByte(dimmingProfile);
        result[2] = zonesBytes[0];
        result[3] = zonesBytes[1];
        result[4] = zonesBytes[2];
        result[5] = valueBytes[1];
        result[6] = valueBytes[2];
        result[7] = valueBytes[3];
        result[8] = valueBytes[4];
        result[9] = valueBytes[5];
        // The temporizing flag is sent as 1 or 0 apart from temporizationValue, which is packed
        // into the last 10-bit slot.
        result[10] = (byte)(temporizing ? 1 : 0);
        return new DeviceMessage(result);
    }

    /**
     * The same heat byte is written to all three payload positions, 1..3.
     */
    public static DeviceMessage buildSetCurrentHeat(int heat) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_CURRENT_HEAT;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        result[1] = (byte) heat;
        result[2] = (byte) heat;
        result[3] = (byte) heat;

        return new DeviceMessage(result);
    }

    /**
     * Color is cast to a byte at index 1, and exactly 8 level bytes are copied to 2..9; a shorter
     * defaultLevels makes System.arraycopy throw ArrayIndexOutOfBoundsException.
     */
    public static DeviceMessage buildSetDeviceConfig(int color, byte [] defaultLevels){
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_DEVICE_CONFIG;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        result[1] = (byte) color;
        System.arraycopy(defaultLevels, 0, result, 2, 8);
        return new DeviceMessage(result);
    }

    /**
     * Dimming is encoded over two bytes by ByteUtils.intToBytes and copied in that order to
     * indexes 1 and 2.
     */
    public static DeviceMessage buildSetDimming(int dimming){
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_GLOBAL_DIMMING;

        byte[] result = new byte[mInfo.getTotalSize()];
        byte[] intResult = ByteUtils.intToBytes(dimming, 2);
        result[0] = mInfo.getMessageId();
        result[1] = intResult[0];
        result[2] = intResult[1];

        return new DeviceMessage(result);
    }

    public static DeviceMessage buildSetEpoch() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_EPOCH;

        byte[] result = new byte[mInfo.getTotalSize()];

        // Only the message id is set
        result[0] = mInfo.getMessageId();

        return new DeviceMessage(result, 1);
    }

    /**
     * Each of the three heat settings is cast to one byte, in parameter order at indexes 1..3.
     */
    public static DeviceMessage buildSetHeatConfig(int defaultLevel, int wakeUpHeat, int sleepHeat) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_HEAT_CONFIG;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        result[1] = (byte) defaultLevel;
        result[2] = (byte) wakeUpHeat;
        result[3] = (byte) sleepHeat;

        return new DeviceMessage(result);
    }

    public static DeviceMessage buildSetHeatLevel(int level) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_HEAT_LEVEL;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        result[1] = (byte) level;

        return new DeviceMessage(result);
    }

    /**
     * Level goes to byte 1, then duration to 2..5 and delay to 6..9, in that order even though
     * delay comes first in the arguments; delay is cast from long to int, so values beyond int
     * range lose their high bits.
     */
    public static DeviceMessage buildSetHeatLevelTimed(int level, long delay, int duration){
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_HEAT_TIMED;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        result[1] = (byte) level;

        byte[] durationArray = ByteUtils.intToBytes(duration);
        byte[] delayArray = ByteUtils.intToBytes((int) delay);

        /**
         * Formating needed input is int, format to byteArray
         */
        System.arraycopy(durationArray, 0, result, 2, 4);
        System.arraycopy(delayArray, 0, result, 6, 4);
        return new DeviceMessage(result);
    }

    /**
     * Each color becomes a 3-byte array; LED 1 fills indexes 1..3, LED 2 fills 4..6 and LED 3
     * fills 7..9, all three written in the same loop pass.
     */
    public static DeviceMessage buildSetLedsColor(int colorLed1, int colorLed2, int colorLed3) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_LEDS_COLOR;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        byte[] firstLed = ColorGenerator.simpleColorToByteArray(colorLed1);
        byte[] secondLed = ColorGenerator.simpleColorToByteArray(colorLed2);
        byte[] thirdLed = ColorGenerator.simpleColorToByteArray(colorLed3);
        for (int i = 0; i < 3; i++) {
            result[i + 1] = firstLed[i];
            result[i + 4] = secondLed[i];
            result[i + 7] = thirdLed[i];
        }
        return new DeviceMessage(result);
    }

    /**
     * The name is encoded with the platform default charset and cut to
     * Properties.FRIENDLY_NAME_MAX_LENGTH bytes, so the frame must hold at least that many bytes
     * after the id; a null name throws NullPointerException.
     */
    public static DeviceMessage buildSetName(String name) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_NAME;
        byte[] result = new byte[mInfo.getTotalSize()];
        byte[] nameBytes = name.getBytes();
        int nameLen = nameBytes.length;
        // The cut counts bytes, not characters, so a multi-byte character at the limit can be
        // split.
        if (nameLen > Properties.FRIENDLY_NAME_MAX_LENGTH) {
            nameLen = Properties.FRIENDLY_NAME_MAX_LENGTH;
        }
        result[0] = mInfo.getMessageId();
        System.arraycopy(nameBytes, 0, result, 1, nameLen);
        // Any unused room is padded with spaces, so the name field is always
        // FRIENDLY_NAME_MAX_LENGTH bytes; a 3-byte name is followed by max minus 3 spaces.
        int completionSize = Properties.FRIENDLY_NAME_MAX_LENGTH - nameLen;
        if (completionSize > 0) {
            byte[] temp = new byte[completionSize];
            for (int i = 0; i < completionSize; i++) {
                temp[i] = " ".getBytes()[0];
            }
            // Padding starts at nameLen + 1, just past the id byte and the copied name.
            System.arraycopy(temp, 0, result, nameLen + 1, completionSize);
        }
        return new DeviceMessage(result);
    }

    /**
     * Two bytes are appended: the id, then the orientation's identifier as one byte.
     */
    public static DeviceMessage buildSetSide(PairOrientation pairOrientation) {
        MessageInfo messageInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_SIDE;
        ByteUtils.ByteBuilder builder = new ByteUtils.ByteBuilder(messageInfo.getTotalSize());
        builder.putInt(messageInfo.getMessageId(), 1);
        builder.putInt(pairOrientation.getIdentifier(), 1);
        return new DeviceMessage(builder.toByteArray());
    }

    /**
     * The device id byte is copied unchanged to index 1.
     */
    public static DeviceMessage buildSetTwinMode(byte deviceId) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_TWIN_MODE;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        result[1] = deviceId;
        return new DeviceMessage(result);
    }

    /**
     * A null UUID is replaced by Properties.CLEARED_PLAYER_UUID, so the 16 bytes at indexes 1..16
     * are always filled from some UUID.
     */
    public static DeviceMessage buildSetUUID(@Nullable UUID playerUUID) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_UUID;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        System.arraycopy(ByteUtils.UUIDtoByteArray(playerUUID == null ? Properties.CLEARED_PLAYER_UUID : playerUUID), 0, result, 1, 16);
        return new DeviceMessage(result);
    }

    /**
     * The UUID's 16 bytes from ByteUtils.UUIDtoByteArray fill indexes 1..16.
     */
    public static DeviceMessage buildStartCalib(@NonNull UUID uuid) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_START_CALIB;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        System.arraycopy(ByteUtils.UUIDtoByteArray(uuid), 0, result, 1, 16);
        return new DeviceMessage(result);
    }

    /**
     * The duration is encoded over two bytes and copied in that order to indexes 1 and 2.
     */
    public static DeviceMessage buildStartHeat(int duration) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_START_HEAT;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        byte[] duration_bytes = ByteUtils.intToBytes(duration, 2);
        result[1] = duration_bytes[0];
        result[2] = duration_bytes[1];
        return new DeviceMessage(result);
    }

    /**
     * The session UUID fills indexes 1..16 in the same way as in buildStartCalib.
     */
    public static DeviceMessage buildStartRecording(UUID sessionId) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_START_RECORDING;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();

        System.arraycopy(ByteUtils.UUIDtoByteArray(sessionId), 0, result, 1, 16);
        return new DeviceMessage(result);
    }

    public static DeviceMessage buildStartSpeedRetrieving() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_START_RETRIEVING_SPEED_DATA;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();

        return new DeviceMessage(result);
    }

    public static DeviceMessage buildStartWalk() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_START_WALK;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();

        return new DeviceMessage(result);
    }

    public static DeviceMessage buildStopCalib() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_STOP_CALIB;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        return new DeviceMessage(result);
    }

    public static DeviceMessage buildStopHeat() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_STOP_HEAT;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();

        return new DeviceMessage(result);
    }

    public static DeviceMessage buildStopRecording(){
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_STOP_RECORDING;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();

        return new DeviceMessage(result);
    }

    public static DeviceMessage buildStopWalk() {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_STOP_WALK;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();

        return new DeviceMessage(result);
    }

    /**
     * The whole deviceAddress is copied from index 1 and the timestamp then goes to 5..8, so the
     * layout fits a four-byte address; bytes of a longer address past index 4 are overwritten by
     * the timestamp.
     */
    public static DeviceMessage buildSync(byte[] deviceAddress, int timestamp_dec) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SYNC_INFO;
        byte[] temp = new byte[mInfo.getTotalSize()];
        temp[0] = mInfo.getMessageId();

        System.arraycopy(deviceAddress, 0, temp, 1, deviceAddress.length);
        byte[] timestamp = ByteUtils.intToBytes(timestamp_dec);
        System.arraycopy(timestamp, 0, temp, 5, 4);

        return new DeviceMessage(temp, 9, 13);
    }

    /**
     * Frame layout: id, two zone-mask bytes, then the trigger byte (1 for single, otherwise 2).
     */
    public static DeviceMessage buildTrigColorZone(int[] zones, boolean singleTrigger) {

        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_TRIG_COLOR_ZONE;
        byte[] result = new byte[mInfo.getTotalSize()];

        // Same bit order as in buildSetColorZone but in a short; zones {0,1,1} gives 0, then 1,
        // then 3, so zones[0] is bit 0.
        short selectedZones = 0;
        boolean allZones = true;
        for (int i = zones.length - 1; i >= 0; i--) {
            allZones = allZones && zones[i] == 1;
            selectedZones <<= 1;
            selectedZones += zones[i];
        }
        byte[] zonesBytes = new byte[2];
        // When every entry is 1, the mask is replaced by 0xFF 0xFF whatever the zone count, so
        // three active zones send FF FF and not 7. An empty zones array also leaves allZones true.
        if (allZones) {
            zonesBytes[0] = (byte) 0xFF;
            zonesBytes[1] = (byte) 0xFF;
        } else {
            ByteUtils.shortToBytes(selectedZones, zonesBytes, 0);
        }
        result[0] = mInfo.getMessageId();
        result[1] = zonesBytes[0];
        result[2] = zonesBytes[1];
        result[3] = (byte) (singleTrigger ? 1 : 2);
        return new DeviceMessage(result);
    }

    /**
     * Only index 1 of the two bytes from ByteUtils.intTo2Bytes is sent, so one byte of the
     * animation id reaches the device; byte 2 uses the same 1 or 2 trigger encoding as
     * buildSendTrigger.
     */
    public static DeviceMessage buildTriggerAnimation(int animationID, boolean singleTrigger) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_TRIGGER_ANIMATION;

        byte[] result = new byte[mInfo.getTotalSize()];
        byte[] animationBytes = ByteUtils.intTo2Bytes(animationID);

        result[0] = mInfo.getMessageId();
        result[1] = animationBytes[1];
        result[2] = (byte) (singleTrigger ? 1 : 2);

        return new DeviceMessage(result);
    }

    /**
     * The maximum trigger count is narrowed to one byte by ByteUtils.intToSingleByte.
     */
    public static DeviceMessage buildTriggerMax(int maxTrigCount) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_MAX_TRIG;

        byte[] result = new byte[mInfo.getTotalSize()];


        result[0] = mInfo.getMessageId();
        result[1] = ByteUtils.intToSingleByte(maxTrigCount);

        return new DeviceMessage(result);
    }

    /**
     * Exactly 16 bytes of oldAddress go to 1..16 and 2 bytes of opcode to 17..18; shorter arrays
     * make System.arraycopy throw ArrayIndexOutOfBoundsException.
     */
    public static DeviceMessage buildUnlocking(byte[] oldAddress, byte[] opcode) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_UNLOCK;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();

        System.arraycopy(oldAddress, 0, result, 1, 16);
        System.arraycopy(opcode, 0, result, 17, 2);

        return new DeviceMessage(result);
    }

    /**
     * With vibrationOff 0 and one repetition, a positive on time gives a 100 % duty cycle and a
     * period equal to vibrationOn.
     */
    public static DeviceMessage buildVibration(int vibrationOn) {
        return buildVibration(vibrationOn,0,1);
    }


    public static DeviceMessage buildVibration(int vibrationOn, int vibrationOff, int repetition) {
        // The duty cycle is the on share of the period as a rounded percentage: on 300 and off 100
        // gives 300 / 400 * 100 = 75. When both are 0 the float division gives NaN, and
        // Math.round(NaN) returns 0.
        int dutyCycle = Math.round(((float) vibrationOn / (vibrationOff + (float) vibrationOn)) * 100f);
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_VIBRATION;
        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();

        // The full on-plus-off period, 400 in that example, is encoded over 4 bytes at indexes
        // 1..4.
        byte[] onOffPeriodBytes = ByteUtils.intToBytes(vibrationOn + vibrationOff);
        System.arraycopy(onOffPeriodBytes, 0, result, 1, 4);
        // Duty cycle and repetition each take one byte, at indexes 5 and 6.
        result[5] = ByteUtils.intToSingleByte(dutyCycle);
        result[6] = ByteUtils.intToSingleByte(repetition);
        return new DeviceMessage(result);
    }


    /**
     * Two bytes are appended: the id, then walkingMode as one byte.
     */
    public static DeviceMessage buildWalkingModeInfo(int walkingMode) {
        MessageInfo messageInfo = MessageInfo.SMARTPHONE_AND_DEVICE_WALKING_INFO;
        ByteUtils.ByteBuilder builder = new ByteUtils.ByteBuilder(messageInfo.getTotalSize());
        builder.putInt(messageInfo.getMessageId(), 1);
        builder.putInt(walkingMode, 1);
        return new DeviceMessage(builder.toByteArray());
    }


    /**
     * Exactly 8 level bytes are copied to indexes 1..8; a shorter array makes System.arraycopy
     * throw.
     */
    public static DeviceMessage buildX408Config(byte[] levels) {
        MessageInfo messageInfo = MessageInfo.SMARTPHONE_TO_DEVICE_SET_CONFIG_X408;
        byte result[] = new byte[messageInfo.getTotalSize()];
        result[0] = messageInfo.getMessageId();
        System.arraycopy(levels, 0, result, 1, 8);
        return new DeviceMessage(result);
    }

    /**
     * One color, converted for the given picker mode, is repeated into six 3-byte slots at 1..18;
     * the mode's byte id goes to 19 and the auto-luminosity flag to 20.
     */
    public static DeviceMessage buildColorPick(int color, ColorPickerMode colorPickerMode, boolean autoLuminosity) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_PREVIEW;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        byte[] colorArray = ColorGenerator.colorToByteArray(color, colorPickerMode);
        // same color written for each of the 6 slots
        for (int i = 0; i < 18; i += 3) {
            // The slot starts at i + 1, giving offsets 1, 4, 7, 10, 13 and 16 for i = 0..15, so
            // the id at byte 0 is never overwritten.
            System.arraycopy(colorArray, 0, result, i + 1, 3);
        }

        result[19] = colorPickerMode.getByteID();
        result[20] = (byte)(autoLuminosity ? 1 : 0);
        return new DeviceMessage(result);
    }



    /**
     * Forwards with autoLuminosity false, so byte 1 is 0.
     */
    public static DeviceMessage buildStop() {
        return buildStop(false);
    }

    /**
     * The only payload is the auto-luminosity flag at byte 1, sent as 1 or 0.
     */
    public static DeviceMessage buildStop(boolean autoLuminosity) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_STOP;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        result[1] = (byte)(autoLuminosity ? 1 : 0);
        return new DeviceMessage(result);
    }

    /**
     * Same layout as the single-color preview, but each slot takes its own color from faceColors.
     */
    public static DeviceMessage buildColorPick(@NonNull int[] faceColors, ColorPickerMode colorPickerMode, boolean autoLuminosity) {
        MessageInfo mInfo = MessageInfo.SMARTPHONE_TO_DEVICE_PREVIEW;

        byte[] result = new byte[mInfo.getTotalSize()];
        result[0] = mInfo.getMessageId();
        // one color per slot
        for (int i = 0; i < faceColors.length; i++) {
            byte[] colorArray = ColorGenerator.colorToByteArray(faceColors[i], colorPickerMode);
            // Entry i is written to bytes 3i+1..3i+3; with fewer than six colors, the slots not
            // reached stay zero.
            System.arraycopy(colorArray, 0, result, i * 3 + 1, 3);
        }

        // The mode byte and the flag are written after the color loop, so they sit at 19 and 20
        // whatever the loop wrote there.
        result[19] = colorPickerMode.getByteID();
        result[20] = (byte)(autoLuminosity ? 1 : 0);
        return new DeviceMessage(result);
    }
}
