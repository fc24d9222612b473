package com.telberia.device.features.process.epoch;

import com.telberia.device.features.process.ackable.listeners.DeviceErrorListener;
import com.telberia.device.features.process.ackable.listeners.DoneListener;
import com.telberia.device.features.process.errors.DeviceConnectionError;

/**
 * Callback used to notify the SetEpoch feature.
 */
public interface SetEpochListener extends DoneListener, DeviceErrorListener<DeviceConnectionError> {
}
