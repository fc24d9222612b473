/*
 * Checks, without a glove, the bytes that MessageBuilder produces, the lookups and sizes in the
 * MessageInfo table, and the conversions in ByteUtils, DeviceId, PairOrientation and
 * InternalPowerOfReason. Expected arrays are written as ints and narrowed by bytes(), so values
 * above 0x7F need no casts.
 */
package com.telberia.device.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telberia.device.enums.PairOrientation;
import com.telberia.device.enums.PowerOffReason;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.device.DeviceType;
import com.telberia.device.utils.communication.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bytes the app and a glove exchange: command layouts, the message table, ids and byte helpers. */
@RunWith(RobolectricTestRunner.class)
public class MessageCodecTest {

    @Test
    public void gloveCommandsHaveTheirWireLayout() {
        assertArrayEquals(bytes(0x30, 2), MessageBuilder.buildSetHeatLevel(2).data);
        // Heat config carries its three values one byte each after id 0x31.
        assertArrayEquals(bytes(0x31, 30, 60, 90), MessageBuilder.buildSetHeatConfig(30, 60, 90).data);
        // [level][duration ms][delay ms], big endian
        assertArrayEquals(bytes(0x39, 3, 0, 0, 0x07, 0xD0, 0, 0, 0x01, 0xF4),
                MessageBuilder.buildSetHeatLevelTimed(3, 500, 2000).data);
        // [side][partner serial]: the side bytes are those a glove advertises
        byte[] partner = ByteUtils.hexStringToByteArray("474C060000001001");
        // RIGHT's identifier 1 follows id 0x37, then the 8 partner serial bytes unchanged.
        assertArrayEquals(bytes(0x37, 1, 0x47, 0x4C, 6, 0, 0, 0, 0x10, 1),
                MessageBuilder.buildSetDeviceConfig(PairOrientation.RIGHT.getIdentifier(), partner).data);
        assertEquals(PairOrientation.LEFT, PairOrientation.from((byte) 0));
        assertEquals(PairOrientation.RIGHT, PairOrientation.from((byte) 1));
        // Any byte other than 0 and 1, such as 0xFF or 2, maps to UNKNOWN.
        assertEquals(PairOrientation.UNKNOWN, PairOrientation.from((byte) 0xFF));
        assertEquals(PairOrientation.UNKNOWN, PairOrientation.from((byte) 2));
        // The lock command always carries the same four bytes after its id.
        assertArrayEquals(bytes(0x16, 0xDE, 0xAD, 0xCA, 0xFE), MessageBuilder.buildLock().data);
        // 19 = 1 id byte + the 16-byte first argument + the 2-byte second argument.
        assertEquals(19, MessageBuilder.buildUnlocking(new byte[16], bytes(0xAB, 0xCD)).data.length);
    }

    @Test
    public void messageTableSizesAndRoles() {
        DeviceType glove = DeviceType.HEATING_GLOVES_DEVICE_TYPE;
        // Gloves answer with the generic ids and their own from 0x30, whatever other products use.
        assertEquals(MessageInfo.DEVICE_TO_SMARTPHONE_REGISTER, MessageInfo.fromMessageId(glove, (byte) 0x01));
        assertEquals(MessageInfo.DEVICE_TO_SMARTPHONE_STATUS, MessageInfo.fromMessageId(glove, (byte) 0x35));
        assertEquals(MessageInfo.DEVICE_TO_SMARTPHONE_BATTERY_STATUS, MessageInfo.fromMessageId(glove, (byte) 0x38));
        // An id the table does not hold for gloves gives null, not an exception.
        assertNull(MessageInfo.fromMessageId(glove, (byte) 0x7E));
        assertEquals(12, MessageInfo.DEVICE_TO_SMARTPHONE_REGISTER.getTotalSize());
        assertEquals(7, MessageInfo.DEVICE_TO_SMARTPHONE_STATUS.getTotalSize());

        // Before registration only these go out.
        assertTrue(MessageInfo.isCritical(MessageBuilder.buildUnlocking(new byte[16], new byte[2]).data));
        // Unlocking and device config count as critical; set heat level does not.
        assertTrue(MessageInfo.isCritical(MessageBuilder.buildSetDeviceConfig(0, new byte[8]).data));
        assertFalse(MessageInfo.isCritical(MessageBuilder.buildSetHeatLevel(1).data));
        // Register and sync requests are handled by the device layer, not passed to features.
        assertFalse(MessageInfo.shouldNotify(bytes(0x01)));
        assertFalse(MessageInfo.shouldNotify(bytes(0x03)));
        assertTrue(MessageInfo.shouldNotify(bytes(0x18)));

        // Sets a size kept by MessageInfo, on which the two sizes below depend: 257 is 256 plus 1.
        MessageInfo.setPaginatedMessagesPacketSize(256);
        assertEquals(257, MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_UPDATE_PAGE_DATA.getTotalSize());
        assertEquals(257, MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_DOWNLOAD_DATA.getTotalSize());
    }

    @Test
    public void idsBytesAndPowerOffReasons() {
        // Scan filter ids are read little endian from the record.
        assertEquals(0xE107, ByteUtils.reverse2BytesToInt(bytes(0x07, 0xE1)));
        // intToBytes writes big endian, the reverse of the little endian read above.
        assertArrayEquals(bytes(1, 2, 3, 4), ByteUtils.intToBytes(0x01020304));
        // The hex string is parsed case-insensitively and written back in lower case.
        assertEquals("474c0600", ByteUtils.toHex(ByteUtils.hexStringToByteArray("474C0600")));

        // 16 hex digits of serial, then 3 bytes 00 36 01 and 2 bytes; the first two give the
        // product id and the third gives hardware version 1.
        DeviceId id = new DeviceId("474C060000001001" + "003601" + "0000");
        assertEquals("474c060000001001", id.getSerialNumber());
        assertArrayEquals(bytes(0, 0x36), id.getProductId());
        assertEquals(1, id.getHardwareVersion());
        // A glove is the same glove whatever it advertises beside its serial.
        assertEquals(id, new DeviceId(ByteUtils.hexStringToByteArray("474C060000001001"), bytes(0, 0x36, 2), bytes(1, 0)));
        // A 6-digit string is too short for a DeviceId and throws.
        assertThrows(DeviceId.WrongDeviceIdFormat.class, () -> new DeviceId("474C06"));

        assertEquals(PowerOffReason.CRITICAL_HEAT, InternalPowerOfReason.fromByte((byte) 2).toExternalPowerOff());
        assertEquals(PowerOffReason.BATTERY_LOW, InternalPowerOfReason.fromByte((byte) 0).toExternalPowerOff());
        // Byte 3 is a known internal reason with no outside counterpart, while byte 6 below has no
        // internal reason at all and gives null.
        assertEquals(PowerOffReason.UNKNOWN, InternalPowerOfReason.fromByte((byte) 3).toExternalPowerOff());
        assertNull(InternalPowerOfReason.fromByte((byte) 6));
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0xDE is stored as the byte -34.
            result[i] = (byte) values[i];
        }
        return result;
    }
}
