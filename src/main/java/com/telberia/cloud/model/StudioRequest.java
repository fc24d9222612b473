package com.telberia.cloud.model;

import androidx.annotation.Keep;

import com.google.gson.GsonBuilder;

@Keep
public abstract class StudioRequest {
    /**
     * Implementation of request data
     *
     * @return String with json tree
     */
    public String toJson() {
        GsonBuilder mapper = new GsonBuilder();
        return mapper.create().toJson(this);
    }
}
