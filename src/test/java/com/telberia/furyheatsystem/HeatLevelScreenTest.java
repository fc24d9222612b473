/*
 * Drives the heat tab of the main screen set up by MainScreenTest, against the stub glove pair in
 * gloves. Arrow taps, ring drags and clicks go in, and each test then waits for both gloves'
 * reported heat level or for the screen's text and drawables. touchRing turns an angle into a
 * touch point inside any ring size. levelText reads whichever of the two labels is showing. card
 * and cardIcon read the views inside each glove's GloveView.
 */
package com.telberia.furyheatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.furyheatsystem.customUI.CircleSeekBar;
import com.telberia.furyheatsystem.customUI.GloveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The heat tab (arrows, ring, label, LEDs, battery cards, super-boost lock) and the power button. */
@RunWith(RobolectricTestRunner.class)
public class HeatLevelScreenTest extends MainScreenTest {

    @Test
    public void arrowsAndRingSetTheLevelOnBothGloves() throws Exception {
        // Two taps up take the level from OFF to MEDIUM; one tap down brings it back to LOW.
        tap(R.id.upper_arrow, 1);
        tap(R.id.upper_arrow, 2);
        assertEquals("MEDIUM", levelText());
        // MEDIUM lights two of the three LEDs; HIGH, below, lights all three.
        assertLeds(R.drawable.ic_motif_led_on, R.drawable.ic_motif_led_on, R.drawable.ic_motif_led_off);
        tap(R.id.lower_arrow, 1);
        assertEquals("LOW", levelText());

        // 240 degrees lies in the HIGH band, which the gloves report as level 3.
        touchRing(240);
        waitFor(() -> gloves.left().heatLevel() == 3 && gloves.right().heatLevel() == 3);
        assertEquals("HIGH", levelText());
        assertLeds(R.drawable.ic_motif_led_on, R.drawable.ic_motif_led_on, R.drawable.ic_motif_led_on);
    }

    @Test
    public void eachGloveCardShowsItsBattery() throws Exception {
        // With false as the second argument, the cards show a computed time left.
        gloves.left().setBattery(20, false);
        gloves.right().setBattery(90, false);
        waitFor(() -> card(R.id.left_glove_view, R.id.battery_percent).equals("20%")
                && card(R.id.right_glove_view, R.id.battery_percent).equals("90%"));
        // 240 min at full charge.
        assertEquals("0 h 48", card(R.id.left_glove_view, R.id.time_left));
        // 90% of 240 min is 216 min, shown as 3 h 36; the left glove's 20% gives 48 min, shown as
        // 0 h 48.
        assertEquals("3 h 36", card(R.id.right_glove_view, R.id.time_left));
        // 20% shows the low icon; 90% shows the full icon.
        assertTrue(shows(cardIcon(R.id.left_glove_view), R.drawable.ic_batterie_low));
        assertTrue(shows(cardIcon(R.id.right_glove_view), R.drawable.ic_batterie_full));

        gloves.left().setBattery(20, true);
        // The card refreshes asynchronously, so the test waits for the old text to change before
        // asserting the new one.
        waitFor(() -> !card(R.id.left_glove_view, R.id.time_left).equals("0 h 48"));
        assertEquals("> 24 h", card(R.id.left_glove_view, R.id.time_left));
    }

    @Test
    public void superBoostLockedUntilTheCableIsPlugged() throws Exception {
        // The super-boost lock is shown at the start.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.super_boost_layout).getVisibility());
        // 300 degrees is the BOOST band, level 4.
        touchRing(300);
        waitFor(() -> gloves.left().heatLevel() == 4 && gloves.right().heatLevel() == 4);

        // Tapped again if a report of the gloves shut the input gate first.
        waitFor(() -> {
            if (takesInput()) {
                click(R.id.upper_arrow);
            }
            // The loop ends only once the locked tap has opened the dialog.
            return activity.dialog.isShowing();
        });
        activity.dialog.findViewById(R.id.pop_in_button).performClick();
        Intent dealers = nextStarted();
        // The dialog's button opens the dealers page with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, dealers.getAction());
        assertEquals("https://www.brand.example/en-GB/Dealers.aspx", dealers.getDataString());
        activity.dialog.findViewById(R.id.pop_in_close).performClick();
        assertFalse(activity.dialog.isShowing());
        // After the dialog closes, the gloves stay at 4: the locked request never reached them.
        settle(300);
        assertEquals(4, gloves.left().heatLevel());

        // With both gloves reporting true as the second argument, the lock layout goes and the
        // fifth level, SUPERBOOST, can be reached.
        gloves.left().setBattery(80, true);
        gloves.right().setBattery(80, true);
        waitFor(() -> activity.findViewById(R.id.super_boost_layout).getVisibility() == View.GONE);
        tap(R.id.upper_arrow, 5);
        assertEquals("SUPERBOOST", levelText());
    }

    @Test
    public void powerButtonTogglesOffAndHigh() throws Exception {
        // From OFF, the power button sends HIGH, level 3, and shows the on icon.
        click(R.id.power_btn);
        waitFor(() -> gloves.left().heatLevel() == 3 && gloves.right().heatLevel() == 3);
        assertTrue(shows(activity.findViewById(R.id.power_btn).getBackground(), R.drawable.ic_power));

        click(R.id.power_btn);
        waitFor(() -> gloves.left().heatLevel() == 0 && gloves.right().heatLevel() == 0);
        assertTrue(shows(activity.findViewById(R.id.power_btn).getBackground(), R.drawable.ic_power_off));
    }

    @Test
    public void powerButtonRolledBackWhenTheGlovesRefuse() throws Exception {
        // Silent gloves never answer the request.
        gloves.left().setSilent(true);
        gloves.right().setSilent(true);
        click(R.id.power_btn);
        // The icon switches to on at once, before any answer arrives.
        assertTrue(shows(activity.findViewById(R.id.power_btn).getBackground(), R.drawable.ic_power));

        // With no answer, both the icon and the label fall back to off.
        waitFor(() -> shows(activity.findViewById(R.id.power_btn).getBackground(), R.drawable.ic_power_off));
        waitFor(() -> levelText().equals("OFF"));
    }

    /** Guards a mended break: the boost LEDs' animation ran on after the heat tab's views were gone. */
    @Test
    public void boostLedsStopWithTheHeatTabAndStartWithItAgain() throws Exception {
        tap(R.id.upper_arrow, 4);
        // The fragment's private blinkThread field is read by reflection; at BOOST it is running.
        Thread blink = ReflectionHelpers.getField(shown(), "blinkThread");
        assertTrue(blink.isAlive());

        openTab(R.id.nav_settings);
        // Leaving the tab must let the captured thread end.
        waitFor(() -> !blink.isAlive());
        openTab(R.id.nav_my_gloves);
        // The field is read again from the fragment now shown, because the old Thread object stays
        // dead and a new one must be running.
        waitFor(() -> shown() instanceof MyGlovesFragment && shown().isResumed()
                && ReflectionHelpers.<Thread>getField(shown(), "blinkThread").isAlive());
    }

    /** Drags the pointer to an angle, in degrees clockwise from 12 o'clock. */
    private void touchRing(double degrees) {
        CircleSeekBar ring = activity.findViewById(R.id.heat_select_circle);
        // A third of the shorter side keeps the point inside the ring at any size; a 900 by 600
        // ring gives a 200 px radius.
        float radius = Math.min(ring.getWidth(), ring.getHeight()) / 3f;
        float x = ring.getWidth() / 2f + radius * (float) Math.sin(Math.toRadians(degrees));
        float y = ring.getHeight() / 2f - radius * (float) Math.cos(Math.toRadians(degrees));
        long now = SystemClock.uptimeMillis();
        ring.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        // Idling lets the main looper handle the work the touch posted before the caller asserts.
        idle();
    }

    private String levelText() {
        // The level can be shown in either of two labels, so the visible one is read.
        return activity.findViewById(R.id.heat_level_text).getVisibility() == View.VISIBLE
                ? text(R.id.heat_level_text) : text(R.id.heat_level_text2);
    }

    private void assertLeds(int one, int two, int three) {
        assertTrue(shows(((ImageView) activity.findViewById(R.id.led_one)).getDrawable(), one));
        assertTrue(shows(((ImageView) activity.findViewById(R.id.led_two)).getDrawable(), two));
        assertTrue(shows(((ImageView) activity.findViewById(R.id.led_three)).getDrawable(), three));
    }

    private String card(int glove, int id) {
        GloveView view = activity.findViewById(glove);
        // TextView is written out in full because it is not imported here.
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    private android.graphics.drawable.Drawable cardIcon(int glove) {
        GloveView view = activity.findViewById(glove);
        return ((ImageView) view.findViewById(R.id.battery_status)).getDrawable();
    }
}
