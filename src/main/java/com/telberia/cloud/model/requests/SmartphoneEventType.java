/*
 * Smartphone connection states, each with a lowercase wire name.
 */
package com.telberia.cloud.model.requests;

import com.google.gson.annotations.SerializedName;

public enum SmartphoneEventType {
    /**
     * SerializedName makes Gson write and read the lowercase names instead of the constant names.
     */
    @SerializedName("connect") CONNECT("connect"),
    @SerializedName("disconnect") DISCONNECT("disconnect"),
    @SerializedName("lost") LOST("lost");

    private final String value;

    SmartphoneEventType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
