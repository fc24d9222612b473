/*
 * Adds lighting events to battery and time monitoring: animation updates, playback, new animations
 * and status changes.
 */
package com.telberia.device.features.process.monitoring;

public interface SingleLightingMonitoringListener extends DeviceMonitoringListener {
    void onRequiresAnimationsUpdate();

    void onAnimationPlaying();

    void onNewAnimationsAvailable();

    void onDeviceStatusChanged();
}
