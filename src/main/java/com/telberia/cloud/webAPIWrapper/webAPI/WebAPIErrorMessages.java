/*
 * String values of the type field in web API error bodies. RetryableCallback matches
 * INVALID_TOKEN_KEY to refresh the token.
 */
package com.telberia.cloud.webAPIWrapper.webAPI;

import androidx.annotation.Keep;

public class WebAPIErrorMessages {
    public static final String CREDENTIALS_ERROR_KEY = "credentials_error";
    public static final String INVALID_TOKEN_KEY = "invalid_token"; // this token needs to be refreshed
    @Keep
    public static final String DEVICE_LOCKED = "device_locked";
}
