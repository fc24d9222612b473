package com.telberia.device.features.process.dataupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telberia.device.GlovePairTest;
import com.telberia.device.enums.CallStatus;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.enums.UpdateError;

import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Firmware update of a hardware-1 glove (J4) through updateDevice and FirmwareManager, run by FirmwareUpdateStateMachine. */
public class FirmwareUpdateTest extends GlovePairTest {

    @Test
    public void outdatedGloveIsUpdated() throws Exception {
        connectPair(1, true, false);
        assertTrue(events.contains("requires update LEFT true"));
        assertFalse(helper.isReady());

        assertEquals(CallStatus.INITIATED, helper.updateDevice(PairOrientation.LEFT, updateListener));
        // Flashed through the bootloader (go to bootloader, download, status), the glove comes back up to date.
        assertResult("done", 30000);
        assertTrue(gloves.left().received().contains(0x0B));
        waitFor(() -> helper.isReady(), TIMEOUT_MS);
    }

    /** A link that drops without notice mid-transfer is seen as down; the update goes on once the glove is back. */
    @Test
    public void linkDroppedMidTransferTheUpdateGoesOn() throws Exception {
        connectPair(1, true, false);
        helper.updateDevice(PairOrientation.LEFT, updateListener);
        waitFor(() -> Collections.frequency(gloves.left().received(), 0x0F) >= 3, 30000);
        gloves.left().dropLink();

        assertResult("done", 60000);
    }

    @Test
    public void upToDateGloveNeedsNoUpdate() throws Exception {
        connectPair(1);
        helper.updateDevice(PairOrientation.LEFT, updateListener);

        assertResult(UpdateError.fromFirmwareUpdateError(FirmwareUpdateError.NO_UPDATE_REQUIRED).name(), TIMEOUT_MS);
    }

    @Test
    public void gloveNotConnectedIsNotUpdated() throws Exception {
        install(1);
        newHelper(quiet);

        assertEquals(CallStatus.NO_DEVICE_CONNECTED, helper.updateDevice(PairOrientation.LEFT, updateListener));
    }

    @Test
    public void eightBootloaderRequestsUnansweredTimeOut() throws Exception {
        connectPair(1, true, false);
        helper.updateDevice(PairOrientation.LEFT, updateListener);
        FirmwareUpdate update = feature(PairOrientation.LEFT, FirmwareUpdate.class);
        // Each of the 8 requests to go to the bootloader times out; queued ahead of the glove's reboot.
        for (int i = 0; i < 8; i++) {
            update.registerEvent(FirmwareUpdateStateMachine.FsmEvent.TIMEOUT);
        }

        assertResult(UpdateError.TIMEOUT.name(), TIMEOUT_MS);
        waitFor(() -> gloves.left().received().contains(0x0B), TIMEOUT_MS);
        assertEquals(null, results.poll(500, TimeUnit.MILLISECONDS));
    }
}
