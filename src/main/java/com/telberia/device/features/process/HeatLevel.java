/*
 * Heat levels 0 to 5, each with a level code and a three-element config. A SparseArray, built once
 * from all constants, maps codes back to levels.
 */
package com.telberia.device.features.process;

import android.util.SparseArray;

import androidx.annotation.Keep;

@Keep
public enum HeatLevel {

    OFF(0, new int[]{0, 0, 0}),
    LOW(1, new int[]{1, 0, 0}),
    MEDIUM(2, new int[]{1, 1, 0}),
    HIGH(3, new int[]{1, 1, 1}),
    /**
     * BOOST and SUPERBOOST share the config {2, 2, 2} and differ only in level code.
     */
    BOOST(4, new int[]{2, 2, 2}),
    SUPERBOOST(5, new int[]{2, 2, 2});


    private static final SparseArray<HeatLevel> VALUES = new SparseArray<>();

    private int level;
    private int[] config;

    static {
        for (HeatLevel heatLevel : HeatLevel.values()) {
            VALUES.append(heatLevel.level, heatLevel);
        }
    }

    HeatLevel(int level, int[] config) {
        this.level = level;
        this.config = config;
    }

    public int[] getConfig() {
        return config;
    }

    public int getLevel() {
        return level;
    }

    public static HeatLevel from(int level) {
        // Unknown codes fall back to OFF, so from(7) and from(-1) both give OFF.
        return VALUES.get(level, OFF);
    }

}
