/*
 * Declares the operations a device manager offers its callers: connecting to a given device,
 * pinging, scanning, starting or stopping the connection process, and updating a device. Every
 * operation returns a CallStatus except stopDeviceConnectionProcess, which returns nothing. M
 * fixes the monitoring listener type that the connection-process overloads accept, so each device
 * family can supply its own listener type.
 */
package com.telberia.device.devicemanagement;

import androidx.annotation.Keep;

import com.telberia.device.enums.CallStatus;
import com.telberia.device.features.process.listener.PingDeviceListener;
import com.telberia.device.features.process.monitoring.DeviceMonitoringListener;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.listeners.DeviceConnectionProcessListener;
import com.telberia.device.model.listeners.DeviceScanProcessListener;
import com.telberia.device.model.listeners.UpdateDeviceListener;

@Keep
public interface DeviceHandler<M extends DeviceMonitoringListener> {
    @Keep
    CallStatus connectToDevice(BLEDevice device, DeviceConnectionProcessListener deviceConnectionProcessListener);

    @Keep
    CallStatus ping(PingDeviceListener pingDeviceListener);

    @Keep
    CallStatus startDeviceConnectionProcess(M monitoringListener, DeviceConnectionProcessListener deviceConnectionProcessListener);

    @Keep
    CallStatus startDeviceConnectionProcess(DeviceConnectionProcessListener deviceConnectionProcessListener);

    @Keep
    CallStatus startDeviceConnectionProcess(DeviceId[] deviceIds, boolean exclude, M monitoringListener, DeviceConnectionProcessListener deviceConnectionProcessListener);

    @Keep
    CallStatus startDeviceScanProcess(DeviceScanProcessListener deviceScanProcessListener);

    @Keep
    void stopDeviceConnectionProcess();

    @Keep
    CallStatus updateDevice(UpdateDeviceListener updateDeviceListener);
}
