package com.telberia.furyheatsystem;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.telberia.apps_android_furygan_ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Guards a mended break: MainActivity heats HIGH on arrival from pairing only, not on every resume. */
@RunWith(RobolectricTestRunner.class)
public class PairingArrivalTest extends MainScreenTest {

    @Test
    public void heatsHighOnArrivalFromPairingOnly() throws Exception {
        // The pairing screen hands the connected gloves over as it opens MainActivity.
        activity.stopConnectionOnPause = false;
        activity.cleanupOnDestroy = false;
        controller.pause();
        controller = open(MainActivity.class, startIntent().putExtra("comeFromUnpacking", true));
        activity = controller.get();
        waitFor(() -> gloves.left().heatLevel() == 3 && gloves.right().heatLevel() == 3);
        // The power button toggles on what the app has applied: HIGH, once the gloves have acked it.
        waitFor(() -> shows(activity.findViewById(R.id.power_btn).getBackground(), R.drawable.ic_power));
        click(R.id.power_btn);
        waitFor(() -> gloves.left().heatLevel() == 0 && gloves.right().heatLevel() == 0);

        controller.pause().resume();
        waitFor(this::started);
        settle(1000);
        assertEquals(0, gloves.left().heatLevel());
        assertEquals(0, gloves.right().heatLevel());
    }
}
