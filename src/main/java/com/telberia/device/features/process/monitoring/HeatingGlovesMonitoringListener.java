package com.telberia.device.features.process.monitoring;

import androidx.annotation.Keep;

import com.telberia.device.enums.PairOrientation;

@Keep
public interface HeatingGlovesMonitoringListener extends DeviceMonitoringListener {

    @Keep void onAlarmDisabled();
    /**
     * Callback invoked when gloves respond with a status.
     * @param pairOrientation Orientation of the glove.
     */
    @Keep void onStatus(PairOrientation pairOrientation);

    /**
     * Callback invoked when gloves respond with a battery status.
     * @param pairOrientation {@link PairOrientation}.
     */
    @Keep void onBatteryStatus(PairOrientation pairOrientation);

    /**
     * Callback invoked when gloves respond with a heat level status.
     * @param pairOrientation {@link PairOrientation}.
     */
    @Keep void onLevelStatus(PairOrientation pairOrientation);
}
