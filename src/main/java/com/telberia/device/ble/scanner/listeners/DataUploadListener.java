package com.telberia.device.ble.scanner.listeners;

import com.telberia.device.enums.DataUploadError;

public interface DataUploadListener {
    void onCompleted();

    void onError(DataUploadError error);

    /**
     * @param progress the share sent, in percent.
     */
    void onProgress(double progress);
}
