package com.telberia.device.utils.firmware;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.devicemanagement.BLEDevicesManager;
import com.telberia.device.features.process.ProcessFeature;
import com.telberia.device.features.process.dataupload.FirmwareUpdate;
import com.telberia.device.features.process.dataupload.FirmwareUpdateListener;
import com.telberia.device.model.device.BLEDeviceFirmwareChecksums;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the packages JSON once at construction. For each hardware version it lazily builds the
 * latest bundle and the list of older ones. The maps are plain HashMaps with no locking.
 */
public class FirmwareManager {
    static final String TAG = "FirmwareManager";
    static final boolean DEBUG = false;

    final Context context;

    /**
     * Filled only on success. A version whose build failed, or that has no entries, stays absent,
     * so every later lookup reads the assets again.
     */
    private final Map<Byte, BLEDeviceFirmwareBundle> latestFirmwareBundleMap = new HashMap<>();

    private final Map<Byte, List<BLEDeviceFirmwareBundle>> previousFirmwareBundlesMap = new HashMap<>();
    private final JSONObject packagesJson;

    FirmwareManager(Context context) {
        this.context = context;
        try {
            // readPackagesFile is overridable and runs here, before any subclass field is
            // assigned.
            packagesJson = new JSONObject(readPackagesFile(""));
        } catch (JSONException e) {
            throw new IllegalStateException("Could not parse file");
        }
    }

    public FirmwareManager(Context context, String prefix) {
        this.context = context;
        try {
            packagesJson = new JSONObject(readPackagesFile(prefix));
        } catch (JSONException e) {
            throw new IllegalStateException("Could not parse file");
        }
    }

    private void buildLatestFirmwareBundle(byte hardwareVersion) {
        // Negative bytes format as unsigned, so (byte) 0xA5 gives the lookup key "A5".
        final String hardwareVersionHex = String.format("%02X", hardwareVersion);

        JSONArray firmwaresJSONArray = getFirmwareInfo(hardwareVersionHex);
        if (firmwaresJSONArray == null) {
            return;
        }

        try {
            // The last array entry is taken as the latest release.
            BLEDeviceFirmwareBundle latestFirmware = extractFirmwareData(firmwaresJSONArray.getJSONObject(firmwaresJSONArray.length() - 1));
            latestFirmwareBundleMap.put(hardwareVersion, latestFirmware);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "buildLatestFirmwareBundle: error while getting files for hardware: " + hardwareVersionHex, e);
        }
    }

    private void buildPreviousFirmwareBundles(byte hardwareVersion) {
        final String hardwareVersionHex = String.format("%02X", hardwareVersion);

        JSONArray firmwaresJSONArray = getFirmwareInfo(hardwareVersionHex);
        if (firmwaresJSONArray == null) {
            return;
        }

        try {
            //every entry except the last one is added at the front,
            //  so the list holds the previous versions from newest to oldest
            LinkedList<BLEDeviceFirmwareBundle> previousFirmwaresList = new LinkedList<>();
            // The loop stops before the last entry, so a one-entry array gives an empty list
            // rather than a missing one. If any entry fails, nothing is stored for that version.
            for (int i = 0; i < firmwaresJSONArray.length() - 1; ++i) {
                previousFirmwaresList.addFirst(extractFirmwareData(firmwaresJSONArray.getJSONObject(i)));
            }
            previousFirmwareBundlesMap.put(hardwareVersion, previousFirmwaresList);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "buildPreviousFirmwareBundles: error while getting files for hardware: " + hardwareVersionHex, e);
        }
    }

    /**
     * Returns null both for a missing key and for an empty array; callers treat the two alike.
     */
    @Nullable
    private JSONArray getFirmwareInfo(String hardwareVersionHex) {
        JSONArray firmwaresJSONArray;
        try {
            firmwaresJSONArray = packagesJson.getJSONArray(hardwareVersionHex);
        } catch (JSONException e) {
            return null;
        }

        if (firmwaresJSONArray.length() == 0) {
            return null;
        }

        return firmwaresJSONArray;
    }

    /**
     * Each entry needs name, firmware, firmwareAddr, bootloader, bootloaderAddr, bootloaderUpdater
     * and bootloaderUpdaterAddr. A missing key or asset throws, and the caller then stores nothing
     * for that hardware version.
     */
    @NonNull
    BLEDeviceFirmwareBundle extractFirmwareData(@NonNull JSONObject firmwareJSONObject) throws IOException, JSONException {
        final String firmwarePath = firmwareJSONObject.getString("firmware");
        final int firmwareAddress = firmwareJSONObject.getInt("firmwareAddr");

        String bootloaderPath;
        int bootloaderAddress;

        final String bootloaderUpdaterPath;
        int bootloaderUpdaterAddress;

        bootloaderPath = firmwareJSONObject.getString("bootloader");
        bootloaderAddress = firmwareJSONObject.getInt("bootloaderAddr");
        bootloaderUpdaterPath = firmwareJSONObject.getString("bootloaderUpdater");
        bootloaderUpdaterAddress = firmwareJSONObject.getInt("bootloaderUpdaterAddr");

        try (
                InputStream firmwareStream = context.getAssets().open(firmwarePath);
                InputStream bootloaderStream = context.getAssets().open(bootloaderPath);
                InputStream bootloaderUpdaterStream = context.getAssets().open(bootloaderUpdaterPath)
        ) {
            byte[] firmware = ByteUtils.toByteArray(firmwareStream);
            byte[] bootloader = ByteUtils.toByteArray(bootloaderStream);
            byte[] bootloaderUpdaterData = ByteUtils.toByteArray(bootloaderUpdaterStream);

            return new BLEDeviceFirmwareBundle(firmwareJSONObject.getString("name"), firmware, firmwareAddress, bootloader, bootloaderAddress, bootloaderUpdaterData, bootloaderUpdaterAddress);
        }
    }

    /**
     * Returns the latest version of the firmware available for a device using the device's hardware version
     *
     * @param deviceId - device's unique identifier
     * @return The firmware bundle related to the device's hardware version
     */
    @NonNull
    public BLEDeviceFirmwareBundle getLatestBleDeviceFirmwareBundle(DeviceId deviceId) {
        byte hardwareVersion = deviceId.getHardwareVersion();

        if(!latestFirmwareBundleMap.containsKey(hardwareVersion)) {
            buildLatestFirmwareBundle(hardwareVersion);
        }

        BLEDeviceFirmwareBundle latestFirmwareVersion = latestFirmwareBundleMap.get(hardwareVersion);
        // sneakyThrow's type parameter is inferred as RuntimeException, so callers that catch
        // UnsupportedDeviceException need another declared source in the same try. The
        // RuntimeException return type lets the next line use throw, so the compiler sees the path
        // end.
        if (latestFirmwareVersion == null) {
            // the checked exception is thrown without being declared
            throw sneakyThrow(new UnsupportedDeviceException("Could not find a matching firmware bundle: " + deviceId));
        }

        return latestFirmwareVersion;
    }

    /**
     * Returns list of previous versions of the firmware available for a device using the device's hardware version
     *
     * @param deviceId - device's unique identifier
     * @return List containing all the firmware bundles before the latest one for the device's hardware version
     */
    @NonNull
    public List<BLEDeviceFirmwareBundle> getPreviousBleDeviceFirmwareBundles(DeviceId deviceId) throws UnsupportedDeviceException {
        byte hardwareVersion = deviceId.getHardwareVersion();

        if(!previousFirmwareBundlesMap.containsKey(hardwareVersion)) {
            buildPreviousFirmwareBundles(hardwareVersion);
        }

        List<BLEDeviceFirmwareBundle> previousFirmwareVersions = previousFirmwareBundlesMap.get(hardwareVersion);

        // This is null only when the build failed or the key is absent. An empty list means a
        // supported version with a single release.
        if (previousFirmwareVersions == null) {
            throw new UnsupportedDeviceException("Could not find firmware bundles for: " + deviceId);
        }

        return previousFirmwareVersions;
    }

    public ProcessFeature getUpdater(@NonNull BLEDevicesManager<? extends BLEDevice> bleDevicesManager, @NonNull BLEDevice bleDevice, @NonNull FirmwareUpdateListener listener, int programPageSize, int stepTimeout) throws UnsupportedDeviceException {
        return new FirmwareUpdate(bleDevicesManager, bleDevice, listener, programPageSize, stepTimeout);
    }

    /**
     * Checks if the passed hardwareVersion is supported.
     *
     * @param hardwareVersion - The hardware version to check
     * @return returns true if the hardwareVersion is in the list of supported versions
     */
    public boolean hardwareVersionSupported(byte hardwareVersion) {
        // Only the latest bundle decides support, and building it reads every asset of that entry.
        if(!latestFirmwareBundleMap.containsKey(hardwareVersion)) {
            buildLatestFirmwareBundle(hardwareVersion);
        }
        return latestFirmwareBundleMap.get(hardwareVersion) != null;
    }

    @NonNull
    protected String readPackagesFile(String prefix) {
        //the prefix is not used by this implementation
        String filePath = Properties.PACKAGES_FILENAME;
        try (InputStream file = context.getAssets().open(filePath)) {
            int size = file.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            file.read(buffer);
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalStateException("Could not read file", ex);
        }
    }

    /**
     * Checks if specified device require a bootloader update
     * @return true if current bootloader checksum is different from the latest available
     */
    public boolean requiresBootloaderUpdate(DeviceId deviceId, BLEDeviceFirmwareChecksums firmwareChecksums) {
        //if checksum differ from the latest, ble device require a bootloader update
        BLEDeviceFirmwareBundle latestBleDeviceFirmwareBundle = getLatestBleDeviceFirmwareBundle(deviceId);
        // This can throw UnsupportedDeviceException without declaring it, through
        // getLatestBleDeviceFirmwareBundle.
        return !Arrays.equals(firmwareChecksums.bootloaderChecksum, latestBleDeviceFirmwareBundle.bootloaderChecksum);
    }

    /**
     * Checks if specified device require a firmware update
     *
     * @param deviceId          - device's unique identifier
     * @param firmwareChecksums - object containing the checksums of the firmware and bootloader read from device
     * @return RequiredUpdateType - enum defining if the update is needed
     */
    public RequiredUpdateType requiresUpdate(DeviceId deviceId, BLEDeviceFirmwareChecksums firmwareChecksums) throws UnsupportedDeviceException {
        BLEDeviceFirmwareBundle latestBleDeviceFirmwareBundle = getLatestBleDeviceFirmwareBundle(deviceId);

        // If both checksums match the latest, no update is required
        if (Arrays.equals(firmwareChecksums.firmwareChecksum, latestBleDeviceFirmwareBundle.firmwareChecksum) && Arrays.equals(firmwareChecksums.bootloaderChecksum, latestBleDeviceFirmwareBundle.bootloaderChecksum)) {

            return RequiredUpdateType.NONE;
        }

        // If checksum differ from the latest, ble device may be updated
        for (BLEDeviceFirmwareBundle bleDeviceResourceVersion : getPreviousBleDeviceFirmwareBundles(deviceId)) {
            // Both checksums must match the same bundle. Firmware from one release with the
            // bootloader of another falls through to UPDATE_NOT_POSSIBLE.
            if (Arrays.equals(firmwareChecksums.firmwareChecksum, bleDeviceResourceVersion.firmwareChecksum) && Arrays.equals(firmwareChecksums.bootloaderChecksum, bleDeviceResourceVersion.bootloaderChecksum)) {
                return RequiredUpdateType.UPDATE_POSSIBLE;
            }
        }

        return RequiredUpdateType.UPDATE_NOT_POSSIBLE;
    }

    /**
     * The cast to T erases to Throwable, so it never fails and the original exception is thrown
     * unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
