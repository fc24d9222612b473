package com.telberia.device.ble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.telberia.device.ble.permissions.PermissionsManager;

/**
 * Scans with the older BluetoothAdapter LE-scan calls, applying no filter, and forwards every
 * advertisement with its raw record to deviceFound. Stopping passes the same callback object that
 * started the scan.
 */
public class OldBLEScanner extends BLEScanner {

    private BluetoothAdapter.LeScanCallback leScanCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            deviceFound(device, scanRecord);
        }
    };

    public OldBLEScanner(PermissionsManager permissionsManager) {
        super(permissionsManager);
    }

    @Override
    protected void startScan() {
        bleAdapter.startLeScan(leScanCallBack);
    }

    @Override
    protected void stopScan() {
        bleAdapter.stopLeScan(leScanCallBack);
    }
}
