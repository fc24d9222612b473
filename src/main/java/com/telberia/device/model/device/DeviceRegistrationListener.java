/*
 * Callbacks fired for a BLEDevice subtype as it registers, finishes registering, hangs, needs an
 * update or starts its own shutdown; the hanging and shutdown callbacks return a boolean to the
 * caller.
 */
package com.telberia.device.model.device;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.messages.InternalPowerOfReason;

public interface DeviceRegistrationListener<D extends BLEDevice> {
    void onDeviceRegistered(D device, boolean isFirstTimeRegistration);
    boolean onDeviceRegistrationHanging(D device, boolean hasRegistered);
    void onDeviceRequiresUpdate(D device, boolean updatePossible);
    void onDeviceRegistering(D device, boolean isNewConnection);
    boolean onDeviceInitiatedShutdown(D device, InternalPowerOfReason powerOffReason);

}
