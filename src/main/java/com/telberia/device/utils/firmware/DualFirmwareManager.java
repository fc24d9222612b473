/*
 * Loads dual-image firmware releases from a per-prefix packages file in the app assets and decides
 * whether a device needs an update by matching only its reported firmware checksum. Each release
 * entry becomes a bundle of two firmware images plus a recovery image. The base manager builds and
 * caches these per hardware version through extractFirmwareData. requiresUpdate checks the newest
 * bundle and then the earlier ones, and registers a recovery lifecycle event when the device
 * reports the recovery image's checksum. ProgramUpdate runs the actual update.
 */
package com.telberia.device.utils.firmware;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.telberia.cloud.model.LifecycleEvent;
import com.telberia.cloud.webAPIWrapper.EventClient;
import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.devicemanagement.BLEDevicesManager;
import com.telberia.device.features.process.ProcessFeature;
import com.telberia.device.features.process.dataupload.FirmwareUpdateListener;
import com.telberia.device.features.process.programupdate.ProgramUpdate;
import com.telberia.device.model.device.BLEDeviceFirmwareChecksums;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.utils.communication.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DualFirmwareManager extends FirmwareManager {
    private String prefix;

    /**
     * The super constructor already calls readPackagesFile(prefix) before this.prefix is assigned,
     * so that override must use its parameter rather than the field.
     */
    public DualFirmwareManager(Context context, @NonNull String prefix) {
        super(context, prefix);
        this.prefix = prefix;
    }

    @Override
    @NonNull
    BLEDeviceFirmwareBundle extractFirmwareData(@NonNull JSONObject firmwareJSONObject) throws IOException, JSONException {
        // Every key is required: a missing key throws JSONException and a missing asset throws
        // IOException. The base class logs either error, stores no bundle, and later lookups for
        // that hardware version report it unsupported.
        String firmware1Path = firmwareJSONObject.getString("firmware_1");
        int firmware1Address = firmwareJSONObject.getInt("firmware_addr_1");
        String firmware2Path = firmwareJSONObject.getString("firmware_2");
        int firmware2Address = firmwareJSONObject.getInt("firmware_addr_2");
        String recoveryPath = firmwareJSONObject.getString("recovery");
        // The three assets are opened in this order and closed in reverse order when the block
        // exits, even after an exception.
        try (InputStream firmware1Stream = context.getAssets().open(firmware1Path);
             InputStream firmware2Stream = context.getAssets().open(firmware2Path);
             InputStream recoveryStream = context.getAssets().open(recoveryPath)) {

            byte[] firmware1 = ByteUtils.toByteArray(firmware1Stream);
            byte[] firmware2 = ByteUtils.toByteArray(firmware2Stream);
            byte[] recovery = ByteUtils.toByteArray(recoveryStream);

            // the second image goes into the Z2 slot, the recovery image into the bootloader slot
            return new BLEDeviceFirmwareBundle(firmwareJSONObject.getString("name"), firmware1, firmware1Address,
                    firmware2, firmware2Address, recovery);
        }
    }

    /**
     * stepTimeout is not passed on; ProgramUpdate receives only programPageSize.
     */
    @Override
    public ProcessFeature getUpdater(@NonNull BLEDevicesManager<? extends BLEDevice> bleDevicesManager, @NonNull BLEDevice bleDevice, @NonNull FirmwareUpdateListener listener, int programPageSize, int stepTimeout) {
        return new ProgramUpdate(bleDevicesManager, bleDevice, programPageSize, listener);
    }

    @Override
    @NonNull
    protected String readPackagesFile(String prefix) {
        // use the passed prefix to decide which json file to read for the firmware packages
        String filePath = "firmwares" + prefix + ".json";
        Log.i(TAG, "ReadPackagesFile for firmware update from " + filePath);
        // A prefix of "_a" reads "firmwares_a.json". A read failure becomes an
        // IllegalStateException, which aborts the base constructor.
        try (InputStream file = context.getAssets().open(filePath)) {
            int size = file.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            file.read(buffer);
            return new String(buffer);
        } catch (IOException ex) {
            throw new IllegalStateException("Could not read file", ex);
        }
    }

    @Override
    public RequiredUpdateType requiresUpdate(DeviceId deviceId, BLEDeviceFirmwareChecksums checksums) throws UnsupportedDeviceException {
        // Fetched before anything else, so an unsupported hardware version throws
        // UnsupportedDeviceException even when the checksum is one of the two special values
        // below.
        BLEDeviceFirmwareBundle latestBleDeviceFirmwareBundle = getLatestBleDeviceFirmwareBundle(deviceId);

        // Only the device's firmware checksum is compared in this method; its bootloader checksum
        // is never looked at.
        if (Arrays.equals(checksums.firmwareChecksum, new byte[]{-1, -1, -1, -1})) {
            return RequiredUpdateType.UPDATE_POSSIBLE;
        }

        if (Arrays.equals(checksums.firmwareChecksum, new byte[]{0, 0, 0, 0})) {
            Log.d(TAG, "Requires update crc at 0");
            return RequiredUpdateType.NONE;
        }

        // A match with either firmware image of the newest release means the device is current.
        if (Arrays.equals(checksums.firmwareChecksum, latestBleDeviceFirmwareBundle.firmwareChecksum) || Arrays.equals(checksums.firmwareChecksum, latestBleDeviceFirmwareBundle.firmwareChecksumZ2)) {
            return RequiredUpdateType.NONE;
        } else if (Arrays.equals(checksums.firmwareChecksum, latestBleDeviceFirmwareBundle.bootloaderChecksum)) {
            EventClient.registerLifecycleEvent(deviceId.getSerialNumber(), LifecycleEvent.RECOVERY, "");
            return RequiredUpdateType.UPDATE_POSSIBLE; //update available but as recovery
        }

        // Previous bundles are ordered newest to oldest. For each one, the recovery match is
        // tested before the firmware match, and both return UPDATE_POSSIBLE; only the registered
        // event differs.
        for (BLEDeviceFirmwareBundle bleDeviceResourceVersion : getPreviousBleDeviceFirmwareBundles(deviceId)) {
            if (Arrays.equals(checksums.firmwareChecksum, bleDeviceResourceVersion.bootloaderChecksum)) {
                EventClient.registerLifecycleEvent(deviceId.getSerialNumber(), LifecycleEvent.RECOVERY, "");
                return RequiredUpdateType.UPDATE_POSSIBLE; //update available but as recovery
            }
            if (Arrays.equals(checksums.firmwareChecksum, bleDeviceResourceVersion.firmwareChecksum) || Arrays.equals(checksums.firmwareChecksum, bleDeviceResourceVersion.firmwareChecksumZ2)) {
                return RequiredUpdateType.UPDATE_POSSIBLE;
            }
        }

        // Reached when the checksum matches no image of any known release.
        return RequiredUpdateType.UPDATE_NOT_POSSIBLE;
    }
}
