/*
 * Holds the state, unlock and firmware-update behaviour shared by single lighting devices built on
 * BLEDevice. Two project maps keyed by string track animations already on the device and those
 * waiting to be sent, and triggerIndex marks the playing one, which getCurrentlyPlaying looks up
 * in the uploaded map. sendUnlock derives a cypher from the device id bytes with buildCypher and
 * queues an unlocking message from a background thread. update reads the update flags under the
 * registration flow lock, then hands the work to the manager's firmware updater.
 */
package com.telberia.device.devicemanagement;

import android.util.Log;

import androidx.annotation.Keep;

import com.telberia.cloud.CreatorProject;
import com.telberia.cloud.model.LifecycleEvent;
import com.telberia.cloud.webAPIWrapper.EventClient;
import com.telberia.device.features.process.dataupload.FirmwareUpdateListener;
import com.telberia.device.features.process.epoch.SetEpochListener;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.device.DeviceType;
import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.device.utils.firmware.UnsupportedDeviceException;

import java.util.HashMap;

@Keep
public abstract class BLESingleLightingDevice extends BLEDevice {
    private static final String TAG = "BLESingleLightingDevice";
    /**
     * Projects the device holds, keyed by string; getCurrentlyPlaying searches only this map.
     */
    protected HashMap<String, CreatorProject> localAnimationsUploaded = new HashMap<>();
    /**
     * Projects waiting to be sent; in this class only its getter reads it.
     */
    protected HashMap<String, CreatorProject> localAnimationsToUpload = new HashMap<>();
    /**
     * Trigger index of the playing project, where -1 means nothing plays and getCurrentlyPlaying
     * returns null.
     */
    protected int triggerIndex = -1;

    BLESingleLightingDevice(DeviceId deviceId, String name, String mac, BLEDevicesManager<? extends BLEDevice> bleDevicesManager, DeviceType deviceType) {
        super(deviceId, name, mac, bleDevicesManager, deviceType);
    }

    // Derives the 16-byte unlock cypher by XOR-ing pairs of the device id bytes.
    @Override
    protected byte[] buildCypher(byte[] deviceIdBytes) {
        // Only bytes 0 to 7 of the id are read, so a shorter array throws
        // ArrayIndexOutOfBoundsException. Each output byte is the XOR of two id bytes; for
        // example, id bytes 0 and 2 of 0x0F and 0xF0 give cypher[0] = 0xFF. Because XOR is
        // symmetric, cypher[2] always equals cypher[0].
        byte[] cypher = new byte[16];
        cypher[0] = (byte) (deviceIdBytes[0] ^ deviceIdBytes[2]);
        cypher[1] = (byte) (deviceIdBytes[1] ^ deviceIdBytes[4]);
        cypher[2] = (byte) (deviceIdBytes[2] ^ deviceIdBytes[0]);
        cypher[3] = (byte) (deviceIdBytes[3] ^ deviceIdBytes[7]);
        cypher[4] = (byte) (deviceIdBytes[4] ^ deviceIdBytes[6]);
        cypher[5] = (byte) (deviceIdBytes[5] ^ deviceIdBytes[1]);
        cypher[6] = (byte) (deviceIdBytes[6] ^ deviceIdBytes[3]);
        cypher[7] = (byte) (deviceIdBytes[7] ^ deviceIdBytes[2]);
        byte byte0 = deviceIdBytes[0];
        byte byte1 = deviceIdBytes[1];
        cypher[8] = (byte) (byte0 ^ byte1);
        cypher[9] = (byte) (byte1 ^ deviceIdBytes[5]);
        byte byte2 = deviceIdBytes[2];
        cypher[10] = (byte) (byte2 ^ byte2);
        byte byte3 = deviceIdBytes[3];
        byte byte4 = deviceIdBytes[4];
        cypher[11] = (byte) (byte3 ^ byte4);
        byte firstByte = deviceIdBytes[0];
        cypher[12] = (byte) (firstByte ^ byte4);
        byte byte5 = deviceIdBytes[5];
        cypher[13] = (byte) (byte5 ^ deviceIdBytes[7]);
        cypher[14] = (byte) (deviceIdBytes[6] ^ deviceIdBytes[3]);
        cypher[15] = (byte) (deviceIdBytes[7] ^ byte5);
        return cypher;
    }

    /**
     * Scans the uploaded projects for one whose trigger index matches. If several match, HashMap
     * iteration order decides which one is returned. Null comes back when none matches or when
     * triggerIndex is -1.
     */
    CreatorProject getCurrentlyPlaying() {
        if (this.triggerIndex != -1) {
            for (CreatorProject creatorProject : this.localAnimationsUploaded.values()) {
                if (creatorProject.getTriggerIndex() == this.triggerIndex) {
                    return creatorProject;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Does nothing for this device type, so the given listener is never called back.
     */
    @Override
    public void onInternetTimeAvailable(SetEpochListener setEpochListener) {
    }

    /**
     * Any value is stored as is; passing -1 makes getCurrentlyPlaying return null.
     */
    void setCurrentlyPlaying(int triggerIndex) {
        this.triggerIndex = triggerIndex;
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers alter this device's
     * state directly.
     */
    HashMap<String, CreatorProject> getLocalAnimationsUploaded() {
        return this.localAnimationsUploaded;
    }

    HashMap<String, CreatorProject> getLocalAnimationsToUpload() {
        return this.localAnimationsToUpload;
    }

    @Override
    protected void sendUnlock() {
        // The work runs on a new thread, so the caller does not block during the 100 ms pause
        // before the message is queued.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    Log.e(BLESingleLightingDevice.TAG, "InterruptedException " + e.getMessage());
                }
                // The manager is cast to BLESingleLightingManager, so any other manager type
                // throws ClassCastException on this thread. In admin or ping mode the device's own
                // pairing id is sent with the cypher; otherwise the manager's pairing id is used.
                if (((BLESingleLightingManager) BLESingleLightingDevice.this.bleDevicesManager).isAdminModeEnable() || ((BLESingleLightingManager) BLESingleLightingDevice.this.bleDevicesManager).isModePing) {
                    Log.d(BLESingleLightingDevice.TAG, "Get pairingId with MODE " + ByteUtils.toHex(BLESingleLightingDevice.this.getDeviceId().getPairingId()));
                    BLESingleLightingDevice device = BLESingleLightingDevice.this;
                    device.putMessage(MessageBuilder.buildUnlocking(device.buildCypher(device.getDeviceId().toByteArray()), BLESingleLightingDevice.this.getDeviceId().getPairingId()));
                    return;
                }
                Log.d(BLESingleLightingDevice.TAG, "Get pairingId " + ByteUtils.toHex(BLESingleLightingDevice.this.bleDevicesManager.getPairingId()));
                BLESingleLightingDevice device = BLESingleLightingDevice.this;
                device.putMessage(MessageBuilder.buildUnlocking(device.buildCypher(device.getDeviceId().toByteArray()), BLESingleLightingDevice.this.bleDevicesManager.getPairingId()));
            }
        }).start();
    }

    @Override
    public boolean update(FirmwareUpdateListener firmwareUpdateListener) {
        // Only the update checks run under the registration flow lock.
        registrationFlowLock("update");
        // The finally block releases the lock on both the early return and the fall-through, so
        // the lock is held only while the two flags are read.
        try {
            if (!this.requiresUpdate || !this.updatePossible) {
                return false;
            }
        } finally {
            registrationFlowUnlock("update");
        }
        // A device still in its bootloader is recorded as a RECOVERY lifecycle event before the
        // updater starts.
        if (isInBootloader()) {
            EventClient.Companion.registerLifecycleEvent(getDeviceId().getSerialNumber(), LifecycleEvent.RECOVERY, "");
        }
        try {
            // Returns true once execute returns. The listener is handed to the updater along with
            // this device and the manager.
            this.bleDevicesManager.getFirmwareManager(getDeviceId()).getUpdater(this.bleDevicesManager, this, firmwareUpdateListener, 256, 10000).execute();
            return true;
        } catch (UnsupportedDeviceException e) {
            throw new IllegalStateException("This should not happen", e);
        }
    }
}
