package com.telberia.device.features.process.dataupload;

import static org.junit.Assert.assertEquals;

import com.telberia.device.enums.PairOrientation;
import com.telberia.device.enums.UpdateError;
import com.telberia.device.features.GlovesTest;
import com.telberia.device.features.process.errors.DeviceConnectionError;
import com.telberia.device.model.listeners.UpdateDeviceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Firmware update of a hardware-1 glove (J4), run by FirmwareUpdateStateMachine. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends GlovesTest {

    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    private final UpdateDeviceListener listener = new UpdateDeviceListener() {
        @Override public void onDone() { results.add("done"); }
        @Override public void onDeviceError(DeviceConnectionError error) { results.add(error.name()); }
        @Override public void onProgress(int step, int steps, double progress) {}
        @Override public void onUpdateError(UpdateError error) { results.add(error.name()); }
    };

    @Test
    public void outdatedGloveIsUpdated() throws Exception {
        connect(1, true, false);
        helper.updateDevice(PairOrientation.LEFT, listener);

        assertEquals("done", results.poll(20, TimeUnit.SECONDS));
        waitFor(() -> glove(PairOrientation.LEFT).isRegistered(), 5000);
    }

    @Test
    public void upToDateGloveNeedsNoUpdate() throws Exception {
        connect(1, false, false);
        helper.updateDevice(PairOrientation.LEFT, listener);

        assertEquals(UpdateError.fromFirmwareUpdateError(FirmwareUpdateError.NO_UPDATE_REQUIRED).name(),
                results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void eightBootloaderRequestsUnansweredTimeOut() throws Exception {
        connect(1, true, false);
        helper.updateDevice(PairOrientation.LEFT, listener);
        FirmwareUpdate update = feature(PairOrientation.LEFT, FirmwareUpdate.class);
        // Each of the 8 requests to go to the bootloader times out; queued ahead of the glove's reboot.
        for (int i = 0; i < 8; i++) {
            update.registerEvent(FirmwareUpdateStateMachine.FsmEvent.TIMEOUT);
        }

        assertEquals(UpdateError.TIMEOUT.name(), results.poll(5, TimeUnit.SECONDS));
        waitFor(() -> gloves.left().received().contains(0x0B), 2000);
        assertEquals(null, results.poll(500, TimeUnit.MILLISECONDS));
    }
}
