/*
 * Checks, under Robolectric, which bundled firmware version FirmwareManager and
 * DualFirmwareManager choose for a glove of a given hardware kind, and how requiresUpdate
 * classifies the checksums a glove reports. Each test builds a manager and a DeviceId from id().
 * It then feeds requiresUpdate checksums that the crc helper computes from the same asset files.
 * The result depends only on whether the reported firmware checksum matches the latest image, an
 * older listed image or none.
 */
package com.telberia.device.utils.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telberia.device.model.device.BLEDeviceFirmwareChecksums;
import com.telberia.device.model.device.DeviceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/** Which asset bundle a glove runs and whether it needs an update, for each hardware kind. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareBundleTest {
    /**
     * Robolectric's application context. The managers and the crc helper both read assets through
     * it, so the expected checksums come from the very files the managers list.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void singleImageBundlesComeFromPackagesJson() throws Exception {
        FirmwareManager manager = new FirmwareManager(context, "");
        DeviceId glove = id(1);
        // The single-image manager accepts hardware 1 and refuses 2. The dual manager below
        // expects the reverse.
        assertTrue(manager.hardwareVersionSupported((byte) 1));
        assertFalse(manager.hardwareVersionSupported((byte) 2));
        assertEquals("1.1", manager.getLatestBleDeviceFirmwareBundle(glove).version);

        byte[] bootloader = crc("firmware/hw01-bootloader-1.0.bin");
        // The bootloader checksum stays fixed, so only the firmware checksum changes the result:
        // the latest 1.1 image gives NONE, the listed 1.0 image gives UPDATE_POSSIBLE, and bytes
        // matching no image give UPDATE_NOT_POSSIBLE.
        assertEquals(RequiredUpdateType.NONE, manager.requiresUpdate(glove, checksums(crc("firmware/hw01-firmware-1.1.bin"), bootloader)));
        assertEquals(RequiredUpdateType.UPDATE_POSSIBLE, manager.requiresUpdate(glove, checksums(crc("firmware/hw01-firmware-1.0.bin"), bootloader)));
        assertEquals(RequiredUpdateType.UPDATE_NOT_POSSIBLE, manager.requiresUpdate(glove, checksums(new byte[]{1, 2, 3, 4}, bootloader)));
    }

    @Test
    public void dualProgramBundlesComeFromFirmwaresJson() throws Exception {
        DualFirmwareManager manager = new DualFirmwareManager(context, "");
        DeviceId glove = id(2);
        assertTrue(manager.hardwareVersionSupported((byte) 2));
        assertFalse(manager.hardwareVersionSupported((byte) 1));
        assertEquals("2.1", manager.getLatestBleDeviceFirmwareBundle(glove).version);

        // Either program slot of the latest bundle is up to date; older programs and the recovery image can be updated.
        byte[] none = new byte[4];
        // The second checksum is held constant across these cases, so each result turns only on
        // the first one.
        assertEquals(RequiredUpdateType.NONE, manager.requiresUpdate(glove, checksums(crc("firmware/hw02-program1-2.1.bin"), none)));
        assertEquals(RequiredUpdateType.NONE, manager.requiresUpdate(glove, checksums(crc("firmware/hw02-program2-2.1.bin"), none)));
        assertEquals(RequiredUpdateType.UPDATE_POSSIBLE, manager.requiresUpdate(glove, checksums(crc("firmware/hw02-program1-2.0.bin"), none)));
        assertEquals(RequiredUpdateType.UPDATE_POSSIBLE, manager.requiresUpdate(glove, checksums(crc("firmware/hw02-recovery-2.0.bin"), none)));
        assertEquals(RequiredUpdateType.UPDATE_NOT_POSSIBLE, manager.requiresUpdate(glove, checksums(new byte[]{1, 2, 3, 4}, none)));
    }

    private static DeviceId id(int hardware) {
        // The hardware number goes in as the last byte of the middle array, the same value each
        // test passes to hardwareVersionSupported.
        return new DeviceId(new byte[8], new byte[]{0, 0x36, (byte) hardware}, new byte[2]);
    }

    private static BLEDeviceFirmwareChecksums checksums(byte[] firmware, byte[] bootloader) {
        return new BLEDeviceFirmwareChecksums(firmware, bootloader);
    }

    private byte[] crc(String asset) throws Exception {
        // try-with-resources closes the asset stream even when reading throws.
        try (InputStream in = context.getAssets().open(asset)) {
            byte[] data = in.readAllBytes();
            CRC32 crc = new CRC32();
            crc.update(data, 0, data.length);
            // CRC32.getValue returns the unsigned 32-bit sum in a long, and the int cast keeps
            // those 32 bits. ByteBuffer's default order is big-endian, so a sum of 0x01020304
            // becomes {1, 2, 3, 4}; the managers must see reported checksums in this byte order.
            return ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();
        }
    }
}
