/*
 * Checks how single-lighting monitoring reacts to a device status message, using a bare manager
 * subclass and an anonymous device built in the test rather than a scanned one. The test stores a
 * checksum in the manager's preferences and starts the monitoring with a listener that writes two
 * of its callbacks into the shared events list. It then hands status payloads straight to
 * onNewMessage. A checksum other than the stored one must only ask for an animations update, while
 * the stored one must also set the trigger index and the mode.
 */
package com.telberia.device.devicemanagement;

import static org.junit.Assert.assertEquals;

import com.telberia.cloud.CreatorProject;
import com.telberia.cloud.helper.CloudRequestListener;
import com.telberia.cloud.model.License;
import com.telberia.cloud.webAPIWrapper.StudioClient;
import com.telberia.device.GlovePairTest;
import com.telberia.device.enums.DeviceMode;
import com.telberia.device.features.process.monitoring.SingleLightingDeviceMonitoring;
import com.telberia.device.features.process.monitoring.SingleLightingMonitoringListener;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.device.DeviceType;
import com.telberia.device.utils.networktime.InternetTimeReader;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Lighting monitoring (J8). The app makes no lighting device (a lighting app supplies the manager
 * and device classes), so minimal ones are made here, and the device's status (0x33) is fed to
 * the monitoring directly.
 */
public class LightingMonitoringTest extends GlovePairTest {

    @Test
    public void statusCrcAsksForAnimationsOrPlaysOn() throws Exception {
        install(1);
        // The helper has to exist before the manager is built, because the Lighting constructor
        // reads its permissions manager.
        newHelper(quiet);
        Lighting manager = new Lighting(helper);
        // The trailing braces make an anonymous subclass with nothing overridden; the three id
        // arrays are left zero-filled.
        BLESingleLightingDevice device = new BLESingleLightingDevice(new DeviceId(new byte[8], new byte[3], new byte[2]),
                "lighting", "00:11:22:33:44:55", manager, DeviceType.LIGHTUP) {};
        // Set by hand because canCreateBLEDevice below returns false, so no scan would ever supply
        // a device.
        manager.currentBLEDevice = device;
        // commit writes synchronously, so the checksum 0x12345678 is stored before the monitoring
        // starts and compares against it.
        manager.getPrefs().edit().putInt("localChecksum", 0x12345678).commit();
        SingleLightingDeviceMonitoring<?> monitoring = new SingleLightingDeviceMonitoring<>(device, manager, new SingleLightingMonitoringListener() {
            // Only these two callbacks record anything, so other monitoring callbacks cannot add
            // entries and break the exact list comparisons.
            @Override public void onRequiresAnimationsUpdate() { events.add("animations update"); }
            @Override public void onAnimationPlaying() { events.add("playing"); }
            @Override public void onNewAnimationsAvailable() {}
            @Override public void onDeviceStatusChanged() {}
            @Override public void onBatteryLevel(int level, boolean plugged) {}
            @Override public void onDeviceTimeStateChanged(boolean set) {}
        });
        monitoring.execute();
        waitFor(() -> !monitoring.isCompleted(), TIMEOUT_MS);
        byte status = MessageInfo.DEVICE_TO_SMARTPHONE_SEND_STATUS.getMessageId();

        // [trigger][mode][crc:4]: a CRC other than the stored one asks for the animations and plays nothing.
        monitoring.onNewMessage(device, status, new byte[]{3, 1, 0x12, 0x34, 0x56, 0x79});
        // Bytes 0x12 0x34 0x56 0x79 form 0x12345679, one more than the stored 0x12345678, so only
        // the update is asked for: triggerIndex keeps its -1 and the mode stays STANDARD.
        assertEquals(List.of("animations update"), events);
        assertEquals(-1, device.triggerIndex);
        assertEquals(DeviceMode.STANDARD, device.getMode());
        // The stored CRC plays trigger 3 on, in mode 1.
        monitoring.onNewMessage(device, status, new byte[]{3, 1, 0x12, 0x34, 0x56, 0x78});
        // With the matching checksum, trigger byte 3 becomes triggerIndex 3 and mode byte 1
        // becomes ECO, and "playing" is appended after the earlier entry.
        assertEquals(List.of("animations update", "playing"), events);
        assertEquals(3, device.triggerIndex);
        assertEquals(DeviceMode.ECO, device.getMode());
        // Stops the monitoring so that it does not outlive the test.
        monitoring.kill(false);
    }

    /** A lighting manager with nothing of its own. */
    private static class Lighting extends BLESingleLightingManager<BLESingleLightingDevice, StudioClient> {
        Lighting(HeatingGlovesHelper helper) {
            // Passes the test helper's permissions manager and a fresh InternetTimeReader.
            super(RuntimeEnvironment.getApplication(), helper.permissionsManager, new InternetTimeReader());
        }

        /**
         * These hooks do nothing or return null, so the monitoring runs with no sign-in, preset
         * animations, creator projects or local program file.
         */
        @Override void hidePresetProjects(List<CreatorProject> allAnimations) {}
        @Override void addPresetAnimationsPriorityOne(JSONArray array) {}
        @Override void addPresetAnimationsPriorityTwo(JSONArray array) {}
        @Override void addPresetAnimationsPriorityThree(JSONArray array) {}
        @Override void assignTriggerIndex(List<CreatorProject> creatorProjects) {}
        @Override void signIn(CloudRequestListener<License> listener) {}
        @Override void getCreatorProjects(CloudRequestListener<String> listener) {}
        @Override CreatorProject initProdCreatorProject() { return null; }
        @Override byte[] loadLocalProdFile() { return null; }
        @Override protected boolean canCreateBLEDevice(DeviceId deviceId, String name, String mac, byte[] record) { return false; }
        @Override protected BLESingleLightingDevice createBLEDevice(DeviceId deviceId, String name, String mac, byte[] record) { return null; }
        @Override void onLostDevice(BLESingleLightingDevice device) {}
    }
}
