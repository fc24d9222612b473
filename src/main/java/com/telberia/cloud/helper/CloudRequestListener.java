/*
 * Receives a request's outcome: the typed data on success, else a CloudError.
 */
package com.telberia.cloud.helper;

public abstract class CloudRequestListener<T> {
    public abstract void onResponse(T data);

    public abstract void onError(CloudError error);
}
