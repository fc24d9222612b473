package com.telberia.device.features.process.datadownload;

import androidx.annotation.Nullable;

import com.telberia.device.model.device.DeviceMessage;

/**
 * Callbacks for one data pull. Data may be null, and noData marks a pull that found nothing to
 * transfer.
 */
public interface DataPullListener {

    void onStartPacketReceived(byte[] start);

    void onProgress(double progress);

    void onCompleted(boolean noData);

    void onCompleted(@Nullable byte[] data, boolean noData);

    void onDataPulled(@Nullable byte[] data, OldDataPull.DataPullValidation validation);

    void onCanceled();

    void onError(DataPullError error, OldDataPull.RetryBundle retryBundle, boolean dataCouldBePresent);

    void triggerProcess();

    void putMessage(DeviceMessage msg);
}
