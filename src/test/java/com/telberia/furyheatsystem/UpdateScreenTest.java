package com.telberia.furyheatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.enums.PairOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UpdateActivity: updates the glove that needs it, shows progress, then OFF and back to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest extends MainScreenTest {
    private Intent update;

    @Override
    protected void setUpGloves() {
        gloves.left().setOutdatedFirmware(true);
    }

    @Override
    protected boolean started() {
        update = update != null ? update : nextStarted();
        return update != null;
    }

    @Test
    public void outdatedGloveUpdatedThenOffAndBackToMain() throws Exception {
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        UpdateActivity screen = open(UpdateActivity.class, update).get();
        ProgressBar progress = screen.findViewById(R.id.upload_progress);
        int[] seen = {0};
        Intent[] next = {null};
        waitFor(() -> {
            seen[0] = Math.max(seen[0], progress.getProgress());
            next[0] = nextStarted();
            return next[0] != null && next[0].getComponent().getClassName().equals(MainActivity.class.getName());
        });

        assertTrue(screen.isFinishing());
        assertTrue(seen[0] > 50);
        assertFalse(helper().getGlove(PairOrientation.LEFT).requiresUpdate());
        // OFF goes to both gloves as MainActivity opens.
        waitFor(() -> gloves.left().received().contains(0x30) && gloves.right().received().contains(0x30));
        assertEquals(0, gloves.left().heatLevel());
    }
}
