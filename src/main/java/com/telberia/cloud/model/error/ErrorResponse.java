package com.telberia.cloud.model.error;

import androidx.annotation.Keep;

/**
 * Error body of the web API; type is one of the WebAPIErrorMessages values.
 */
@Keep
public class ErrorResponse {
    private String type;

    public String getType() {
        return type;
    }
}
