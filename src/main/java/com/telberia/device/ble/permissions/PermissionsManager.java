/*
 * Checks that the device can run a BLE scan and keeps the Bluetooth manager and adapter it finds.
 * The constructor builds the availability receiver and then runs the four BLE checks, so an
 * instance exists only when BLE is present, reachable and switched on. The checks throw the
 * checked scanner exceptions through @SneakyThrows, so callers see them without a throws clause.
 * The GPS and location-permission checks are separate and run only when a caller invokes them. The
 * receiver is exposed and also used to register or unregister a devices manager for availability
 * changes.
 */
package com.telberia.device.ble.permissions;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.telberia.device.ble.availability.BLEAvailabilityListener;
import com.telberia.device.ble.availability.BLEAvailabilityReceiver;
import com.telberia.device.ble.exceptions.ble.BLEDisabledException;
import com.telberia.device.ble.exceptions.ble.BLEUnsupportedException;
import com.telberia.device.ble.exceptions.ble.BluetoothException;
import com.telberia.device.ble.exceptions.ble.BluetoothManagerInitException;
import com.telberia.device.ble.exceptions.ble.BluetoothUnsupportedException;
import com.telberia.device.ble.exceptions.tracking.GPSDisabledException;
import com.telberia.device.ble.exceptions.tracking.LocationGrantedException;
import com.telberia.device.devicemanagement.BLEDevicesManager;

import lombok.SneakyThrows;

public class PermissionsManager extends ContextWrapper {
    private static final String TAG = PermissionsManager.class.getSimpleName();

    private final BLEAvailabilityReceiver bleAvailabilityReceiver;
    /**
     * Cached once the system service is found, so a later checkBLEPermissions does not query it
     * again.
     */
    private BluetoothManager bluetoothManager;
    /**
     * Set only by checkBluetoothSupported; since the constructor throws unless that succeeds, a
     * constructed instance always holds an adapter here.
     */
    private BluetoothAdapter bluetoothAdapter;

    public PermissionsManager(Context base, BLEAvailabilityListener bleAvailabilityListener) throws BluetoothException {
        super(base);

        bleAvailabilityReceiver = new BLEAvailabilityReceiver<>(base, bleAvailabilityListener);

        try {
            // lets the compiler accept the catch below for the sneaky-thrown exception
            if (false) {
                throw (BluetoothException) null;
            }
            checkBLEPermissions();
        } catch (BluetoothException e) {
            // The caller gets no instance through which to stop the receiver built above, so it is
            // stopped here before the error propagates.
            bleAvailabilityReceiver.stop();

            throw e;
        }
    }

    @SneakyThrows
    private void checkBLEUnsupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BLEUnsupportedException();
        }

    }

    @SneakyThrows
    private void checkBluetoothManagerInit() {
        // The assignment inside the condition runs only while the field is still null, so the
        // service is looked up once and a null result throws.
        if (bluetoothManager == null && (bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
            throw new BluetoothManagerInitException();
        }
    }

    @SneakyThrows
    private void checkBluetoothSupported() {
        // Reads bluetoothManager, so it must run after checkBluetoothManagerInit has filled that
        // field.
        if (bluetoothAdapter == null && (bluetoothAdapter = bluetoothManager.getAdapter()) == null) {
            throw new BluetoothUnsupportedException();
        }
    }

    @SneakyThrows
    private void checkBLEEnabled() {
        if (!bluetoothAdapter.isEnabled()) {
            throw new BLEDisabledException();
        }
    }

    /**
     * Order matters: each step relies on the field set by the one before it, and the first failure
     * throws, leaving the later checks unrun.
     */
    public void checkBLEPermissions() {
        checkBLEUnsupported();

        checkBluetoothManagerInit();
        checkBluetoothSupported();

        checkBLEEnabled();
    }

    @SneakyThrows
    public void checkGPSEnabled() {
        // Only the GPS provider counts; network-based location being on does not satisfy this
        // check.
        LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!enabled) {
            throw new GPSDisabledException();
        }
    }

    public void registerConnectionForBluetoothAvailabilityChange(BLEDevicesManager connection) {
        bleAvailabilityReceiver.registerConnectionForBluetoothAvailabilityChange(connection);
    }

    public void unRegisterConnectionFromBluetoothAvailabilityChange() {
        bleAvailabilityReceiver.unRegisterConnectionFromBluetoothAvailabilityChange();
    }

    @SneakyThrows
    public void userLocationRuntimeGranted() {
        // Only fine location is tested; a coarse-only grant still throws.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            throw new LocationGrantedException();
        }
    }

    @NonNull
    public BLEAvailabilityReceiver getBleAvailabilityReceiver() {
        return bleAvailabilityReceiver;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }
}
