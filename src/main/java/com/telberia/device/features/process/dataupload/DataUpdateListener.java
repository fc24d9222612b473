/*
 * Data update outcome: completion, an error without detail, or progress.
 */
package com.telberia.device.features.process.dataupload;

public interface DataUpdateListener {
    void onCompleted();

    void onError();

    void onProgress(double progress);
}
