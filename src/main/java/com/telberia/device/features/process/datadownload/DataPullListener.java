package com.telberia.device.features.process.datadownload;

import androidx.annotation.Nullable;

import com.telberia.device.model.device.DeviceMessage;

/**
 * Callbacks for one data pull. Data may be null, and registered tells whether the device
 * acknowledged the end of the transfer.
 */
public interface DataPullListener {

    void onStartPacketReceived(byte[] start);

    void onProgress(double progress);

    void onCompleted(boolean registered);

    void onCompleted(@Nullable byte[] data, boolean registered);

    void onDataPulled(@Nullable byte[] data, OldDataPull.DataPullValidation validation);

    void onCanceled();

    void onError(DataPullError error, OldDataPull.RetryBundle retryBundle, boolean dataCouldBePresent);

    void triggerProcess();

    void putMessage(DeviceMessage msg);
}
