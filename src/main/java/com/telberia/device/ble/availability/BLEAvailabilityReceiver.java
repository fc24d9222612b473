/*
 * Relays Bluetooth adapter state-change broadcasts. It registers itself for these broadcasts as
 * soon as it is built and stays registered until stop is called. Each broadcast goes first to the
 * devices manager, if one is registered, which sees every state. After that, only STATE_ON and
 * STATE_OFF reach the availability listener, as onAvailable or onUnavailable. The listener can be
 * swapped at any time through an atomic reference, and the manager is set and cleared under the
 * object lock.
 */
package com.telberia.device.ble.availability;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telberia.device.devicemanagement.BLEDevicesManager;

import java.util.concurrent.atomic.AtomicReference;

public class BLEAvailabilityReceiver<M extends BLEDevicesManager> extends BroadcastReceiver {
    private static final String TAG = BLEAvailabilityReceiver.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final Context base;
    private M devicesManager;
    private AtomicReference<BLEAvailabilityListener> bleAvailabilityListener = new AtomicReference<>();

    public BLEAvailabilityReceiver(Context context, BLEAvailabilityListener bleAvailabilityListener) {
        base = context;
        this.bleAvailabilityListener.set(bleAvailabilityListener);
        this.base.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra reads as BluetoothAdapter.ERROR. That value still reaches the
            // manager and then falls to the default case.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            if (devicesManager != null) {
                devicesManager.onNewBluetoothState(state);
            }

            // send notification to the application
            switch (state) {
                case BluetoothAdapter.STATE_ON: // Bluetooth is on
                    bleAvailabilityListener.get().onAvailable();
                    break;

                case BluetoothAdapter.STATE_OFF:
                    bleAvailabilityListener.get().onUnavailable();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unregisters this receiver from the context it was registered with.
     */
    public void stop() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so a second call fails.
        this.base.unregisterReceiver(this);
    }

    /**
     * Registers the device manager to be notified of Bluetooth state changes.
     *
     * @param devicesManager the device manager
     */
    synchronized public void registerConnectionForBluetoothAvailabilityChange(M devicesManager) {
        this.devicesManager = devicesManager;
    }

    synchronized public void unRegisterConnectionFromBluetoothAvailabilityChange() {
        this.devicesManager = null;
    }

    /**
     * Replaces the listener notified when Bluetooth becomes available or unavailable.
     *
     * @param bleAvailabilityListener the new listener
     */
    public void updateListener(BLEAvailabilityListener bleAvailabilityListener) {
        this.bleAvailabilityListener.set(bleAvailabilityListener);
    }

}
