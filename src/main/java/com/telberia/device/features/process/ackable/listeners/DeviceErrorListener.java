/*
 * Told of a device error whose type E each extending listener fixes.
 */
package com.telberia.device.features.process.ackable.listeners;

public interface DeviceErrorListener<E> {
    void onDeviceError(E error);
}
