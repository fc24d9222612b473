/*
 * Failure kinds of a cloud call, from a bad request to no connection.
 */
package com.telberia.cloud.model.error;

public enum CloudError {
    BAD_REQUEST,
    NO_AUTH,
    NOT_FOUND,
    UNEXPECTED_ERROR,
    NO_INTERNET_CONNECTION
}
