/*
 * Scanner error raised when the GPS location provider is off.
 */
package com.telberia.device.ble.exceptions.tracking;

import androidx.annotation.Keep;

@Keep
public class GPSDisabledException extends GPSException {

    @Override
    public String toString() {
        return "GPS is disabled";
    }

}
