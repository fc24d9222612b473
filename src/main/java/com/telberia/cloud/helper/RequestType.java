/*
 * The HTTP methods a CloudRequest can name.
 */
package com.telberia.cloud.helper;

public enum RequestType {
    GET,
    POST,
    PATCH,
    PUT,
    DELETE
}
