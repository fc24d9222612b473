package com.telberia.device.ble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.telberia.device.ble.permissions.PermissionsManager;
import com.telberia.device.ble.scanner.listeners.ScanListener;

import java.util.LinkedList;
import java.util.List;

/**
 * Base for BLE device scans, with subclasses supplying the platform calls in startScan and
 * stopScan. startDeviceScan marks the scan running, stores the listener, clears the list of
 * accepted addresses, starts a timer thread and then calls startScan. Subclass callbacks feed each
 * result to deviceFound, which passes new addresses to the listener. The scan ends through
 * stopDeviceScan, either from a caller or from the timer after the timeout, and either path calls
 * stopScan and reports onScanEnd once. All state is guarded by this object's monitor.
 */
public abstract class BLEScanner {
    protected static final String TAG = BLEScanner.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Addresses the listener accepted during the current scan; cleared at each start so a device
     * can be reported again in a later scan.
     */
    private final List<String> bleDevicesMacAddresses = new LinkedList<>();

    protected BluetoothAdapter bleAdapter;

    private boolean scanRunning = false;

    /**
     * The timer of the current scan; the timer compares itself with this field so that a stale
     * timer does nothing.
     */
    private Thread stopScanThread;
    private ScanListener scanListener;

    protected BLEScanner(PermissionsManager permissions) {
        bleAdapter = permissions.getBluetoothAdapter();
    }

    /**
     * Results arriving after a stop are dropped. An address is recorded only when the listener
     * returns true, so a rejected device is offered again on its next advertisement. For example,
     * an accepted device advertising three times reaches the listener once.
     */
    protected synchronized void deviceFound(BluetoothDevice device, byte[] scanRecord) {
        if (!scanRunning) {
            return;
        }

        String bleAddress = device.getAddress();

        if (bleAddress == null) {
            Log.e(TAG, "Device found without a mac address");
            return;
        }

        // process the research result
        if (!bleDevicesMacAddresses.contains(bleAddress)) {
            // A device with no name is reported as "n/a"; any name is trimmed before it reaches
            // the listener.
            String deviceName = "n/a";

            if (device.getName() != null) {
                deviceName = device.getName();
            }

            if (!scanRunning) {
                return;
            }

            if (scanListener.onDiscoveredDevice(deviceName.trim(), bleAddress, scanRecord)) {
                bleDevicesMacAddresses.add(bleAddress);
            }
        }
    }

    public synchronized boolean isScanRunning() {
        return scanRunning;
    }

    /**
     * A call while a scan runs is ignored, keeping the earlier timeout and listener. With
     * timeOutMs of zero the timer stops the scan as soon as it gets the lock.
     */
    public synchronized void startDeviceScan(final int timeOutMs, ScanListener scanListener) {
        if (scanRunning) {
            return;
        }

        scanRunning = true;

        this.scanListener = scanListener;

        bleDevicesMacAddresses.clear();

        stopScanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeOutMs);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage() + "");
                    Thread.currentThread().interrupt();
                    return;
                }

                // Runs on the timer thread once timeOutMs has passed. A manual stop interrupts the
                // sleep, so onScanEnd is not reported twice. A timer whose scan was stopped, and
                // maybe replaced, while it waited for the lock stops nothing.
                synchronized (BLEScanner.this) {
                    if (stopScanThread == Thread.currentThread()) {
                        stopDeviceScan(false);
                    }
                }
            }
        });

        // The timer starts before startScan, so a scan is always paired with a timer that can end
        // it.
        stopScanThread.start();

        startScan();
    }

    public synchronized boolean stopDeviceScan() {
        return stopDeviceScan(true);
    }

    /**
     * Returns false when no scan is running, which keeps onScanEnd to one report per scan. The
     * flag is cleared first so that any later deviceFound call is dropped. manual is true on the
     * caller's path and false on the timer's.
     */
    public synchronized boolean stopDeviceScan(boolean manual) {
        if (!scanRunning) {
            return false;
        }

        scanRunning = false;

        if (!stopScanThread.isInterrupted()) {
            // Wakes a sleeping timer so it returns without stopping a second time.
            stopScanThread.interrupt();
        }

        stopScan();

        scanListener.onScanEnd(manual);

        return true;
    }

    /**
     * Called while holding the lock, after the running flag is cleared.
     */
    protected abstract void stopScan();

    /**
     * Called while holding the lock, after the timer has started.
     */
    protected abstract void startScan();
}
