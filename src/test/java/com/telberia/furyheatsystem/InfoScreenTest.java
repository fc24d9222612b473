/*
 * Checks the notifications tab. The user guide opens a PDF. About starts AboutActivity, which
 * shows the app and SDK version, the gloves' firmware, board and serial values, and links to two
 * documents. Unpair clears the paired preference, finishes the main screen, starts
 * UnpackingActivity and unpairs both glove stubs. Each started intent is taken with nextStarted in
 * the order it was started.
 */
package com.telberia.furyheatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.telberia.apps_android_furygan_ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.alarms.PreferencesManager;

/** The notifications tab (user guide, unpair, about) and AboutActivity. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest extends MainScreenTest {

    @Test
    public void userGuideAndAboutWithTheGlovesVersions() throws Exception {
        openTab(R.id.nav_notification);
        click(R.id.notice_button);
        Intent guide = nextStarted();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertTrue(guide.getDataString().endsWith(".pdf"));

        click(R.id.about);
        Intent next = nextStarted();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is paused before About is created and stopped after it, as when one
        // activity covers another; the glove connection must survive this.
        controller.pause();
        AboutActivity about = open(AboutActivity.class, next).get();
        controller.stop();
        assertTrue(helper().isConnected());
        // The version label is the fixed app version, an underscore and the helper's SDK version.
        assertEquals("v1.1.12_" + helper().getSDKVersion(), aboutText(about, R.id.about_app_version));
        // The left firmware must equal the helper's value, and the right only needs to be
        // non-empty.
        assertEquals(helper().getFirmwareVersion(com.telberia.device.enums.PairOrientation.LEFT), aboutText(about, R.id.left_fw_version));
        assertFalse(aboutText(about, R.id.right_fw_version).isEmpty());
        assertFalse(aboutText(about, R.id.left_board_version).isEmpty());
        // The two gloves must show different serial numbers.
        assertNotEquals(aboutText(about, R.id.left_serial_number), aboutText(about, R.id.right_serial_number));

        // The links are found by their visible text.
        withText(about.getWindow().getDecorView(), about.getString(R.string.cgu)).performClick();
        assertTrue(nextStarted().getDataString().endsWith("cgu.pdf"));
        withText(about.getWindow().getDecorView(), about.getString(R.string.legal)).performClick();
        assertTrue(nextStarted().getDataString().endsWith("legal.pdf"));
        withText(about.getWindow().getDecorView(), about.getString(R.string.back)).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void unpairForgetsTheGlovesAndOpensPairing() throws Exception {
        // Set first, so that the check after unpairing proves unpair cleared it.
        PreferencesManager.getInstance(activity).setPaired(true);
        openTab(R.id.nav_notification);
        click(R.id.unpair_button);
        // Unpairing finishes the main activity.
        waitFor(activity::isFinishing);

        assertEquals(UnpackingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(PreferencesManager.getInstance(activity).isPaired());
        // The stubs drop their pairing asynchronously, so the test waits for both.
        waitFor(() -> !gloves.left().isPaired() && !gloves.right().isPaired());
    }

    private static String aboutText(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
