package app.alarms;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import alarm.Alarm;

/**
 * The app's session, kept in SharedPreferences: the preheat alarm (one at most), the heat level
 * settings and a few flags.
 */
public class PreferencesManager {
    private static final String PREFERENCES_NAME = "app_session";
    private static final String KEY_APP_CAME_BACK = "app_came_back";
    private static final String KEY_LEVEL_CHANGED = "level_changed";
    private static final String KEY_ALARM = "alarm";
    private static final String KEY_LEVELS = "levels";
    private static final String KEY_PAIRED = "paired";
    private static final int[] DEFAULT_LEVELS = {25, 50, 75};

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private PreferencesManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * All state lives in the preferences, so each call may wrap them anew.
     */
    public static PreferencesManager getInstance(Context context) {
        return new PreferencesManager(context);
    }

    public void setAppCameBack(boolean appCameBack) {
        preferences.edit().putBoolean(KEY_APP_CAME_BACK, appCameBack).apply();
    }

    public void setLevelChanged(boolean levelChanged) {
        preferences.edit().putBoolean(KEY_LEVEL_CHANGED, levelChanged).apply();
    }

    /**
     * Forgets everything, as after unpairing.
     */
    public void clearSession() {
        preferences.edit().clear().apply();
    }

    /**
     * Returns null when no alarm is set.
     */
    public Alarm getAlarm() {
        String json = preferences.getString(KEY_ALARM, null);
        return json == null ? null : gson.fromJson(json, Alarm.class);
    }

    /**
     * Replaces the alarm, if any.
     */
    public void setAlarm(Alarm alarm) {
        preferences.edit().putString(KEY_ALARM, gson.toJson(alarm)).apply();
    }

    public void removeAlarm() {
        preferences.edit().remove(KEY_ALARM).apply();
    }

    public void clearProgrammationAlarms() {
        removeAlarm();
    }

    public boolean hasActiveAlarms() {
        return preferences.contains(KEY_ALARM);
    }

    public void saveLevels(int[] levels) {
        preferences.edit().putString(KEY_LEVELS, gson.toJson(levels)).apply();
    }

    /**
     * Low, medium and high, {25, 50, 75} until saved.
     */
    public int[] getSavedLevels() {
        String json = preferences.getString(KEY_LEVELS, null);
        return json == null ? DEFAULT_LEVELS.clone() : gson.fromJson(json, int[].class);
    }

    /**
     * Whether a pair of gloves was given its sides; clearSession forgets it.
     */
    public boolean isPaired() {
        return preferences.getBoolean(KEY_PAIRED, false);
    }

    public void setPaired(boolean paired) {
        preferences.edit().putBoolean(KEY_PAIRED, paired).apply();
    }
}
