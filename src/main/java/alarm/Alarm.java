package alarm;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A one-shot preheat alarm on one weekday at a time of day. days has seven entries, Monday first.
 */
public class Alarm {
    private String name;
    private int hour;
    private int minute;
    private boolean[] days;
    private boolean enabled;

    public Alarm(String name, int hour, int minute, boolean[] days, boolean enabled) {
        this.name = name;
        this.hour = hour;
        this.minute = minute;
        this.days = days.clone();
        this.enabled = enabled;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public boolean[] getDays() {
        return days;
    }

    /**
     * The first selected day, 0 for Monday to 6 for Sunday, or -1 if none is selected.
     */
    public int getDayIndex() {
        for (int i = 0; i < days.length; i++)
            if (days[i])
                return i;
        return -1;
    }

    /**
     * Zero-padded "HH:mm", for example "07:05".
     */
    public String getTimeText() {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * The date of the next occurrence, in the default locale's full format.
     */
    public String getDateText() {
        return DateFormat.getDateInstance(DateFormat.FULL).format(getCalendar().getTime());
    }

    /**
     * The next occurrence after now of the selected weekday at hour:minute.
     */
    public Calendar getCalendar() {
        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Index 0 is Monday (Calendar.MONDAY = 2) and index 6 Sunday (Calendar.SUNDAY = 1).
        int dayOfWeek = (getDayIndex() + 1) % 7 + 1;
        next.add(Calendar.DAY_OF_MONTH, (dayOfWeek - next.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        if (!next.after(now))
            next.add(Calendar.DAY_OF_MONTH, 7);
        return next;
    }
}
