/*
 * Implements ActionListener with empty callbacks, for callers that must pass a listener but ignore
 * completion and errors.
 */
package com.telberia.device.features.process.listener;

import com.telberia.device.features.process.errors.DeviceError;

/**
 * Empty implementation of the {@link ActionListener}.
 */
public final class EmptyActionListener implements ActionListener {

    @Override
    public void onDone() { }

    @Override
    public void onDeviceError(DeviceError deviceError) { }
}
