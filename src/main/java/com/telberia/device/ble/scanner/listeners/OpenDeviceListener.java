/*
 * Opening a device ends in onDone or in onDeviceError with a DeviceError; this interface declares
 * nothing beyond those two.
 */
package com.telberia.device.ble.scanner.listeners;

import com.telberia.device.features.process.ackable.listeners.DeviceErrorListener;
import com.telberia.device.features.process.ackable.listeners.DoneListener;
import com.telberia.device.features.process.errors.DeviceError;

public interface OpenDeviceListener extends DoneListener, DeviceErrorListener<DeviceError> {
}
