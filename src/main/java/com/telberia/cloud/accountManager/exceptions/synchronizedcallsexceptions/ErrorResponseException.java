/*
 * Exception that carries an ErrorResponse object, so callers can read the server's error details
 * through getErrorResponse instead of a message string.
 */
package com.telberia.cloud.accountManager.exceptions.synchronizedcallsexceptions;

import com.telberia.cloud.model.error.ErrorResponse;

public class ErrorResponseException extends Exception {
    private ErrorResponse errorResponse;

    public ErrorResponseException(ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }
}
