package com.telberia.device.devicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telberia.device.GlovePairTest;
import com.telberia.device.enums.CallStatus;
import com.telberia.device.enums.PairOrientation;

import org.junit.Test;

/**
 * The app's firmware update entry points, one per hardware kind: updateDevice through
 * FirmwareManager (packages.json) and updateDevices through DualFirmwareManager (firmwares.json).
 */
public class FirmwareUpdateEntryTest extends GlovePairTest {

    @Test
    public void outdatedSingleImageGloveIsUpdatedThroughUpdateDevice() throws Exception {
        connectPair(1, true, false);
        assertTrue(events.contains("requires update LEFT true"));
        assertFalse(helper.isReady());

        assertEquals(CallStatus.INITIATED, helper.updateDevice(PairOrientation.LEFT, updateListener));
        // Flashed through the bootloader (go to bootloader, download, status), the glove comes back up to date.
        assertResult("done", 30000);
        assertTrue(gloves.left().received().contains(0x0B));
        waitFor(() -> helper.isReady(), 10000);
    }

    @Test
    public void outdatedDualProgramPairIsUpdatedThroughUpdateDevices() throws Exception {
        connectPair(2, true, true);
        assertTrue(events.contains("requires update RIGHT true"));

        assertEquals(CallStatus.INITIATED, helper.updateDevices(updateListener));
        assertResult("done", 30000);
        waitFor(() -> helper.isReady(), 10000);
    }
}
