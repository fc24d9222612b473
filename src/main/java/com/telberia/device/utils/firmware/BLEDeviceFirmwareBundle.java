/*
 * Holds the images of one firmware release, their load addresses and a CRC-32 of each image
 * computed once at construction. One constructor fills the firmware, bootloader and
 * bootloader-updater slots. The other fills two firmware images and puts a recovery image in the
 * bootloader slot, leaving the unused slots null or zero.
 */
package com.telberia.device.utils.firmware;

import androidx.annotation.NonNull;

import com.telberia.device.utils.communication.ByteUtils;

import java.util.zip.CRC32;

public class BLEDeviceFirmwareBundle {
    public final String version;
    /**
     * Kept as passed; firmwareChecksum is computed from it only once, so the bytes must stay
     * unchanged afterwards.
     */
    public final byte[] firmware;
    public final int firmwareAddress;
    public final byte[] firmwareZ2;
    public final int firmwareAddressZ2;
    public final byte[] bootloader;
    public int bootloaderAddress;
    public final byte[] bootloaderUpdater;
    public final int bootloaderUpdaterAddress;
    public final byte[] firmwareChecksum;
    public final byte[] firmwareChecksumZ2;
    public final byte[] bootloaderChecksum;

    /**
     * In this layout firmwareZ2 and firmwareChecksumZ2 stay null, so Arrays.equals against them
     * never matches a non-null device checksum.
     */
    BLEDeviceFirmwareBundle(String version, @NonNull byte[] firmware, int firmwareAddress,
                            @NonNull byte[] bootloader, int bootloaderAddress,
                            @NonNull byte[] bootloaderUpdater, int bootloaderUpdaterAddress) {
        this.version = version;
        this.firmware = firmware;
        this.firmwareAddress = firmwareAddress;
        this.bootloader = bootloader;
        this.bootloaderAddress = bootloaderAddress;

        this.firmwareZ2 = null;
        this.firmwareAddressZ2 = 0;

        this.bootloaderUpdater = bootloaderUpdater;
        this.bootloaderUpdaterAddress = bootloaderUpdaterAddress;

        this.firmwareChecksumZ2 = null;

        CRC32 crcFirmware = new CRC32();
        crcFirmware.update(firmware, 0, firmware.length);
        // getValue returns the unsigned 32-bit CRC as a long, and the int cast keeps exactly those
        // 32 bits. For example, 0xFFFFFFFFL becomes -1 before intToBytes spreads it over four
        // bytes.
        this.firmwareChecksum = ByteUtils.intToBytes((int) crcFirmware.getValue(), 4);

        CRC32 crcBootloader = new CRC32();
        crcBootloader.update(bootloader, 0, bootloader.length);
        this.bootloaderChecksum = ByteUtils.intToBytes((int) crcBootloader.getValue(), 4);
    }

    /**
     * This layout has no bootloader updater, its two unused addresses are 0, and all three images
     * are checksummed.
     */
    BLEDeviceFirmwareBundle(String version, @NonNull byte[] firmware, int firmwareAddress,
                            @NonNull byte[] firmwareZ2, int firmwareAddressZ2, @NonNull byte[] bootloader) {
        this.version = version;
        this.firmware = firmware;
        this.firmwareAddress = firmwareAddress;
        this.firmwareZ2 = firmwareZ2;
        this.firmwareAddressZ2 = firmwareAddressZ2;
        this.bootloader = bootloader;
        bootloaderAddress = 0;

        this.bootloaderUpdater = null;
        bootloaderUpdaterAddress = 0;

        CRC32 crcFirmware = new CRC32();
        crcFirmware.update(firmware, 0, firmware.length);
        this.firmwareChecksum = ByteUtils.intToBytes((int) crcFirmware.getValue(), 4);

        CRC32 crcFirmwareZ2 = new CRC32();
        crcFirmwareZ2.update(firmwareZ2, 0, firmwareZ2.length);
        this.firmwareChecksumZ2 = ByteUtils.intToBytes((int) crcFirmwareZ2.getValue(), 4);

        CRC32 crcBootloader = new CRC32();
        crcBootloader.update(bootloader, 0, bootloader.length);
        this.bootloaderChecksum = ByteUtils.intToBytes((int) crcBootloader.getValue(), 4);
    }
}
