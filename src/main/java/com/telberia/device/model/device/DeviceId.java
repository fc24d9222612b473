/*
 * Holds a device's serial number, a 3-byte pattern id, additional bytes and a pairing id, built
 * either from raw arrays or from a 26-character hex string. Identity rests on the serial number
 * alone: equals and hashCode compare only it, so two ids that differ in pattern, additional or
 * pairing bytes still count as the same device. The pattern id is split using the scan-record
 * sizes in Properties into a 2-byte product id and a trailing hardware byte.
 */
package com.telberia.device.model.device;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;

import java.util.Arrays;

@Keep
public class DeviceId {


    private final byte[] serialNumber;
    private final byte[] patternId;
    private final byte[] additional;
    private final byte[] pairingId;

    @Keep
    public DeviceId(byte[] serialNumber, byte[] patternId, byte[] additional, byte[] pairingId) {
        // Only the serial's presence and a pattern id of exactly 3 bytes are checked; the serial's
        // length, additional and pairingId may be anything, null included.
        if (serialNumber==null)
            throw new WrongDeviceIdFormat();
        if (patternId==null || patternId.length!=3)
            throw new WrongDeviceIdFormat();
        this.serialNumber = serialNumber;
        this.patternId = patternId;
        this.additional = additional;
        this.pairingId = pairingId;
    }

    @Keep
    public DeviceId(byte[] serialNumber, byte[] patternId, byte[] additional) {
        if (serialNumber==null)
            throw new WrongDeviceIdFormat();
        if (patternId==null || patternId.length!=3)
            throw new WrongDeviceIdFormat();
        this.serialNumber = serialNumber;
        this.patternId = patternId;
        // Without a pairing id this constructor stores an empty array rather than null.
        this.pairingId = new byte[]{};
        this.additional = additional;
    }

    /**
     * 26 hex characters make 13 bytes, so after the 8-byte serial and the 3-byte pattern id the
     * additional data is always exactly 2 bytes; any other length throws WrongDeviceIdFormat, and
     * the pairing id is left empty.
     */
    public DeviceId(@NonNull String hex) {
        // hex layout: 8-byte serial number, 3-byte pattern id, then the additional data
        if(hex.length()!= 26)
            throw new WrongDeviceIdFormat();
        this.serialNumber = ByteUtils.hexStringToByteArray(hex.substring(
                0,
                16
        ));
        this.patternId = ByteUtils.hexStringToByteArray(hex.substring(
                16,
                22
        ));
        this.additional = ByteUtils.hexStringToByteArray(hex.substring(
                22
        ));
        this.pairingId = new byte[]{};
    }


    @Override
    public String toString() {
        // The pairing id is left out of the text form.
        return ByteUtils.toHex(serialNumber) + ByteUtils.toHex(patternId) + ByteUtils.toHex(additional);
    }

    public static class WrongDeviceIdFormat extends RuntimeException {}

    public byte[] toByteArray() {
        return serialNumber;
    }

    public byte[] getProductId() {
        return Arrays.copyOf(patternId, Properties.SCAN_RECORD_PRODUCT_ID_SIZE);
    }

    public byte getHardwareVersion() {
        // Index 1 + 2 - 1 = 2 is the last of the three pattern bytes, the one that getProductId's
        // two-byte copy leaves out.
        return patternId[Properties.SCAN_RECORD_HARDWARE_ID_SIZE+Properties.SCAN_RECORD_PRODUCT_ID_SIZE-1];
    }

    public String getSerialNumber() {
        return ByteUtils.toHex(serialNumber);
    }

    public String getStringProductId() {
        return ByteUtils.toHex(getProductId());
    }

    public byte[] getAdditional() {
        return additional;
    }

    public byte[] getPairingId() {
        return pairingId;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(serialNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (o==null)
            return false;
        if (!(DeviceId.class.isAssignableFrom(o.getClass())))
            return false;
        DeviceId target = (DeviceId)o;
        return Arrays.equals(serialNumber, target.serialNumber);
    }
}
