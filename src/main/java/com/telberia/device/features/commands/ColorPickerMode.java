/*
 * Color-picker modes, each with a byte id. toString prefixes the id, so NONE prints as "-1 NONE".
 */
package com.telberia.device.features.commands;

import androidx.annotation.Keep;

@Keep
public enum ColorPickerMode {

    BRIGHTNESS((byte) 1),
    IMPACT((byte) 2),
    NONE((byte) -1),
    ALWAYS_ON((byte) 0);

    ColorPickerMode(byte id) {
        this.byteID = id;
    }

    private byte byteID;

    @Override
    public String toString() {
        return byteID + " " + super.toString();
    }

    public byte getByteID() {
        return byteID;
    }
}
