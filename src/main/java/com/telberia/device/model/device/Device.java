/*
 * Contract each device exposes: checking for and running a firmware update, reacting once internet
 * time is available, giving its identity, and choosing a priority mode.
 */
package com.telberia.device.model.device;

import androidx.annotation.Keep;

import com.telberia.device.features.process.dataupload.FirmwareUpdateListener;
import com.telberia.device.features.process.epoch.SetEpochListener;

@Keep
public interface Device {
    boolean requiresUpdate();
    boolean update(FirmwareUpdateListener listener);
    void onInternetTimeAvailable(SetEpochListener listener);
    DeviceId getDeviceId();
    String getShortId();
    void setPriorityMode(PriorityMode priorityMode);
}
