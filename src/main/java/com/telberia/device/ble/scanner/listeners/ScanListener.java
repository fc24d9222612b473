/*
 * Raw scan callbacks that give the name, MAC and scan record of a result and return a boolean,
 * plus a scan-end call.
 */
package com.telberia.device.ble.scanner.listeners;

public interface ScanListener {

    boolean onDiscoveredDevice(String deviceName, String macAddress, byte[] scanRecord);

    void onScanEnd(boolean timeout);
}
