package com.telberia.furyheatsystem;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

import alarm.Alarm;

/** The preheat alarm's next occurrence: that weekday at that time, a week on once it has passed. */
public class AlarmTest {

    @Test
    public void nextOccurrenceIsTheComingWeekdayAtThatTime() {
        Calendar tomorrow = minute(Calendar.getInstance());
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(tomorrow.getTime(), alarmAt(tomorrow).getCalendar().getTime());

        Calendar justPassed = minute(Calendar.getInstance());
        justPassed.add(Calendar.MINUTE, -1);
        Calendar nextWeek = (Calendar) justPassed.clone();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(nextWeek.getTime(), alarmAt(justPassed).getCalendar().getTime());
    }

    private static Calendar minute(Calendar calendar) {
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** An alarm on the weekday and time of the given moment; days are Monday first. */
    private static Alarm alarmAt(Calendar at) {
        boolean[] days = new boolean[7];
        days[(at.get(Calendar.DAY_OF_WEEK) + 5) % 7] = true;
        return new Alarm("Alarm", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), days, true);
    }
}
