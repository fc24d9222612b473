/*
 * Splits an Android color int into red, green and blue bytes, and can add a picker-mode ID byte
 * after them.
 */
package com.telberia.device.utils.colors;

import android.graphics.Color;

import com.telberia.device.features.commands.ColorPickerMode;
import com.telberia.device.utils.communication.ByteUtils;

public class ColorGenerator {

    public static byte[] colorToByteArray(int colorInt, ColorPickerMode colorPickerMode) {
        // Color.red gives 0 to 255, and intToBytes is big-endian, so index 3 is the low byte. For
        // example, 200 becomes 0xC8, which is stored as byte -56.
        final byte red = ByteUtils.intToBytes(Color.red(colorInt))[3];
        final byte green = ByteUtils.intToBytes(Color.green(colorInt))[3];
        final byte blue = ByteUtils.intToBytes(Color.blue(colorInt))[3];
        return new byte[]{red, green, blue, colorPickerMode.getByteID()};
    }

    public static byte[] simpleColorToByteArray(int colorInt){
        final byte red = ByteUtils.intToBytes(Color.red(colorInt))[3];
        final byte green = ByteUtils.intToBytes(Color.green(colorInt))[3];
        final byte blue = ByteUtils.intToBytes(Color.blue(colorInt))[3];
        return new byte[]{red, green, blue};
    }

}
