/*
 * Wraps an ActionListener and forwards onDone and onDeviceError to it by default. Subclasses
 * override only the callback they intercept and can call super to pass it on.
 */
package com.telberia.device.features.process;

import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.features.process.listener.ActionListener;

public abstract class InterceptorListener implements ActionListener {

    private ActionListener listener;

    public InterceptorListener(ActionListener listener) {
        this.listener = listener;
    }

    public void onDone() {
        listener.onDone();
    }

    public void onDeviceError(DeviceError error) {
        listener.onDeviceError(error);
    }
}
