/*
 * Receives the single ConnectionStatus that a connection investigation ends with.
 */
package com.telberia.cloud.webAPIWrapper.utils;

public interface ConnectionStatusListener {
    void onResult(ConnectionStatus status);
}
