/*
 * Scanner error raised when fine location permission is denied at runtime.
 */
package com.telberia.device.ble.exceptions.tracking;

import androidx.annotation.Keep;

@Keep
public class LocationGrantedException extends GPSException {

    @Override
    public String toString() {
        return "Permission to use location has not been granted by the user";
    }
}
