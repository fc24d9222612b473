package com.telberia.device.ble.scanner.listeners;

public interface ScanListener {

    boolean onDiscoveredDevice(String serialNumber, String Mac, byte[] manufacturerData);

    void onScanEnd(boolean timeout);
}
