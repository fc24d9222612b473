/*
 * Listener that ignores results and only writes a debug log line for failure or success, for
 * requests whose outcome the caller does not need.
 */
package com.telberia.cloud.model;

import android.util.Log;

import androidx.annotation.Keep;

import com.telberia.cloud.helper.CloudError;
import com.telberia.cloud.helper.CloudRequestListener;

@Keep
public class EmptyCloudRequestHandler<T> extends CloudRequestListener<T> {
    @Override
    public void onError(CloudError error) {
        Log.d("CLOUD", "Error sending to cloud " + error.getMessage());
    }

    @Override
    public void onResponse(T data) {
        Log.d("CLOUD", "Successfully sent to cloud");
    }
}
