package com.telberia.furyheatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.enums.PairOrientation;
import com.telberia.stubs.Glove;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** UpdateActivity: opened once for the glove that needs it, updates it, shows progress, then OFF and back to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest extends MainScreenTest {
    /** The bound of FirmwareUpdateTest for a whole update. */
    private static final long UPDATE_MS = 60000;

    @Override
    protected void setUpGloves() {
        gloves.left().setOutdatedFirmware(true);
    }

    /** Both gloves registered, and what the screen did on their reports is done. */
    @Override
    protected boolean started() {
        return registrations(gloves.left()) == 1 && registrations(gloves.right()) == 1;
    }

    @Test
    public void outdatedGloveOpensOneUpdateScreenThatEndsBackAtMain() throws Exception {
        // The update is asked for; a glove that reports after that, here the right one coming back, asks for no second one.
        gloves.right().dropLink();
        waitFor(() -> registrations(gloves.right()) == 2);
        Intent update = nextStarted();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertNull(nextStarted());
        assertTrue(activity.isFinishing());

        UpdateActivity screen = open(UpdateActivity.class, update).get();
        ProgressBar progress = screen.findViewById(R.id.upload_progress);
        int[] seen = {0};
        Intent[] next = {null};
        // The app's own thread starts MainActivity, then finishes this screen.
        waitFor(() -> {
            seen[0] = Math.max(seen[0], progress.getProgress());
            if (next[0] == null) {
                next[0] = nextStarted();
            }
            return next[0] != null && screen.isFinishing();
        }, UPDATE_MS);

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(seen[0] > 50);
        assertFalse(helper().getGlove(PairOrientation.LEFT).requiresUpdate());
        // OFF goes to both gloves as MainActivity opens.
        waitFor(() -> gloves.left().received().contains(0x30) && gloves.right().received().contains(0x30));
        assertEquals(0, gloves.left().heatLevel());
    }

    /** Guards a mended break: the gloves refusing the settings after the update held the screen for good. */
    @Test
    public void settingsRefusedAfterTheUpdateStillEndBackAtMain() throws Exception {
        Intent[] update = {null};
        waitFor(() -> (update[0] = nextStarted()) != null);
        // The right glove needs no update and, from now on, answers nothing.
        gloves.right().setSilent(true);
        UpdateActivity screen = open(UpdateActivity.class, update[0]).get();
        // The left glove is back from its reboot with the new firmware.
        waitFor(() -> helper().getGlove(PairOrientation.LEFT) != null && !helper().getGlove(PairOrientation.LEFT).requiresUpdate(), UPDATE_MS);
        // The screen finishes once it has started MainActivity.
        waitFor(screen::isFinishing, UPDATE_MS);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Guards a mended break: a glove rebooting for its update before the update screen resumed had the update reset for good. */
    @Test
    public void gloveRebootingBeforeTheScreenResumesIsStillUpdated() throws Exception {
        Intent[] update = {null};
        waitFor(() -> (update[0] = nextStarted()) != null);
        // A slow phone: the left glove leaves for its bootloader between the screen's start and its resume.
        ActivityController<UpdateActivity> screen = Robolectric.buildActivity(UpdateActivity.class, update[0]).create().start();
        opened.add(screen);
        waitFor(() -> !helper().isConnected());
        screen.postCreate(null).resume().visible();

        waitFor(() -> screen.get().isFinishing(), UPDATE_MS);
        assertFalse(helper().getGlove(PairOrientation.LEFT).requiresUpdate());
    }

    /** Register acks the glove received: the app has handled each of its registrations. */
    private static int registrations(Glove glove) {
        return Collections.frequency(glove.received(), 0x02);
    }
}
