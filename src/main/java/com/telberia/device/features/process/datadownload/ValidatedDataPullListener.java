package com.telberia.device.features.process.datadownload;

import androidx.annotation.Nullable;

/**
 * ValidatedDataPullListener is a DataPullListener which only needs the advanced operations of
 * DataPullListener, when the device ask for its data to be confirmed.
 */
public abstract class ValidatedDataPullListener implements DataPullListener {
    /**
     * Complete the data pull without any error.
     *
     * @param data  the re-assembled data
     * @param registered true if the received data was registered by the device
     */
    @Override
    public void onCompleted(@Nullable byte[] data, boolean registered) { // Data, success or not
        throw new IllegalStateException("Should not be called");
    }
}
