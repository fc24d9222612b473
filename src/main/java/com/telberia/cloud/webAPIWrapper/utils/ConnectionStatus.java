/*
 * Why a request got no response; SessionManager only reports NO_INTERNET_CONNECTION.
 */
package com.telberia.cloud.webAPIWrapper.utils;

public enum ConnectionStatus {
    NO_INTERNET_CONNECTION,
    CLOUD_UNAVAILABLE,
    UNKNOWN_ERROR
}
