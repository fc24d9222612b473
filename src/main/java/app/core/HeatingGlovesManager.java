/*
 * Process-wide singleton owning one heating-gloves helper from the device SDK. initHelpers creates
 * the helper, getHelper returns it and throws until then, and release stops the connection
 * process, frees the helper and clears the field so initHelpers can run again.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import com.telberia.device.ble.availability.BLEAvailabilityListener;
import com.telberia.device.ble.exceptions.ble.BluetoothException;
import com.telberia.device.devicemanagement.HeatingGlovesHelper;

public class HeatingGlovesManager {
    private static final String TAG = HeatingGlovesManager.class.getName();
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final HeatingGlovesManager INSTANCE = new HeatingGlovesManager();
    private HeatingGlovesHelper helper;

    private HeatingGlovesManager() {
    }

    public static HeatingGlovesManager getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return HeatingGlovesHelper.getSDKVersion();
    }

    public HeatingGlovesHelper getHelper() {
        if (this.helper != null) {
            return this.helper;
        } else {
            // Throws instead of returning null, so callers fail at once when initialization was
            // skipped or undone by release.
            throw new IllegalStateException("initHelpers needs to be called before getHelper");
        }
    }

    public void initHelpers(Context context, BLEAvailabilityListener bluetoothStateListener) throws BluetoothException {
        // If the helper constructor throws BluetoothException, the field keeps its previous value.
        this.helper = new HeatingGlovesHelper(context, bluetoothStateListener);
    }

    public boolean isInitialized() {
        return this.helper != null;
    }

    public void release() {
        Log.d(TAG, "Releasing handlers");
        // With no helper the method only logs the first message, so a second release has no
        // further effect.
        if (this.helper != null) {
            // The connection process is stopped before the helper itself is released.
            this.helper.stopDeviceConnectionProcess();
            this.helper.release();
            // Clearing the field makes isInitialized false and getHelper throw until initHelpers
            // runs again.
            this.helper = null;
            Log.d(TAG, "Released handlers");
        }
    }
}
