/*
 * Pairs a firmware checksum with a bootloader checksum in two final fields that hold the arrays as
 * passed in.
 */
package com.telberia.device.model.device;

public class BLEDeviceFirmwareChecksums {
    public final byte[] firmwareChecksum;
    public final byte[] bootloaderChecksum;

    public BLEDeviceFirmwareChecksums(byte[] firmwareChecksum, byte[] bootloaderChecksum) {
        this.firmwareChecksum = firmwareChecksum;
        this.bootloaderChecksum = bootloaderChecksum;

    }
}
