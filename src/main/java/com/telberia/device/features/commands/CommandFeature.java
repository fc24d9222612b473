/*
 * Base for one-shot commands: run sends the subclass's message once at normal priority. Because it
 * is atomic, it keeps uniqueId 0 and cannot register for messages or state changes.
 */
package com.telberia.device.features.commands;

import androidx.annotation.NonNull;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.features.Feature;
import com.telberia.device.model.device.DeviceMessage;

public abstract class CommandFeature extends Feature {

    protected abstract DeviceMessage getMessage();

    public CommandFeature(@NonNull BLEDevice device){
        super(device);
    }

    @Override
    public void run() {
        putMessage(getMessage());
    }

    @Override
    public boolean isAtomic() {
        return true;
    }
}
