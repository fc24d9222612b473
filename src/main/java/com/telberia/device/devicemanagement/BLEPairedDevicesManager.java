/*
 * Manages a left and right pair of BLE devices on top of BLEDevicesManager, with a connection pool
 * of two. A connection process stores a device filter, the listeners and the autoConnect flag,
 * then starts a scan. Each discovered device that passes the filter is connected through
 * connectToDevice until two are connected, and onDiscoveryEnd reports when nothing was found.
 * Devices are looked up by orientation among knownBLEDevices that are also in connectedDevices,
 * and that lookup feeds the status queries, feature launches, cloud event reporting and firmware
 * updates. reset clears the filter and turns autoConnect off, so a new process must be started
 * before devices are connected automatically again.
 */
package com.telberia.device.devicemanagement;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.telberia.cloud.model.DataEvent;
import com.telberia.cloud.model.LifecycleEvent;
import com.telberia.cloud.webAPIWrapper.EventClient;
import com.telberia.device.ble.permissions.PermissionsManager;
import com.telberia.device.enums.CallStatus;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.enums.UpdateError;
import com.telberia.device.features.process.DualDeviceFeature;
import com.telberia.device.features.process.ackable.AckableFeature;
import com.telberia.device.features.process.dataupload.FirmwareUpdateError;
import com.telberia.device.features.process.dataupload.FirmwareUpdateListener;
import com.telberia.device.features.process.listener.ActionListener;
import com.telberia.device.features.process.monitoring.DeviceMonitoringListener;
import com.telberia.device.features.process.programupdate.DualProgramUpdate;
import com.telberia.device.features.process.programupdate.ProgramUpdate;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.model.device.OrientedDeviceConnectionProcessListener;
import com.telberia.device.model.listeners.DeviceConnectionProcessListener;
import com.telberia.device.model.listeners.DeviceScanProcessListener;
import com.telberia.device.model.listeners.UpdateDeviceListener;
import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.device.utils.firmware.DualFirmwareManager;
import com.telberia.device.utils.firmware.UnsupportedDeviceException;
import com.telberia.device.utils.networktime.InternetTimeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * D must carry an orientation, which getDevice and the per-device connection handlers rely on; M
 * is the monitoring listener type stored for subclasses.
 */
public abstract class BLEPairedDevicesManager<D extends BLEOrientedDevice, M extends DeviceMonitoringListener> extends BLEDevicesManager<D> {
    private static final String TAG = "BLEPairedDevicesManager";

    /**
     * Set by startDeviceConnectionProcess and not read in this class; it is protected so
     * subclasses can use it.
     */
    protected M deviceMonitoringListener;
    /**
     * Set by startDeviceConnectionProcess and connectPair, wrapped per device by
     * getDeviceConnectionProcessHandler, and called directly by onDiscoveryEnd when a scan finds
     * nothing.
     */
    protected OrientedDeviceConnectionProcessListener<D> deviceConnectionProcessListener;

    /**
     * When true the filter list names devices to skip; when false it names the only devices
     * accepted, as applied in onDiscoveredDevice.
     */
    private boolean exclude = false;
    /**
     * With exclude true an empty list accepts every discovered device; with exclude false an empty
     * list accepts none.
     */
    private List<DeviceId> deviceFilterAsList = new ArrayList<>();
    /**
     * Indicates if connect and monitor should be performed
     */
    private boolean autoConnect = false;

    /**
     * Limits the pool to two connections and registers a Bugsnag callback that attaches firmware
     * details of every connected device to each error report.
     */
    BLEPairedDevicesManager(final Context context,
                            PermissionsManager permissionsManager,
                            InternetTimeReader internetTimeReader) {
        super(context, permissionsManager, internetTimeReader);
        setConnectionPoolSize(2);
        Bugsnag.addOnError(new OnErrorCallback() {
            @Override
            public boolean onError(@NonNull Event event) {
                // The index is appended to each key so two devices do not overwrite each other,
                // e.g. state_0 and state_1; it follows map iteration order, not orientation.
                int i = 0;
                for (BLEDevice bleDevice : BLEPairedDevicesManager.this.connectedDevices.values()) {
                    event.addMetadata("Firmware", "state_" + i, bleDevice.getBleDeviceState().toString());
                    // Checksums are added only when the device has them; state, hardware, product
                    // and id are written for every device.
                    if (bleDevice.getBleDeviceFirmwareChecksums() != null) {
                        event.addMetadata("Firmware", "bootloader_" + i, ByteUtils.toHex(bleDevice.getBleDeviceFirmwareChecksums().bootloaderChecksum));
                        event.addMetadata("Firmware", "firmware_" + i, ByteUtils.toHex(bleDevice.getBleDeviceFirmwareChecksums().firmwareChecksum));
                    }
                    event.addMetadata("Firmware", "hardware_" + i, ByteUtils.toHex(bleDevice.getDeviceId().getHardwareVersion()));
                    event.addMetadata("Firmware", "product_" + i, ByteUtils.toHex(bleDevice.getDeviceId().getProductId()));
                    event.addMetadata("Firmware", "id_" + i, bleDevice.getDeviceId().toString());
                    i++;
                }
                // Returning true lets Bugsnag send the report.
                return true;
            }
        });
    }

    /**
     * With two devices already connected it returns ERROR without connecting; otherwise it hands
     * the device to the base class and returns INITIATED, which means the attempt started, not
     * that it succeeded.
     */
    private synchronized CallStatus connectToDevice(D bleDevice) {
        Log.d(TAG, "Paired connectToDevice : " + bleDevice.getShortId());
        if (connectedDevices.size() == 2) {
            Log.i(TAG, "Already connected to 2 devices");
            return CallStatus.ERROR;
        }

        if (connectedDevices.size() == 1) {
            Log.d(TAG, "connectToDevice Paired second device");
        }
        super.connectDevice(bleDevice);
        return CallStatus.INITIATED;
    }
    // -------------------------------------------------------------------------
    // Public API: Device connection
    // -------------------------------------------------------------------------

    public synchronized CallStatus startDeviceConnectionProcess(M deviceMonitoringListener,
                                                                OrientedDeviceConnectionProcessListener<D> deviceConnectionProcessListener) {
        // An empty filter with exclude true accepts every discovered device.
        DeviceId[] deviceIds = new DeviceId[]{};
        return startDeviceConnectionProcess(deviceIds, true, deviceMonitoringListener, deviceConnectionProcessListener);
    }

    /**
     * Sets {@link #autoConnect} to true and than connect and monitor devices with given parameter as gatt callback and
     * monitor
     */
    public synchronized CallStatus startDeviceConnectionProcess(DeviceId[] deviceId, boolean exclude,
                                                                M deviceMonitoringListener,
                                                                OrientedDeviceConnectionProcessListener<D> deviceConnectionProcessListener) {
        // Copied into a new ArrayList because Arrays.asList returns a fixed-size list, and reset
        // calls clear on this field.
        this.deviceFilterAsList = new ArrayList<>(Arrays.asList(deviceId));
        this.exclude = exclude;
        this.deviceMonitoringListener = deviceMonitoringListener;
        this.deviceConnectionProcessListener = deviceConnectionProcessListener;
        // From here onDiscoveredDevice connects matching devices itself instead of passing them to
        // the base class.
        this.autoConnect = true;

        // Already connected devices stay known even if they are no longer visible in the scan
        knownBLEDevices.clear();
        knownBLEDevices.putAll(connectedDevices);

        Log.d(TAG, "StartDeviceConnectionProcess : start scan process");
        return startScanProcess();
    }

    /**
     * Connects two devices directly, without scanning, using only the first two entries. Fewer
     * than two returns ERROR without calling the listener; two with the same orientation are
     * reported through onError and return ERROR before anything is connected.
     */
    public synchronized CallStatus connectPair(List<D> devices,
                                               OrientedDeviceConnectionProcessListener<D> deviceConnectionProcessListener) {
        if (devices.size() < 2) {
            return CallStatus.ERROR;
        }

        if (devices.get(0).getOrientation() == devices.get(1).getOrientation()) {
            deviceConnectionProcessListener.onError("Cannot connect to two devices with same orientation");
            return CallStatus.ERROR;
        }

        this.deviceConnectionProcessListener = deviceConnectionProcessListener;
        // The calls run in order, so with one device already connected the first call takes the
        // last slot and the second returns ERROR.
        CallStatus result1 = connectToDevice(devices.get(0));
        CallStatus result2 = connectToDevice(devices.get(1));

        // INITIATED only when both started; otherwise the first non-INITIATED result is returned,
        // e.g. INITIATED then ERROR gives ERROR.
        if (result1 == CallStatus.INITIATED && result2 == CallStatus.INITIATED) {
            return CallStatus.INITIATED;
        } else if (result1 == CallStatus.INITIATED){
            return result2;
        } else {
            return result1;
        }
    }

    /**
     * Routes base-class connection requests through the two-device limit in connectToDevice.
     */
    @Override
    synchronized void connectDevice(D bleDevice) {
        connectToDevice(bleDevice);
    }

    /**
     * Requires both sides to be ready, whereas getSoftCallStatus accepts either side.
     */
    public CallStatus getCallStatus() {
        if (isReady(getDevice(PairOrientation.LEFT)) && isReady(getDevice(PairOrientation.RIGHT))) {
            return CallStatus.INITIATED;
        } else {
            return CallStatus.NO_DEVICE_CONNECTED;
        }
    }

    public CallStatus getSoftCallStatus() {
        if (isReady(getDevice(PairOrientation.LEFT)) || isReady(getDevice(PairOrientation.RIGHT))) {
            return CallStatus.INITIATED;
        }
        return CallStatus.NO_DEVICE_CONNECTED;
    }

    /**
     * Return true if both the left and the right device are in
     * a connected state
     * @return true if a connection with both devices is established
     */
    public boolean isConnected() {
        return isConnected(PairOrientation.LEFT) && isConnected(PairOrientation.RIGHT);
    }

    public boolean isReady() {
        return isReady(PairOrientation.LEFT) && isReady(PairOrientation.RIGHT);
    }

    public boolean isConnected(PairOrientation orientation) {
        return isConnected(getDevice(orientation));
    }

    public boolean isReady(PairOrientation orientation) {
        return isReady(getDevice(orientation));
    }

    /**
     * Returns the first known device with that orientation that is also in connectedDevices, or
     * null when that side is not connected, so the orientation-based getters below receive null
     * for a missing side.
     */
    public D getDevice(PairOrientation orientation) {
        for (D bleDevice : knownBLEDevices.values()) {
            if (bleDevice.getOrientation() == orientation &&
                    connectedDevices.containsKey(bleDevice.getMac())) {
                return bleDevice;
            }
        }
        return null;
    }

    public String getSerialNumber(PairOrientation orientation) {
        return getSerialNumber(getDevice(orientation));
    }

    public String getFirmwareVersion(PairOrientation orientation) {
        return getFirmwareVersion(getDevice(orientation));
    }

    public String getBoardVersion(PairOrientation orientation) {
        return getBoardVersion(getDevice(orientation));
    }

    /**
     * stopDeviceConnectionProcess calls reset, which turns autoConnect off, so devices found by
     * this scan go to the base class and the scan listener rather than being connected.
     */
    public CallStatus startDeviceScanProcess(DeviceScanProcessListener<D> deviceScanProcessListener) {
        // Stop any running connection process first
        stopDeviceConnectionProcess();
        return startScanProcess(deviceScanProcessListener);

    }

    @Override
    public synchronized void stopDeviceConnectionProcess() {
        Log.d(TAG, "StopDeviceConnectionProcess paired");
        // Only a running scan is cancelled, but reset runs in every case.
        if (scanner.isScanRunning()) {
            killScanTimeout();
            cancelDiscovery();
        }
        reset();
    }

    @Override
    protected DeviceConnectionProcessListener<D> getDeviceConnectionProcessHandler(D bleDevice) {
        // Each device gets a handler built from its own orientation and the shared listener, so
        // connection callbacks can tell left from right.
        return new OrientedDeviceConnectionProcessHandler<>(bleDevice.getOrientation(), deviceConnectionProcessListener);
    }

    /**
     * Sends the same message to every ready connected device when at least one side is ready. Two
     * ready devices are combined in a DualDeviceFeature with one listener, and a single one is
     * executed alone; the soft status is returned either way.
     */
    CallStatus launchFeature(final DeviceMessage message, final MessageInfo info, final ActionListener listener) {
        final CallStatus callStatus = getSoftCallStatus();
        if (callStatus == CallStatus.INITIATED) {
            List<AckableFeature> list = new ArrayList<>();
            for (D bleDevice : connectedDevices.values()) {
                if (isReady(bleDevice)) {
                    list.add(new AckableFeature(bleDevice, message, info, listener));
                }
            }
            if (list.size() == 2) {
                new DualDeviceFeature(list.get(0), list.get(1), listener);
            } else if (list.size() == 1) {
                list.get(0).execute();
            }

        }

        return callStatus;
    }

    /**
     * Sends message1 to LEFT and message2 to RIGHT as features named config1 and config2, built
     * with false in place of a listener, so the outcome reaches the caller through
     * DualDeviceFeature; INITIATED is returned unconditionally.
     */
    CallStatus launchFeature(DeviceMessage message1, DeviceMessage message2, MessageInfo info, ActionListener listener) {
        AckableFeature feature1 = new AckableFeature(getDevice(PairOrientation.LEFT), message1, info,false);
        AckableFeature feature2 = new AckableFeature(getDevice(PairOrientation.RIGHT), message2, info,false);
        feature1.setName("config1");
        feature2.setName("config2");
        new DualDeviceFeature(feature1, feature2, listener);
        return CallStatus.INITIATED;
    }

    /**
     * Registers the event once per connected side under that device's serial number; a missing
     * side is skipped, so with no device connected nothing is sent.
     */
    void sendLifecycleEvent(LifecycleEvent event, String status) {
        BLEDevice leftDevice = getDevice(PairOrientation.LEFT);
        BLEDevice rightDevice = getDevice(PairOrientation.RIGHT);
        if (leftDevice != null) {
            EventClient.registerLifecycleEvent(leftDevice.getDeviceId().getSerialNumber(), event, status);
        }
        if (rightDevice != null) {
            EventClient.registerLifecycleEvent(rightDevice.getDeviceId().getSerialNumber(), event, status);
        }
    }

    /**
     * Same per-side pattern as sendLifecycleEvent, using registerEvent for data events.
     */
    void sendDataEvent(DataEvent event, String status) {
        BLEDevice leftDevice = getDevice(PairOrientation.LEFT);
        BLEDevice rightDevice = getDevice(PairOrientation.RIGHT);
        if (leftDevice != null) {
            EventClient.registerEvent(leftDevice.getDeviceId().getSerialNumber(), event, status);
        }
        if (rightDevice != null) {
            EventClient.registerEvent(rightDevice.getDeviceId().getSerialNumber(), event, status);
        }
    }

    @Override
    public void onDiscoveredDevice(D bleDevice) {
        Log.i(TAG, "OnDiscoveredDevice Paired : device " + bleDevice.getShortId() + " and autoconnect " + autoConnect);
        // With exclude true a listed device is dropped; with exclude false only listed devices
        // pass. Example: filter [A] with exclude false drops device B here.
        if (exclude && deviceFilterAsList.contains(bleDevice.getDeviceId())) {
            return;
        } else if (!exclude && !deviceFilterAsList.contains(bleDevice.getDeviceId())) {
            return;
        }

        // While fewer than two are connected, a matching device is connected directly;
        // connectToDevice checks the same limit again under its lock.
        if (autoConnect) {//Means deviceConnectionProcessListener is set
            if (connectedDevices.size() == 2) {
                Log.w(TAG, "OnDiscoveredDevice Paired : already connected to 2 devices ");
                return;
            }
            connectToDevice(bleDevice);
        } else {
            super.onDiscoveredDevice(bleDevice);
        }
    }

    @Override
    public void onDiscoveryEnd(boolean devicesFound) {
        Log.d(TAG, "OnDiscoveryEnd");
        // In auto-connect mode onNoDeviceFound is called only when fewer than two devices are
        // connected and the scan found nothing; otherwise the end is only logged. Without
        // auto-connect the base class handles it.
        if (autoConnect) {
            Log.d(TAG, "OnDiscoveryEnd and auto connect");
            if (connectedDevices.size() != 2) {
                Log.d(TAG, "OnDiscoveryEnd : not connected to both devices. Only " + connectedDevices.size() + " connected");
                if (!devicesFound) {
                    deviceConnectionProcessListener.onNoDeviceFound();
                }
            } else {
                Log.d(TAG, "OnDiscoveryEnd : connected to both devices");
            }
        } else {
            Log.d(TAG, "OnDiscoveryEnd : end");
            super.onDiscoveryEnd(devicesFound);
        }
    }

    @Override
    protected void reset() {
        // After the base reset the filter is emptied and auto-connect is turned off; exclude true
        // with the empty list accepts every device.
        super.reset();
        deviceFilterAsList.clear();
        autoConnect = false;
        exclude = true;
    }

    @Override
    protected void onExpectedlyDisconnect(D bleDevice) {
        Log.i(TAG, "OnExpectedlyDisconnect " + bleDevice.getShortId());
        // Removing the device from both maps means getDevice no longer returns it and a later
        // connection process will not copy it back into knownBLEDevices.
        connectedDevices.remove(bleDevice.getMac());
        knownBLEDevices.remove(bleDevice.getMac());
        Log.d(TAG, "connectedDevices size " + connectedDevices.size());
    }

    CallStatus updateDevice(PairOrientation orientation,
                            UpdateDeviceListener updateDeviceListener,
                            int programPageSize, int stepTimeout) {
        // getDevice yields null when that side is not connected, and that value is passed on as
        // is.
        D bleDevice = getDevice(orientation);
        return updateDevice(bleDevice, updateDeviceListener, programPageSize, stepTimeout);
    }

    /**
     * Returns NO_DEVICE_CONNECTED for a device that is not connected, PROCESS_ALREADY_RUNNING when
     * it is already updating, and INITIATED otherwise.
     */
    private CallStatus updateDevice(D bleDevice,
                                    UpdateDeviceListener updateDeviceListener,
                                    int programPageSize, int stepTimeout) {
        // An updating device is rejected before any updater is created; otherwise the updater from
        // firmwareManager runs with a listener that forwards its callbacks to
        // updateDeviceListener.
        if (isConnected(bleDevice)) {
            if (bleDevice.isUpdating()) {
                return CallStatus.PROCESS_ALREADY_RUNNING;
            }
            try {
                DualFirmwareUpdateListener listener = new DualFirmwareUpdateListener(updateDeviceListener);
                firmwareManager.getUpdater(this, bleDevice, listener, programPageSize, stepTimeout).execute();
            } catch (UnsupportedDeviceException e) {
                Log.e(TAG, "This should not happen");
            }
            return CallStatus.INITIATED;
        }
        return CallStatus.NO_DEVICE_CONNECTED;
    }

    CallStatus updateDevices(UpdateDeviceListener updateDeviceListener,
                             int programPageSize, int stepTimeout) {
        // Both sides must be connected. If both need a program update, a combined update runs. Otherwise
        // LEFT is updated when flagged, else RIGHT is passed to updateDevice without checking its
        // flag.
        if (isConnected()) {
            D deviceLeft = getDevice(PairOrientation.LEFT);
            D deviceRight = getDevice(PairOrientation.RIGHT);
            // The combined path needs both flags set and a DualFirmwareManager; each side gets its
            // own DualFirmwareUpdateListener, while the same updateDeviceListener is passed to
            // DualProgramUpdate.
            if (deviceLeft.requiresUpdate && deviceRight.requiresUpdate && firmwareManager instanceof DualFirmwareManager) {
                try {
                    // DualFirmwareManager's updaters are ProgramUpdates.
                    ProgramUpdate updaterLeft = (ProgramUpdate) firmwareManager.getUpdater(this, deviceLeft,
                            new DualFirmwareUpdateListener(updateDeviceListener), programPageSize, stepTimeout);
                    ProgramUpdate updaterRight = (ProgramUpdate) firmwareManager.getUpdater(this, deviceRight,
                            new DualFirmwareUpdateListener(updateDeviceListener), programPageSize, stepTimeout);
                    new DualProgramUpdate(updaterLeft, updaterRight, updateDeviceListener);
                } catch (UnsupportedDeviceException e) {
                    e.printStackTrace();
                }
            } else if (deviceLeft.requiresUpdate) {
                updateDevice(deviceLeft, updateDeviceListener, programPageSize, stepTimeout);
            } else {
                updateDevice(deviceRight, updateDeviceListener, programPageSize, stepTimeout);
            }
            // The result of the single-side updateDevice is not used; INITIATED is reported
            // whenever both sides are connected.
            return CallStatus.INITIATED;
        }
        return CallStatus.NO_DEVICE_CONNECTED;
    }

    /**
     * Adapts FirmwareUpdateListener callbacks to UpdateDeviceListener: completion becomes onDone,
     * errors are converted with UpdateError.fromFirmwareUpdateError, and progress is split into
     * current step, step count and step progress. Link state changes are not forwarded.
     */
    private class DualFirmwareUpdateListener extends FirmwareUpdateListener {

        private UpdateDeviceListener updateDeviceListener;

        DualFirmwareUpdateListener(UpdateDeviceListener updateDeviceListener) {
            this.updateDeviceListener = updateDeviceListener;
        }

        @Override
        public void onCompleted() {
            updateDeviceListener.onDone();
        }

        @Override
        public void onError(@NonNull FirmwareUpdateError firmwareUpdateError) {
            updateDeviceListener.onUpdateError(UpdateError.fromFirmwareUpdateError(firmwareUpdateError));
        }

        @Override
        public void onProgress(Progress progress) {
            updateDeviceListener.onProgress(progress.getCurrentStep(), progress.getNumberOfSteps(),
                    progress.getStepProgress());
        }

        @Override
        public void onLinkBackUp() {

        }

        @Override
        public void onLinkBroken() {

        }
    }
}
