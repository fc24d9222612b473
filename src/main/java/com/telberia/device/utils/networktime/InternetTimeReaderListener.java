package com.telberia.device.utils.networktime;

/**
 * To subscribe for internet time change if necessary
 */
public interface InternetTimeReaderListener {
    /**
     * Called only from the reader thread, once, after the clock was set.
     */
    void onInternetTimeAvailable();
}
