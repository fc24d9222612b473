package com.telberia.device.features.process.monitoring;

import androidx.annotation.Keep;

import com.telberia.device.features.process.DeviceInfo;
import com.telberia.device.features.process.ackable.listeners.DeviceErrorListener;
import com.telberia.device.features.process.errors.DeviceError;

/**
 * Callback for the RequestStatus feature.
 */
@Keep
public interface RequestStatusListener extends DeviceErrorListener<DeviceError> {

    /**
     * Called when the RequestStatus feature is completed and a DeviceInfo instance was received.
     *
     * @param deviceInfo The {@link DeviceInfo} instance retrieved.
     */
    void onDone(DeviceInfo deviceInfo);
}
