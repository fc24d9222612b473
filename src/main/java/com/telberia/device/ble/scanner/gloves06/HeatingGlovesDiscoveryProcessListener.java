/*
 * Declares a kept abstract listener type that combines connection-process callbacks with discovery
 * callbacks for heating gloves, so a single subclass receives both.
 */
package com.telberia.device.ble.scanner.gloves06;

import androidx.annotation.Keep;

import com.telberia.device.ble.scanner.listeners.DeviceDiscoveryListener;
import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.model.listeners.DeviceConnectionProcessListener;

@Keep
public abstract class HeatingGlovesDiscoveryProcessListener extends DeviceConnectionProcessListener implements DeviceDiscoveryListener<BLEHeatingGlove> {
}
