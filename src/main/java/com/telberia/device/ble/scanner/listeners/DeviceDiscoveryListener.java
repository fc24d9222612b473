/*
 * Typed callbacks for each discovered device and for the end of discovery, with a timeout flag.
 */
package com.telberia.device.ble.scanner.listeners;

import com.telberia.device.model.device.Device;

public interface DeviceDiscoveryListener<D extends Device> {
    void onDiscoveredDevice(D device);

    void onDiscoveryEnd(boolean timeout);
}
