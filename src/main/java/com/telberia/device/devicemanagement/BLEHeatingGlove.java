/*
 * Models one heating glove of a pair. It derives a 16-byte value from a pass array, and it tells
 * whether the glove runs a known bootloader by comparing its firmware checksum with the firmware
 * manager's bundles. It also starts firmware updates through that manager. The flag and checksum
 * checks run under the registration flow lock, which a finally block releases. A GloveState object
 * kept per glove receives the heat settings and level written by the manager.
 */
package com.telberia.device.devicemanagement;

import android.util.Log;

import androidx.annotation.Keep;

import com.bugsnag.android.Bugsnag;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.GloveState;
import com.telberia.device.features.process.dataupload.FirmwareUpdateListener;
import com.telberia.device.features.process.epoch.SetEpochListener;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.device.DeviceType;
import com.telberia.device.utils.firmware.BLEDeviceFirmwareBundle;
import com.telberia.device.utils.firmware.UnsupportedDeviceException;

import java.util.Arrays;

@Keep
public class BLEHeatingGlove extends BLEOrientedDevice {

    private static final String TAG = BLEHeatingGlove.class.getName();
    private GloveState gloveState = new GloveState();

    BLEHeatingGlove(DeviceId deviceId, String name, String mac, BLEDevicesManager<? extends BLEDevice> bleDevicesManager) {
        super(deviceId, name, mac, bleDevicesManager, DeviceType.HEATING_GLOVES_DEVICE_TYPE);
    }

    /**
     * Each output byte is the XOR of two of the first eight pass bytes. Pass therefore needs at
     * least eight entries, or an ArrayIndexOutOfBoundsException is thrown. Bytes past index 7 are
     * ignored, and the result is always 16 bytes long.
     */
    @Override
    protected byte[] buildCypher(byte[] pass) {
        byte[] rand = new byte[16];

        rand[0] = (byte) (pass[0] ^ pass[2]);
        rand[1] = (byte) (pass[1] ^ pass[4]);

        rand[2] = (byte) (pass[2] ^ pass[0]);
        rand[3] = (byte) (pass[3] ^ pass[7]);

        rand[4] = (byte) (pass[4] ^ pass[6]);
        rand[5] = (byte) (pass[5] ^ pass[1]);

        rand[6] = (byte) (pass[6] ^ pass[3]);
        rand[7] = (byte) (pass[7] ^ pass[2]);

        rand[8] = (byte) (pass[0] ^ pass[1]);
        rand[9] = (byte) (pass[1] ^ pass[5]);

        rand[10] = (byte) (pass[2] ^ pass[2]);
        rand[11] = (byte) (pass[3] ^ pass[4]);

        rand[12] = (byte) (pass[0] ^ pass[4]);
        rand[13] = (byte) (pass[5] ^ pass[7]);

        rand[14] = (byte) (pass[6] ^ pass[3]);
        rand[15] = (byte) (pass[7] ^ pass[5]);

        return rand;
    }

    /**
     * Returns true as soon as the current firmware checksum matches a bootloader checksum. An
     * UnsupportedDeviceException is reported to Bugsnag and yields false.
     */
    @Override
    public boolean isInBootloader() {
        String methodTAG = "isInBootloader";
        registrationFlowLock(methodTAG);
        try {
            // Checks the latest bootloader checksum first, then the previous ones
            if (Arrays.equals(this.getBleDeviceFirmwareChecksums().firmwareChecksum, bleDevicesManager.getFirmwareManager(getDeviceId()).getLatestBleDeviceFirmwareBundle(this.getDeviceId()).bootloaderChecksum)) {
                return true;
            }
            for (BLEDeviceFirmwareBundle bleDeviceFirmwareBundle : bleDevicesManager.getFirmwareManager(getDeviceId()).getPreviousBleDeviceFirmwareBundles(this.getDeviceId())) {
                if (Arrays.equals(this.getBleDeviceFirmwareChecksums().firmwareChecksum, bleDeviceFirmwareBundle.bootloaderChecksum)) {
                    return true;
                }
            }
        } catch (UnsupportedDeviceException e) {
            Bugsnag.notify(e);
        } finally {
            // The unlock sits in finally, so the early returns and the exception path all release
            // the lock.
            registrationFlowUnlock(methodTAG);
        }
        return false;
    }

    @Override
    public void onInternetTimeAvailable(SetEpochListener setEpochListener) {

    }

    /**
     * Depends only on the current orientation, which setOrientation can change after construction;
     * RIGHT and UNKNOWN both give false.
     */
    public boolean isLeft() {
        return this.getOrientation() == PairOrientation.LEFT;
    }

    @Override
    protected void sendUnlock() {
        super.sendUnlock();
    }

    /**
     * Checks requiresUpdate and updatePossible under the registration lock. It releases the lock
     * before the updater is built and executed, so the lock is not held during that step.
     */
    @Override
    public boolean update(FirmwareUpdateListener firmwareUpdateListener) {
        final String methodTAG = "update";

        registrationFlowLock(methodTAG);
        try {
            if (!(this.requiresUpdate && this.updatePossible)) {
                Log.e(TAG, "Update: " + requiresUpdate + " " + updatePossible);
                return false;
            }
        } finally {
            registrationFlowUnlock(methodTAG);
        }

        try {
            // Hardware version 2 or higher uses a batch size of 256. Version 1 or lower uses 1024
            // and first asks the manager to lower the BLE transmission rate; for example, version
            // 1 gives 1024 plus the rate request.
            int batchSize = (getDeviceId().getHardwareVersion() > 1) ? 256 : 1024;
            if (getDeviceId().getHardwareVersion() <= 1) {
                bleDevicesManager.requestBleTransmissionRateDiminution();
            }
            bleDevicesManager.getFirmwareManager(getDeviceId()).getUpdater(
                    bleDevicesManager,
                    this,
                    firmwareUpdateListener,
                    batchSize,
                    10000
            ).execute();
            // True means the updater was started, not that the update finished.
            return true;
        } catch (UnsupportedDeviceException e) {
            // UnsupportedDeviceException is rethrown unchecked, so this method returns false only
            // when the flag check fails.
            throw new IllegalStateException("This should not happen", e);
        }
    }

    /**
     * Returns the same GloveState instance each time, so changes made through it are seen by every
     * later caller.
     */
    public GloveState getGloveState(){
        return this.gloveState;

    }
}
