/*
 * Tests the settings tab's low, medium and high sliders. With both gloves reporting 80 and true,
 * the helper becomes super-enabled and the overlay on the sliders hides. Each drag ends in a lift
 * that sends the heat config to both gloves and stores the levels in PreferencesManager, and
 * reopening the tab shows the stored levels. Without that report the overlay stays visible, a drag
 * leaves the slider where it was, and a click on the overlay shows the activity's dialog.
 */
package com.telberia.furyheatsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.furyheatsystem.seekbar.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.alarms.PreferencesManager;

/** The settings tab: the low, medium and high sliders set the gloves' heat config, locked without the cable. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends MainScreenTest {

    @Test
    public void slidersSetTheHeatConfigAndKeepIt() throws Exception {
        gloves.left().setBattery(80, true);
        gloves.right().setBattery(80, true);
        // The overlay only hides after the helper reports super-enabled, so the test waits for
        // that before opening the tab.
        waitFor(() -> helper().isSuperEnabled());
        openTab(R.id.nav_settings);
        waitFor(() -> activity.findViewById(R.id.super_boost_layout).getVisibility() == View.INVISIBLE);

        // A fraction of 1 from the top touches the bottom edge, which takes the low level from its
        // starting value down to 0: the config goes to {0, 50, 75}.
        drag(R.id.bar_low, 1f);
        // Each lift sends the config; the next drag comes once the gloves run it, as a user looks first.
        waitFor(() -> Arrays.equals(gloves.left().heatConfig(), new byte[]{0, 50, 75})
                && Arrays.equals(gloves.right().heatConfig(), new byte[]{0, 50, 75}));
        // A touch at the top edge puts the high level at 100, which gives {0, 50, 100}.
        drag(R.id.bar_high, 0f);
        waitFor(() -> Arrays.equals(gloves.left().heatConfig(), new byte[]{0, 50, 100})
                && Arrays.equals(gloves.right().heatConfig(), new byte[]{0, 50, 100}));
        assertArrayEquals(new int[]{0, 50, 100}, PreferencesManager.getInstance(activity).getSavedLevels());

        // Leaving the tab and coming back rebuilds the sliders, so their progress has to come from
        // the saved levels.
        openTab(R.id.nav_my_gloves);
        openTab(R.id.nav_settings);
        assertEquals(0, ((VerticalSeekBar) activity.findViewById(R.id.bar_low)).getProgress());
        assertEquals(100, ((VerticalSeekBar) activity.findViewById(R.id.bar_high)).getProgress());
    }

    @Test
    public void slidersLockedWithoutTheCable() throws Exception {
        openTab(R.id.nav_settings);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.super_boost_layout).getVisibility());
        drag(R.id.bar_high, 0f);
        // The high slider keeps 75, its starting value, because the overlay blocks the drag.
        assertEquals(75, ((VerticalSeekBar) activity.findViewById(R.id.bar_high)).getProgress());

        click(R.id.super_boost_layout);
        assertTrue(activity.dialog.isShowing());
    }

    /** Touches a slider at a fraction of its height from the top and lifts the finger there. */
    private void drag(int id, float fromTop) {
        VerticalSeekBar bar = activity.findViewById(id);
        // y counts down from the top. For a 400 px bar, 1f gives y = 400 (the bottom) and 0f gives
        // y = 0 (the top).
        float y = bar.getHeight() * fromTop;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        // The UP event shares the DOWN event's down time and point, 50 ms later, so the bar sees a
        // tap and a lift in one place.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        idle();
    }
}
