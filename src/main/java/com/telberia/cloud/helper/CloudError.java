/*
 * Pairs an error category from the model enum with a short message string. CloudRequestTask
 * creates these when a request fails, and listeners receive them through onError.
 */
package com.telberia.cloud.helper;

import androidx.annotation.Keep;

@Keep
public class CloudError {
    private com.telberia.cloud.model.error.CloudError error;
    private String message;

    CloudError(com.telberia.cloud.model.error.CloudError error, String message) {
        this.error = error;
        this.message = message;
    }

    /**
     * Maps HTTP status codes to error categories. 401 and 403 both become NO_AUTH. Any other code,
     * including 2xx or 500, falls through to UNEXPECTED_ERROR.
     */
    public static CloudError fromCode(int code) {
        switch (code) {
            case 400:
                return new CloudError(com.telberia.cloud.model.error.CloudError.BAD_REQUEST, "bad_request");
            case 401:
            case 403:
                return new CloudError(com.telberia.cloud.model.error.CloudError.NO_AUTH, "not_logged_in");
            case 404:
                return new CloudError(com.telberia.cloud.model.error.CloudError.NOT_FOUND, "not_found");
        }
        // The unmatched code becomes the message, so 500 gives the message "500".
        return new CloudError(com.telberia.cloud.model.error.CloudError.UNEXPECTED_ERROR, code + "");
    }

    public com.telberia.cloud.model.error.CloudError getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
