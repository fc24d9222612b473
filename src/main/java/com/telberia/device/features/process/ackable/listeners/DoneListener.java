/*
 * Told when a device process has finished.
 */
package com.telberia.device.features.process.ackable.listeners;

public interface DoneListener {
    void onDone();
}
