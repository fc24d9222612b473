/*
 * Follows a multi-step update: progress as step of steps with a value, then done, a connection
 * error or an update error.
 */
package com.telberia.device.model.listeners;

import com.telberia.device.enums.UpdateError;
import com.telberia.device.features.process.errors.DeviceConnectionError;

public interface UpdateDeviceListener {
    void onDone();

    void onDeviceError(DeviceConnectionError error);

    void onProgress(int step, int steps, double progress);

    void onUpdateError(UpdateError error);
}
