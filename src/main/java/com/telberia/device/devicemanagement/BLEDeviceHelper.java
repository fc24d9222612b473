/*
 * Sets up Bluetooth permission and availability handling through a PermissionsManager built from
 * the given context and listener, and stops the availability receiver on release. Each instance
 * also holds a new InternetTimeReader in a protected field.
 */
package com.telberia.device.devicemanagement;

import android.content.Context;

import androidx.annotation.Keep;

import com.bugsnag.android.Bugsnag;
import com.telberia.device.ble.availability.BLEAvailabilityListener;
import com.telberia.device.ble.exceptions.ble.BluetoothException;
import com.telberia.device.ble.permissions.PermissionsManager;
import com.telberia.device.utils.networktime.InternetTimeReader;

public class BLEDeviceHelper {
    private static final String TAG = BLEDeviceHelper.class.getSimpleName();
    private static final boolean DEBUG = false;
    protected PermissionsManager     permissionsManager;
    protected InternetTimeReader     internetTimeReader = new InternetTimeReader();


    /**
     * May throw BluetoothException; either branch ends with the permissions manager wired to the
     * given availability listener.
     */
    public BLEDeviceHelper(Context context, BLEAvailabilityListener bleAvailabilityListener) throws BluetoothException {
        if (permissionsManager != null) {
            // Hands the new listener to the existing permissions manager
            permissionsManager.getBleAvailabilityReceiver().updateListener(bleAvailabilityListener);
            permissionsManager.checkBLEPermissions();
        } else {
            this.permissionsManager = new PermissionsManager(context, bleAvailabilityListener);
        }
    }

    /**
     * Records a Bugsnag breadcrumb before stopping the availability receiver; with no permissions
     * manager, only the breadcrumb is left.
     */
    @Keep
    void release() {
        Bugsnag.leaveBreadcrumb("release");
        if (permissionsManager != null) {
            permissionsManager.getBleAvailabilityReceiver().stop();
        }
    }

}
