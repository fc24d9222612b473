/*
 * Runs program updates of hardware-2 gloves through the helper's updateDevice and updateDevices
 * against the simulated pair. The full paths wait for "done" and then for each glove to come back
 * registered. The others silence the glove and play its side by feeding the ProgramUpdate feature
 * its program request, page requests and done message directly. They check that a passed page
 * deadline is reported once as TIMEOUT and that a listener throwing during progress does not stop
 * a repeated page request from being served.
 */
package com.telberia.device.features.process.programupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telberia.device.GlovePairTest;
import com.telberia.device.enums.CallStatus;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.enums.UpdateError;
import com.telberia.device.features.process.errors.DeviceConnectionError;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.listeners.UpdateDeviceListener;

import org.junit.Test;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Program update of hardware-2 gloves (J5) through DualFirmwareManager: one glove, a pair at once, and the page deadline. */
public class ProgramUpdateTest extends GlovePairTest {

    @Test
    public void outdatedGloveIsUpdated() throws Exception {
        connectPair(2, true, false);
        helper.updateDevice(PairOrientation.LEFT, updateListener);

        assertResult("done", TIMEOUT_MS);
        // The glove boots the new program and registers up to date.
        waitFor(() -> registered(PairOrientation.LEFT), TIMEOUT_MS);
        assertTrue(gloves.left().received().contains(0x27));
        // No second result may follow "done" within 200 ms.
        assertEquals(null, results.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void outdatedPairIsUpdatedTogether() throws Exception {
        connectPair(2, true, true);
        assertTrue(events.contains("requires update RIGHT true"));
        // INITIATED means both outdated gloves were taken into one update run.
        assertEquals(CallStatus.INITIATED, helper.updateDevices(updateListener));

        assertResult("done", TIMEOUT_MS);
        waitFor(() -> registered(PairOrientation.LEFT) && registered(PairOrientation.RIGHT), TIMEOUT_MS);
        assertTrue(gloves.left().received().contains(0x27));
        assertTrue(gloves.right().received().contains(0x27));
        assertEquals(null, results.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pageDeadlinePassedIsReportedOnce() throws Exception {
        connectPair(2, true, false);
        // The silent glove answers nothing, so each reply below is fed to the feature by the test.
        gloves.left().setSilent(true);
        helper.updateDevice(PairOrientation.LEFT, updateListener);
        // 0x20 reaching the glove shows the update has begun and the ProgramUpdate feature exists
        // for the lookup below.
        waitFor(() -> gloves.left().received().contains(0x20), TIMEOUT_MS);
        ProgramUpdate update = feature(PairOrientation.LEFT, ProgramUpdate.class);

        // The glove asks for program 1, then for page 0 with a deadline of 0 ms, and says no more.
        update.onNewMessage(glove(PairOrientation.LEFT), MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_REQUEST.getMessageId(), new byte[]{1});
        waitFor(() -> gloves.left().received().contains(0x22), TIMEOUT_MS);
        // The first four bytes give the deadline in ms and the last two the page, so this asks for
        // page 0 with a deadline of 0 ms.
        update.onNewMessage(glove(PairOrientation.LEFT), MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_PAGE_REQUEST.getMessageId(), new byte[]{0, 0, 0, 0, 0, 0});

        assertResult(UpdateError.TIMEOUT.name(), TIMEOUT_MS);
        // Waits for the feature to finish, so that the DONE below reaches a completed update.
        waitFor(update::isCompleted, TIMEOUT_MS);
        // A late done is not reported after the timeout.
        update.onNewMessage(glove(PairOrientation.LEFT), MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_DONE.getMessageId(), new byte[0]);
        // An empty queue after one second shows the late DONE produced no second result.
        assertEquals(null, results.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void pageIsServedAfterAListenerThrew() throws Exception {
        connectPair(2, true, false);
        gloves.left().setSilent(true);
        AtomicBoolean failProgress = new AtomicBoolean();
        helper.updateDevice(PairOrientation.LEFT, new UpdateDeviceListener() {
            @Override public void onDone() {}
            @Override public void onDeviceError(DeviceConnectionError error) {}
            @Override public void onProgress(int step, int steps, double progress) {
                // getAndSet(false) clears the flag, so only the first progress call after it is
                // set throws.
                if (failProgress.getAndSet(false)) {
                    throw new IllegalStateException("listener failed");
                }
            }
            @Override public void onUpdateError(UpdateError error) {}
        });
        waitFor(() -> gloves.left().received().contains(0x20), TIMEOUT_MS);
        ProgramUpdate update = feature(PairOrientation.LEFT, ProgramUpdate.class);
        update.onNewMessage(glove(PairOrientation.LEFT), MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_REQUEST.getMessageId(), new byte[]{1});
        waitFor(() -> gloves.left().received().contains(0x22), TIMEOUT_MS);

        // The listener throws on the progress of the first request for page 0 (deadline 10 s); the glove asks again.
        byte[] pageRequest = {0, 0, 0x27, 0x10, 0, 0};
        // Armed only now, so progress reported earlier in the update does not throw.
        failProgress.set(true);
        try {
            update.onNewMessage(glove(PairOrientation.LEFT), MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_PAGE_REQUEST.getMessageId(), pageRequest);
            // The listener's exception comes back out of onNewMessage to this caller.
            fail("the listener did not throw");
        } catch (IllegalStateException expected) {
        }
        update.onNewMessage(glove(PairOrientation.LEFT), MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_UPDATE_PAGE_REQUEST.getMessageId(), pageRequest);

        // 0x24 reaching the glove shows the repeated request for page 0 was served.
        waitFor(() -> gloves.left().received().contains(0x24), TIMEOUT_MS);
    }

    /** The glove is back in the pair after its reboot, registered with no update required. */
    private boolean registered(PairOrientation side) {
        // glove(side) can be null while the glove is out of the pair during its reboot, so it is
        // checked before isRegistered.
        return glove(side) != null && glove(side).isRegistered();
    }
}
