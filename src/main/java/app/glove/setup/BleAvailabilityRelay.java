/*
 * Forwards BLE availability and unavailability callbacks to one activity held in a static field,
 * so every relay instance reports to whichever activity was registered last, by constructor or
 * setHandler. While that field is null, the activity side of each callback is skipped.
 */
package app.glove.setup;

import android.util.Log;

import com.telberia.device.ble.availability.BLEAvailabilityListener;
import com.telberia.furyheatsystem.BaseActivity;
import com.telberia.furyheatsystem.BleBaseActivity;

public class BleAvailabilityRelay implements BLEAvailabilityListener {

    private static final String TAG = BleAvailabilityRelay.class.getName();

    private static BleBaseActivity handler;

    private static BLEAvailabilityListener fallbackListener;


    public BleAvailabilityRelay(BleBaseActivity myHandler) {
        handler = myHandler;
    }

    public static void setHandler(BaseActivity activity) {
        handler = activity;
    }


    public void onAvailable() {

        if (handler != null) {
            handler.onAvailable();
        }
        if (fallbackListener != null) fallbackListener.onAvailable();
    }

    public void onUnavailable() {
        // Logs the registered handler, which prints as "null" when none is set.
        Log.d(TAG, "" + handler);
        if (handler != null) {
            handler.onUnavailable();
        }
        if (fallbackListener != null) fallbackListener.onUnavailable();
    }

}
