package com.telberia.cloud.model.requests;

import k.c_2;

public enum SmartphoneEventType {
    @c_2("connect") CONNECT("connect"),
    @c_2("disconnect") DISCONNECT("disconnect"),
    @c_2("lost") LOST("lost");

    private final String value;

    SmartphoneEventType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
