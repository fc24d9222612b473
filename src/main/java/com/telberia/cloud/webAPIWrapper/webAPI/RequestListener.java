/*
 * Three outcomes of a web API call: a success body with its HTTP code, an error body with its
 * code, or a ConnectionStatus when no response came.
 */
package com.telberia.cloud.webAPIWrapper.webAPI;

import com.telberia.cloud.model.error.ErrorResponse;
import com.telberia.cloud.webAPIWrapper.utils.ConnectionStatus;

public interface RequestListener<T> {
    void onResponse(T response, int responseCode);

    void onError(ErrorResponse response, int responseCode);

    void onFailure(ConnectionStatus status);
}
