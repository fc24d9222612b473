package com.telberia.device.features.process.datadownload;

import androidx.annotation.Nullable;

/**
 * SimpleDataPullListener is a DataPullListener which only needs the basic operations of
 * DataPullListener.
 */
public abstract class SimpleDataPullListener implements DataPullListener {
    /**
     * Only used by validated transfers; a simple transfer completes with the re-assembled data instead.
     *
     * @param registered true if the device acknowledged the end of the transfer
     */
    @Override
    public void onCompleted(boolean registered) {
        throw new IllegalStateException("Should not be called");
    }

    /**
     * Data pull is done and was succesfully registered by the device, but you might want/need to
     * validate it (confirm it) before anything happens. You can confirm or cancel transfer through
     * provided {@link OldDataPull.DataPullValidation}, and complete transfer in {@link #onCompleted(boolean)}.
     *
     * @param data       the re-assembled data
     * @param validation the data pull validation
     */
    @Override
    public void onDataPulled(@Nullable byte[] data, OldDataPull.DataPullValidation validation) {
        throw new IllegalStateException("Should not be called");
    }

}
