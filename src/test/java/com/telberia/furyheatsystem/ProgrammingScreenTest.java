package com.telberia.furyheatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telberia.apps_android_furygan_ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import alarm.Alarm;
import app.alarms.PreferencesManager;
import tutorial.GloveFragment;

/** The programming tab: one preheat alarm by day and time, its cancel, the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammingScreenTest extends MainScreenTest {

    @Test
    public void alarmByDayAndTimeSetsTimedHeatThenCancels() throws Exception {
        openTab(R.id.nav_programmation);
        click(R.id.validate_button);
        assertEquals(activity.getString(R.string.select_time_day_preheat), lastMessage());

        setAlarm(R.id.vendredi_bt, 7, 5);
        Alarm alarm = PreferencesManager.getInstance(activity).getAlarm();
        assertEquals("07:05", alarm.getTimeText());
        assertEquals(4, alarm.getDayIndex());
        assertEquals(activity.getString(R.string.time_day_preheat), lastMessage());
        assertEquals(activity.getString(R.string.disable), text(R.id.validate_button));
        assertEquals(alarm.getDateText(), text(R.id.tv_date));
        assertTrue(shows(((ImageView) activity.findViewById(R.id.nav_programmation)).getDrawable(), R.drawable.ic_timer_on_active));

        click(R.id.validate_button);
        waitFor(() -> timedHeats() == 2);
        assertNull(PreferencesManager.getInstance(activity).getAlarm());
        assertEquals(activity.getString(R.string.default_no_hour), text(R.id.hour_edittext));
        assertEquals(activity.getString(R.string.enable), text(R.id.validate_button));
        assertTrue(shows(((ImageView) activity.findViewById(R.id.nav_programmation)).getDrawable(), R.drawable.ic_timer_on));
    }

    /** Guards a mended break: the alarm the gloves switched off stayed behind and locked the tab on the next resume. */
    @Test
    public void alarmSwitchedOffByTheGlovesIsDropped() throws Exception {
        openTab(R.id.nav_programmation);
        setAlarm(R.id.lundi_bt, 6, 30);

        // A level set by hand ends the glove's timed heat, and the glove says so.
        click(R.id.power_btn);
        waitFor(() -> activity.findViewById(R.id.validate_button).getTag().equals("1"));
        assertFalse(PreferencesManager.getInstance(activity).hasActiveAlarms());

        controller.pause().resume();
        waitFor(this::started);
        assertEquals("1", activity.findViewById(R.id.validate_button).getTag());
        assertTrue(activity.findViewById(R.id.hour_edittext).isEnabled());
        setAlarm(R.id.mardi_bt, 6, 30);
        assertEquals(1, PreferencesManager.getInstance(activity).getAlarm().getDayIndex());
    }

    /** Guards a mended break: an alarm-off that came in as the screen closed reset a fragment already let go, and threw. */
    @Test
    public void alarmOffArrivingAsTheScreenClosesIsHarmless() throws Exception {
        openTab(R.id.nav_programmation);
        // Reported on another thread, as the gloves' monitoring reports it.
        Thread report = new Thread(activity::onAlarmDisabled);
        report.start();
        report.join();
        controller.pause().stop().destroy();
        idle();
    }

    /** Guards a mended break: every day click took 20 px off each day button. */
    @Test
    public void dayButtonsKeepTheirHeight() throws Exception {
        openTab(R.id.nav_programmation);
        Button monday = activity.findViewById(R.id.lundi_bt);
        Button tuesday = activity.findViewById(R.id.mardi_bt);
        int height = tuesday.getHeight();
        assertTrue(height > 0);

        for (Button day : new Button[]{monday, tuesday, monday}) {
            day.performClick();
            waitFor(() -> !activity.getWindow().getDecorView().isLayoutRequested());
        }
        assertEquals(height + 20, monday.getHeight());
        assertEquals(height, tuesday.getHeight());
        assertEquals(height, activity.findViewById(R.id.dimanche_bt).getHeight());
    }

    @Test
    public void tutorialOpensFromProgrammingAndClosesBackToIt() throws Exception {
        openTab(R.id.nav_programmation);
        withText(shown().getView(), activity.getString(R.string.tutorial)).performClick();
        idle();
        assertTrue(shown() instanceof GloveFragment);

        withText(shown().getView(), activity.getString(R.string.close)).performClick();
        idle();
        assertTrue(shown() instanceof ProgrammationFragment);
    }

    /** Picks the time in the time field's picker, the day, and validates; waits until the gloves have the timed heat. */
    private void setAlarm(int day, int hour, int minute) throws Exception {
        int before = timedHeats();
        activity.findViewById(R.id.hour_edittext).requestFocus();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(String.format("%02d:%02d", hour, minute), text(R.id.hour_edittext));
        click(day);
        click(R.id.validate_button);
        waitFor(() -> timedHeats() == before + 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_date).getVisibility());
    }

    /** Timed heat commands that reached both gloves. */
    private int timedHeats() {
        return Math.min(Collections.frequency(gloves.left().received(), 0x39), Collections.frequency(gloves.right().received(), 0x39));
    }

    private String lastMessage() {
        DialogFragment message = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AlarmDialog");
        String text = ((android.widget.TextView) message.getDialog().findViewById(android.R.id.message)).getText().toString();
        message.dismiss();
        idle();
        return text;
    }
}
