/*
 * Outcome of a ping: onDone, or onDeviceError with a DeviceConnectionError, which names connection
 * failures rather than DeviceError's action failures.
 */
package com.telberia.device.features.process.listener;

import com.telberia.device.features.process.ackable.listeners.DeviceErrorListener;
import com.telberia.device.features.process.ackable.listeners.DoneListener;
import com.telberia.device.features.process.errors.DeviceConnectionError;

public interface PingDeviceListener extends DoneListener, DeviceErrorListener<DeviceConnectionError> {
}
