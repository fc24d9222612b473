/*
 * Mutable holder for a glove's live state: heat level, three heat settings, battery, time left and
 * its maximum, twin mode, and the hasJustConnected and superEnabled flags. Defaults match the
 * default constructor of DeviceInfoGloves: level OFF, settings 25, 50 and 75, and twin mode on.
 * Numeric fields start at zero and superEnabled at false.
 */
package com.telberia.device.features.process;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class GloveState {

    private HeatLevel heatLevel = HeatLevel.OFF;
    /**
     * Each instance gets its own default array, so two states do not share settings until
     * setHeatSettings passes the same array to both.
     */
    private int[] heatSettings = new int[] {25, 50, 75};
    private int batteryPercent;
    private int timeLeft;
    private boolean twinMode = true;
    private int maxTimeLeft;
    /**
     * Starts true and changes only through setHasJustConnected.
     */
    private boolean hasJustConnected = true;
    private boolean superEnabled;

    @NonNull
    @Override
    public String toString() {
        // Shows only time left, battery and level. Settings, twin mode, maximum time and flags are
        // left out.
        return "State || Time left: " + timeLeft + " Batt: " + batteryPercent + "% Level: " + heatLevel;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public HeatLevel getHeatLevel() {
        return heatLevel;
    }

    /**
     * Returns the stored array itself, so a caller's writes show through here.
     */
    public int[] getHeatSettings() {
        return heatSettings;
    }

    public int getMaxTimeLeft() {
        return maxTimeLeft;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public boolean hasJustConnected() {
        return hasJustConnected;
    }

    public boolean isSuperEnabled() {
        return superEnabled;
    }

    public boolean isTwinMode() { return twinMode; }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public void setHasJustConnected(boolean hasJustConnected) {
        this.hasJustConnected = hasJustConnected;
    }

    public void setHeatLevel(HeatLevel heatLevel) {
        this.heatLevel = heatLevel;
    }

    public void setHeatSettings(int[] heatSettings) {
        this.heatSettings = heatSettings;
    }

    public void setMaxTimeLeft(int maxTimeLeft) {
        this.maxTimeLeft = maxTimeLeft;
    }

    public void setSuperEnabled(boolean superEnabled) {
        this.superEnabled = superEnabled;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }
}
