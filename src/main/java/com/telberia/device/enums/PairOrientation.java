package com.telberia.device.enums;

import androidx.annotation.Keep;

/**
 * The side of a glove, as the glove advertises it and as SET_CONFIG sends it.
 */
@Keep
public enum PairOrientation {
    LEFT(0),
    RIGHT(1),
    UNKNOWN(0xFF);

    private final int identifier;

    PairOrientation(int identifier) {
        this.identifier = identifier;
    }

    public int getIdentifier() {
        return identifier;
    }

    /**
     * @return the side with this identifier, or UNKNOWN when none has it.
     */
    public static PairOrientation from(byte identifier) {
        for (PairOrientation orientation : values()) {
            if (orientation.identifier == (identifier & 0xFF)) {
                return orientation;
            }
        }
        return UNKNOWN;
    }
}
