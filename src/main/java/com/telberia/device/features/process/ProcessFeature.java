/*
 * Base for multi-step device features: it hands the device to Feature and reports itself as not
 * atomic.
 */
package com.telberia.device.features.process;

import androidx.annotation.NonNull;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.features.Feature;

public abstract class ProcessFeature extends Feature {

    protected static final int MIN_DURATION = 40;

    protected ProcessFeature(@NonNull BLEDevice device) {
        super(device);
    }

    @Override
    public boolean isAtomic() {
        return false;
    }
}
