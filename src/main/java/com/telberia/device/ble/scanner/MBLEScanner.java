package com.telberia.device.ble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.telberia.device.ble.permissions.PermissionsManager;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans with the BluetoothLeScanner API in low-latency mode, filtered by manufacturer data. Below
 * API 31 the constructor first checks that GPS is on and fine location is granted, and the
 * sneaky-thrown errors from those checks propagate to the caller. One filter comes from the
 * company pattern and a second from patternId when one is given. Each scan result that carries a
 * scan record is passed to deviceFound with its raw bytes.
 */
@TargetApi(21)
public class MBLEScanner extends BLEScanner {
    private static final boolean DEBUG = false;

    private BluetoothLeScanner scanner;

    private ScanSettings bleScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

    /**
     * Holds one or two filters; a result is delivered when it matches any of them.
     */
    private List<ScanFilter> filters = new ArrayList<>();

    private ScanCallback scanCallback;

    public MBLEScanner(PermissionsManager permissionsManager, byte[] patternId) {
        super(permissionsManager);

        if (Build.VERSION.SDK_INT < 31) {
            permissionsManager.checkGPSEnabled();
            permissionsManager.userLocationRuntimeGranted();
        }

        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        filterBuilder.setManufacturerData(ByteUtils.reverse2BytesToInt(Properties.COMPANY_PATTERN_ID), new byte[]{});
        filters.add(filterBuilder.build());

        if (patternId != null) {
            // The builder is reused: build() above already produced the first filter, so changing
            // the data here only shapes the second.
            filterBuilder.setManufacturerData(ByteUtils.reverse2BytesToInt(patternId), new byte[]{});
            filters.add(filterBuilder.build());
        }

        // Can be null when Bluetooth is off at this moment; startScan fetches it again in that
        // case.
        scanner = bleAdapter.getBluetoothLeScanner();

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results without a scan record are skipped because deviceFound needs its bytes.
                if (result.getScanRecord() == null) {
                    return;
                }

                deviceFound(result.getDevice(), result.getScanRecord().getBytes());
            }
        };
    }

    @Override
    protected void startScan() {
        if (scanner == null) {
            scanner = bleAdapter.getBluetoothLeScanner();
        }

        // The same callback object is passed to stopScan, which identifies this scan by it.
        scanner.startScan(filters, bleScanSettings, scanCallback);
    }

    @Override
    protected void stopScan() {
        scanner.stopScan(scanCallback);
    }

}
