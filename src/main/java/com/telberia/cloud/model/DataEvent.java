package com.telberia.cloud.model;

import java.util.Locale;

public enum DataEvent {
    HEAT_CONF,
    HEAT_LEVEL,
    PRE_HEAT_CONF,
    BATT_LEVEL;

    /** The event type as the cloud names it. */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
