package com.telberia.cloud.model;

import androidx.annotation.Keep;

import j.e_2;

@Keep
public abstract class StudioRequest {
    /**
     * Implementation of request data
     *
     * @return String with json tree
     */
    public String toJson() {
        e_2 mapper = new e_2();
        return mapper.b().r(this);
    }
}
