/*
 * Manages a single BLE device on top of BLEDevicesManager, with a connection pool of one, and
 * tracks it in currentBLEDevice. A device is connected directly through connectToDevice or found
 * by a scan that applies an include or exclude filter. In auto-connect mode the first matching
 * discovery claims the slot through bleDeviceAssigned, and later ones are ignored. Disconnection
 * and clearConnections drop the current device and free the slot, reset clears the filter and
 * auto-connect, and status, version, update and feature calls all act on currentBLEDevice.
 */
package com.telberia.device.devicemanagement;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.telberia.device.ble.permissions.PermissionsManager;
import com.telberia.device.enums.CallStatus;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.ackable.AckableFeature;
import com.telberia.device.features.process.epoch.SetEpochListener;
import com.telberia.device.features.process.errors.DeviceConnectionError;
import com.telberia.device.features.process.listener.ActionListener;
import com.telberia.device.features.process.listener.PingDeviceListener;
import com.telberia.device.features.process.monitoring.DeviceMonitoringListener;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.model.listeners.DeviceConnectionProcessListener;
import com.telberia.device.model.listeners.DeviceScanProcessListener;
import com.telberia.device.model.listeners.UpdateDeviceListener;
import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.device.utils.networktime.InternetTimeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BLESingleDeviceManager<D extends BLEDevice, M extends DeviceMonitoringListener> extends BLEDevicesManager<D> {
    protected static final String TAG = "BLESingleDeviceManager";
    protected static final boolean DEBUG = false;

    /**
     * Set atomically by the first matching discovery, so only one device is connected per
     * auto-connect scan; cleared on disconnect and in clearConnections.
     */
    private AtomicBoolean bleDeviceAssigned = new AtomicBoolean(false);

    /**
     * Set as soon as a connection is requested, before it completes, and set back to null on
     * disconnect or clearConnections.
     */
    protected D currentBLEDevice;
    protected M deviceMonitoringListener;
    protected DeviceConnectionProcessListener<D> deviceConnectionProcessListener;

    /**
     * With exclude true listed devices are skipped; with false only listed devices are accepted.
     */
    protected boolean exclude = true;
    protected List<DeviceId> deviceFilterAsList = new ArrayList<>();
    /**
     * Indicates if connect and monitor should be performed
     */
    protected boolean autoConnect = false;

    /**
     * One pooled connection; the Bugsnag callback reports notConnected when no device is current,
     * otherwise that device's state, checksums when present, hardware, product and id.
     */
    BLESingleDeviceManager(final Context context,
                           PermissionsManager permissionsManager,
                           InternetTimeReader internetTimeReader) {
        super(context, permissionsManager, internetTimeReader);
        setConnectionPoolSize(1);
        Bugsnag.addOnError( new OnErrorCallback() {
            @Override
            public boolean onError(@NonNull Event event) {
                if (currentBLEDevice == null) {
                    event.addMetadata("Firmware", "state", "notConnected");
                } else {
                    event.addMetadata("Firmware", "state", currentBLEDevice.getBleDeviceState().toString());
                    if (currentBLEDevice.getBleDeviceFirmwareChecksums() != null) {
                        event.addMetadata("Firmware", "bootloader", ByteUtils.toHex(currentBLEDevice.getBleDeviceFirmwareChecksums().bootloaderChecksum));
                        event.addMetadata("Firmware", "firmware", ByteUtils.toHex(currentBLEDevice.getBleDeviceFirmwareChecksums().firmwareChecksum));
                    }
                    event.addMetadata("Firmware", "hardware", ByteUtils.toHex(currentBLEDevice.getDeviceId().getHardwareVersion()));
                    event.addMetadata("Firmware", "product", ByteUtils.toHex(currentBLEDevice.getDeviceId().getProductId()));
                    event.addMetadata("Firmware", "id", currentBLEDevice.getDeviceId().toString());
                }
                // Returning true lets Bugsnag send the report.
                return true;
            }
        });
    }


    // -------------------------------------------------------------------------
    // Public API: Scanning
    // -------------------------------------------------------------------------

    public synchronized CallStatus connectToDevice(D bleDevice,
                                                   DeviceConnectionProcessListener<D> deviceConnectionProcessListener,
                                                   M monitoringListener) {

        // Stores the monitoring listener before connecting; the two-argument overload leaves it
        // unchanged.
        Bugsnag.leaveBreadcrumb(TAG + " connectToDevice " + bleDevice.getDeviceId().toString());
        deviceMonitoringListener = monitoringListener;
        return connectToDevice(bleDevice, deviceConnectionProcessListener);
    }

    public synchronized CallStatus connectToDevice(D currentBLEDevice,
                                                   DeviceConnectionProcessListener<D> deviceConnectionProcessListener) {
        Log.i(TAG, "Connect to device " + currentBLEDevice.getShortId());
        // The device becomes current before connecting, so status calls target it even while the
        // connection is pending. Discovery is cancelled first so the scan stops delivering
        // devices, and INITIATED is returned unconditionally.
        this.currentBLEDevice = currentBLEDevice;
        this.deviceConnectionProcessListener = deviceConnectionProcessListener;
        cancelDiscovery();
        super.connectDevice(currentBLEDevice);
        return CallStatus.INITIATED;
    }

    @Override
    protected DeviceConnectionProcessListener<D> getDeviceConnectionProcessHandler(D bleDevice) {
        // No per-device wrapping: the single stored listener receives every connection callback.
        return deviceConnectionProcessListener;
    }

    public CallStatus startDeviceConnectionProcess(M deviceMonitoringListener,
                                                   DeviceConnectionProcessListener deviceConnectionProcessListener) {
        // An empty filter with exclude true accepts every discovered device.
        DeviceId[] deviceIds = new DeviceId[]{};
        return startDeviceConnectionProcess(deviceIds, true, deviceMonitoringListener, deviceConnectionProcessListener);
    }

    public synchronized CallStatus startDeviceConnectionProcess(DeviceId[] deviceIds, boolean exclude,
                                                                M deviceMonitoringListener,
                                                                DeviceConnectionProcessListener<D> deviceConnectionProcessListener) {
        // Copied into a new ArrayList because reset clears this list, and a list from
        // Arrays.asList cannot be cleared.
        this.deviceFilterAsList = new ArrayList<>(Arrays.asList(deviceIds));
        this.exclude = exclude;
        this.deviceMonitoringListener = deviceMonitoringListener;
        this.deviceConnectionProcessListener = deviceConnectionProcessListener;
        this.autoConnect = true;

        // Already connected devices stay known even if they are no longer visible in the scan
        knownBLEDevices.clear();
        knownBLEDevices.putAll(connectedDevices);
        return startScanProcess();
    }

    public CallStatus startDeviceScanProcess(DeviceScanProcessListener<D> deviceScanProcessListener) {
        // Stop any running connection process first
        stopDeviceConnectionProcess();

        return startScanProcess(deviceScanProcessListener);
    }

    @Override
    public void onDiscoveredDevice(D bleDevice) {
        // Example: filter [A] with exclude false drops device B; with exclude true it drops A.
        if (exclude && deviceFilterAsList.contains(bleDevice.getDeviceId())) {
            return;
        } else if (!exclude && !deviceFilterAsList.contains(bleDevice.getDeviceId())) {
            return;
        }

        if (autoConnect) { //Means that deviceConnectionProcessListener is set.
            // getAndSet makes the claim atomic: the first matching device sets the flag and
            // connects, and any later one returns here until the flag is cleared.
            if (bleDeviceAssigned.getAndSet(true)) {
                return;
            }
            connectToDevice(bleDevice, deviceConnectionProcessListener);
        } else {
            super.onDiscoveredDevice(bleDevice);
        }
    }

    @Override
    public void onDiscoveryEnd(boolean devicesFound) {
        if (autoConnect) {
            // onNoDeviceFound fires only when no device was claimed and the scan reports none
            // found.
            if (!bleDeviceAssigned.get() && !devicesFound) {
                deviceConnectionProcessListener.onNoDeviceFound();
            }
        } else {
            super.onDiscoveryEnd(devicesFound);
        }
    }

    @Override
    void clearConnections() {
        // After the base class drops its connections, the current device and claim flag are
        // cleared so the next scan can connect again.
        super.clearConnections();
        currentBLEDevice = null;
        bleDeviceAssigned.set(false);
    }

    @Override
    protected void onExpectedlyDisconnect(D bleDevice) {
        // Frees the slot and clears the current device; knownBLEDevices is left unchanged.
        connectedDevices.remove(bleDevice.getMac());
        currentBLEDevice = null;
        bleDeviceAssigned.set(false);
    }

    @Override
    protected void reset() {
        // After the base reset the filter is emptied and auto-connect is turned off, so
        // discoveries go to the base class.
        super.reset();
        deviceFilterAsList.clear();
        autoConnect = false;
        exclude = true;
    }

    // -------------------------------------------------------------------------
    // Public API: Connectivity API
    // -------------------------------------------------------------------------
    @Override
    synchronized void connectDevice(D bleDevice) {
        // Base-class connection requests make the device current and use the stored connection
        // listener.
        connectToDevice(bleDevice, deviceConnectionProcessListener);
    }

    void disconnect() {
        super.disconnect(currentBLEDevice);
    }

    @Override
    public CallStatus pingDevice(D bleDevice, PingDeviceListener pingDeviceListener) {
        return super.pingDevice(bleDevice, pingDeviceListener);
    }

    public DeviceId getDeviceId() {
        return currentBLEDevice.getDeviceId();
    }

    public boolean isConnected() {
        // False when no device is current, without asking the base class.
        return currentBLEDevice != null && super.isConnected(currentBLEDevice);
    }

    public boolean isReady() {
        return currentBLEDevice != null && super.isReady(currentBLEDevice);
    }

    public String getFirmwareVersion(PairOrientation orientation) {
        // The orientation argument is ignored; the current device is used, and getBoardVersion
        // below does the same.
        return super.getFirmwareVersion(currentBLEDevice);
    }

    public String getBoardVersion(PairOrientation orientation) {
        return super.getBoardVersion(currentBLEDevice);
    }

    public CallStatus getCallStatus() {
        return super.getCallStatus(currentBLEDevice);
    }

    public CallStatus updateDevice(UpdateDeviceListener listener) {
        Log.i(TAG, "UpdateDevice");
        return super.updateDevice(currentBLEDevice, listener);
    }

    CallStatus launchFeature(final DeviceMessage message, final MessageInfo info, final ActionListener listener) {
        CallStatus callStatus = getCallStatus();
        if (callStatus == CallStatus.INITIATED) {
            // The message is sent only when getCallStatus reports INITIATED; the status is
            // returned either way.
            new AckableFeature(currentBLEDevice, message, info, listener).execute();
        }
        return callStatus;
    }

    @Override
    public synchronized void onInternetTimeAvailable() {
        // Acts only when a device was claimed by auto-connect discovery; a device connected
        // directly through connectToDevice does not set the flag and is skipped. On success the
        // monitoring listener, if set, is told the device time state is now true.
        if (!bleDeviceAssigned.get()) {
            return;
        }
        currentBLEDevice.onInternetTimeAvailable(new SetEpochListener() {
            @Override
            public void onDeviceError(DeviceConnectionError deviceConnectionError) {

            }

            @Override
            public void onDone() {
                if (deviceMonitoringListener != null) {
                    deviceMonitoringListener.onDeviceTimeStateChanged(true);
                }
            }
        });
    }
}
