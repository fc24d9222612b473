/*
 * Receives whether a socket to the probe host could be opened.
 */
package com.telberia.cloud.webAPIWrapper.utils;

public interface InternetCallback {
    void onComplete(boolean hasInternet);
}
