package com.telberia.device.devicemanagement;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bugsnag.android.Bugsnag;
import com.telberia.cloud.helper.CloudError;
import com.telberia.cloud.helper.CloudRequestListener;
import com.telberia.cloud.webAPIWrapper.EventClient;
import com.telberia.device.ble.permissions.PermissionsManager;
import com.telberia.device.ble.scanner.BLEScanner;
import com.telberia.device.ble.scanner.MBLEScanner;
import com.telberia.device.ble.scanner.listeners.DeviceDiscoveryListener;
import com.telberia.device.ble.scanner.listeners.ScanListener;
import com.telberia.device.enums.CallStatus;
import com.telberia.device.enums.DeviceState;
import com.telberia.device.enums.UpdateError;
import com.telberia.device.features.process.ackable.AckableFeature;
import com.telberia.device.features.process.dataupload.FirmwareUpdateError;
import com.telberia.device.features.process.dataupload.FirmwareUpdateListener;
import com.telberia.device.features.process.errors.DeviceConnectionError;
import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.features.process.listener.ActionListener;
import com.telberia.device.features.process.listener.PingDeviceListener;
import com.telberia.device.messages.InternalPowerOfReason;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.model.device.DeviceRegistrationListener;
import com.telberia.device.model.listeners.DeviceConnectionProcessListener;
import com.telberia.device.model.listeners.DeviceScanProcessListener;
import com.telberia.device.model.listeners.UpdateDeviceListener;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.device.utils.communication.Scheduling;
import com.telberia.device.utils.firmware.FirmwareManager;
import com.telberia.device.utils.firmware.UnsupportedDeviceException;
import com.telberia.device.utils.networktime.InternetTimeReader;
import com.telberia.device.utils.networktime.InternetTimeReaderListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

/**
 * This class manage any kind of BLE devices.
 */
public abstract class BLEDevicesManager<D extends BLEDevice> extends BluetoothGattCallback implements InternetTimeReaderListener,
        ScanListener, DeviceDiscoveryListener<D>, DeviceRegistrationListener<D> {

    static final protected boolean DEBUG = false;

    private static final boolean DEBUG_LOCKING = false;

    static final protected String TAG = "BLEDevicesManager";
    protected final Context context;
    // <editor-fold desc="connection">
    private final ReentrantLock connectionLock = new ReentrantLock();
    protected PermissionsManager permissionsManager;
    protected DeviceConnectionProcessListener deviceConnectionProcessListener;
    protected DeviceScanProcessListener<D> deviceScanProcessListener;
    protected BLEScanner scanner;
    private final ReentrantLock deviceRegistrationLock = new ReentrantLock();
    private boolean bluetoothAvailable = true;
    private byte[] patternId = null;
    private DeviceDiscoveryListener<D> deviceDiscoveryListener;
    private final byte[] pairingId;
    final Map<String, D> knownBLEDevices = new ConcurrentHashMap<>();
    final Map<String, D> connectedDevices = new ConcurrentHashMap<>();
    private int connectionPoolSize = 10;
    // </editor-fold>
    // <editor-fold desc="data transfer">
    private final Map<DeviceId, byte[]> remainder = new HashMap<>();
    int consumingRate = Properties.CONSUMING_RATE_MS;
    int overclockConsumingRateRequests = 0;
    final Object overclockConsumingRateLock = new Object();
    private final Lock consumerLock = new ReentrantLock();
    private final Condition messageNotification = consumerLock.newCondition();
    private int inactivityStreak = 0;
    // </editor-fold>
    private Thread consumer;
    private boolean isAdminMode = false;
    private boolean isModePing = false;
    protected Thread scanTimeoutThread;

    protected AtomicBoolean bleDeviceUpdateOngoing = new AtomicBoolean(false);
    FirmwareManager firmwareManager;

    BLEDevicesManager(Context context, PermissionsManager permissionsManager, InternetTimeReader internetTimeReader) {
        this.context = context;

        this.permissionsManager = permissionsManager;

        // This must run before the scanner is created, because the scanner receives patternId.
        // Being called from the constructor, the subclass override runs before the subclass's own
        // field initializers.
        defineScanFilterPattern();
        scanner = new MBLEScanner(permissionsManager, patternId);
        permissionsManager.registerConnectionForBluetoothAvailabilityChange(this);

        // Send smartphone ID to server once
        Properties.SMARTPHONE_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences prefs = context.getSharedPreferences("LUCIE_PREFS", Context.MODE_PRIVATE);
        // The flag is set only on a successful response, so after an error the event is sent again
        // the next time a manager is built.
        if (!prefs.getBoolean("SENT_SMARTPHONE_ID", false)) {
            CloudRequestListener<String> listener = new CloudRequestListener<>() {
                @Override
                public void onError(CloudError error) {}

                @Override
                public void onResponse(String result) {prefs.edit().putBoolean("SENT_SMARTPHONE_ID", true).apply();}
            };

            EventClient.sendSmartphoneEvent(listener);
        }
        // Set smartphone pairing id
        CRC32 crc = new CRC32();
        crc.update(Properties.SMARTPHONE_ID.getBytes(), 0, Properties.SMARTPHONE_ID.length());
        byte[] tmpPairingId = ByteUtils.intTo2Bytes((int) crc.getValue());
        // Make sure the pairing id is not a reserved one
        if (Arrays.equals(tmpPairingId, Properties.OPEN_PAIRING_ID) ||
            Arrays.equals(tmpPairingId, Properties.LOCKED_PAIRING_ID) ||
            Arrays.equals(tmpPairingId, Properties.PAIRING_ID_TMP_1) ||
            Arrays.equals(tmpPairingId, Properties.PAIRING_ID_TMP_2)) {
            tmpPairingId = Properties.DEFAULT_PAIRING_ID;
        }
        pairingId = tmpPairingId;

        internetTimeReader.setInternetTimeReaderListener(this); // will set internet time when available
        internetTimeReader.start();

        // Started last, so the consumer thread never sees a manager that is only partly
        // constructed.
        startDataTransfer();
    }

    /**
     * Setter for connection pool size
     * This sets how many device we are allowed to couple with
     *
     * @param connectionPoolSize new connection pool size
     */
    void setConnectionPoolSize(int connectionPoolSize) {
        this.connectionPoolSize = connectionPoolSize;
    }

    private void bindBLE(D bleDevice, @NonNull DeviceRegistrationListener deviceRegistrationListener) {
        registrationFlowLock("bind");

        try {
            // The device is replaced by the instance stored under its MAC. The MAC must already be
            // in knownBLEDevices, or bind is called on null, which is logged below as any error.
            bleDevice = knownBLEDevices.get(bleDevice.getMac());
            bleDevice.bind(deviceRegistrationListener);

            // connectGatt takes a Context, so the permissions manager is passed as one.
            // autoConnect is false, and LE transport is forced.
            bleDevice.setBluetoothGatt(bleDevice.getBluetoothDevice().connectGatt(getPermissionsManager(), false, this, BluetoothDevice.TRANSPORT_LE));
        } catch (Exception e) {
            Log.e(TAG, "BLE error", e);
        } finally {
            registrationFlowUnlock("bind");
        }
    }

    private void connectionFlowLock(String comment) {
        connectionLock.lock();
    }

    private void connectionFlowUnlock(String comment) {
        connectionLock.unlock();
    }

    protected abstract boolean canCreateBLEDevice(DeviceId deviceId, String deviceName, String address, byte[] expandedScanRecord);

    @NonNull
    protected abstract D createBLEDevice(DeviceId deviceId, String deviceName, String address, byte[] expandedScanRecord);

    abstract public void defineScanFilterPattern();

    /**
     * Copies as much of data as fits into packet, starting at pos.
     *
     * @param packet the packet to be sent
     * @param data   the data to be added into the packet at the right place
     * @param pos    the position in packet
     * @return the part of data that did not fit into packet, or null if all of it fit
     */
    private static byte[] fillPacket(byte[] packet, byte[] data, int pos) {
        // Example: a 19-byte packet at pos 15 has 4 free bytes. A 6-byte data array copies its
        // first 4 bytes and returns the last 2.
        int spaceInPacket = packet.length - pos;
        int dataLength = data.length;

        if (dataLength > spaceInPacket) {
            // Add part of the message & get remainder for next packet
            System.arraycopy(data, 0, packet, pos, spaceInPacket);
            return getRemainder(data, spaceInPacket);
        } else {
            // Add message
            System.arraycopy(data, 0, packet, pos, dataLength);
        }

        return null;
    }

    protected abstract DeviceConnectionProcessListener<D> getDeviceConnectionProcessHandler(D bleDevice);

    /**
     * Polls & returns the device callback queue
     * If it is a critical message it will return it regardless of registered or not

     * @param bleDevice from which to get the message
     * @return byte[] of message or null if no message or not
     */
    private byte[] getMessage(BLEDevice bleDevice) {
        byte[] message = null;

        if (bleDevice == null) {
            Log.w(TAG, "Cannot get message on a null device");
            return null;
        }

        DeviceMessage queuedDeviceMessage = bleDevice.pollMessage();
        if (queuedDeviceMessage == null) {
            return null;
        }

        // An unregistered device only passes critical messages. Any other message is still polled
        // off the queue here, so it is dropped rather than kept for later.
        if (bleDevice.isRegistered() || MessageInfo.isCritical(queuedDeviceMessage.data)) {
            message = DeviceMessage.getProcessedData(queuedDeviceMessage);
        }

        return message;
    }

    /**
     * This returns the part of an array after the given position.
     *
     * @param array       the initial array
     * @param processedTo position in array
     * @return the remainder of array, or null if nothing is left
     */
    private static byte[] getRemainder(byte[] array, int processedTo) {
        // Returns null when processedTo is at or past the end, so callers treat null as nothing
        // left over.
        if (array.length - processedTo > 0) {
            byte[] remainder = new byte[array.length - processedTo];
            System.arraycopy(array, processedTo, remainder, 0, remainder.length);
            return remainder;
        }

        return null;
    }

    /**
     * Adds the next chunk of data into the packet and stores what did not fit as the device's remainder
     *
     * @param data      the data to be added into the packet at the right place
     * @param pos       the position in the packet
     * @param newPacket the packet to be sent
     * @param deviceId  the deviceId
     * @return the new position after inserting data into packet
     */
    private int handleNextChunk(byte[] data, int pos, byte[] newPacket, DeviceId deviceId) {
        int dataLength = data.length;
        byte[] remainder = fillPacket(newPacket, data, pos);
        // pos advances only by the bytes actually copied. For example, with pos 15 and a 6-byte
        // message, 4 bytes fit, a 2-byte remainder is kept and pos becomes 19.
        pos += (remainder != null ? dataLength - remainder.length : dataLength);
        // A null remainder is stored too, which clears the device's previous entry so the next
        // packet does not start with stale bytes.
        this.remainder.put(deviceId, remainder);
        return pos;
    }

    private void registrationFlowLock(String comment) {
        deviceRegistrationLock.lock();
    }

    private void registrationFlowUnlock(String comment) {
        deviceRegistrationLock.unlock();
    }

    /**
     * Send message from queue associated with bleDevice
     * If a remainder for the device is present, it will be sent with subsequent messages in the packet
     * Multiple messages can fit into the same packet.
     * If bigger than packet size, remainder will be computed and sent in next packet first
     * Messages are not sent in parallel, to ensure correct ordering
     * <p>
     * WARNING First byte of packet will be -1 (0xff) if remainder present
     * The number of bytes to read in remainder of the packet (<0) if needed
     *
     * @param bleDevice device for which the message was created
     * @return true if a packet was sent
     */
    private boolean sendMessage(BLEDevice bleDevice) {
        boolean isMessageAdded = false;
        DeviceId deviceId = bleDevice.getDeviceId();
        byte[] message = null;
        // Packets hold at most 19 bytes. A shorter packet is trimmed to pos before sending, so an
        // unused tail is never transmitted.
        byte[] packet = new byte[Properties.MESSAGE_LENGTH];
        int pos;

        byte[] remainderToSend = remainder.get(deviceId);
        if (remainderToSend != null) {
            packet[0] = -1; // 0xFF marks a packet starting with a remainder
            pos = handleNextChunk(remainderToSend, 1, packet, deviceId);

            // The remainder filled all 19 bytes, so the packet goes out on its own. Whatever still
            // did not fit is already stored by handleNextChunk and leads the next packet.
            if (pos == Properties.MESSAGE_LENGTH) { // Packet has enough data to be transferred
                return sendMessage(bleDevice, packet);
            } else {
                message = getMessage(bleDevice);
                if (message != null) {
                    // The 0xFF marker is kept only when no further message follows the remainder.
                    // When one does, the first byte becomes a negative value derived from pos, so
                    // the receiver can tell where the remainder ends and the next message begins.
                    packet[0] = (byte) (ByteUtils.intToSingleByte(pos) - 129);
                }
            }
            isMessageAdded = true;
        } else {
            pos = 0;
        }

        // First create a packet concatenating message & info about message if needed
        // Send a packet if it's full to ensure order
        // If no space left for next message, store it in map (under device id)
        do {
            if (message != null) {
                pos = handleNextChunk(message, pos, packet, deviceId);
                isMessageAdded = true;
                // A full packet ends the loop. Any part of the last message that did not fit is
                // already stored as this device's remainder, which keeps message order across
                // packets.
                if (pos == Properties.MESSAGE_LENGTH) { // Packet has enough data to be transferred
                    break;
                }
            }

            message = getMessage(bleDevice);
        } while (message != null);

        // The packet is sent only if at least one remainder or message byte was placed. With
        // nothing queued this returns false, and the consumer counts that as an idle pass.
        if (isMessageAdded && sendMessage(bleDevice, Arrays.copyOf(packet, pos))) {
            return true;
        }

        return false;
    }

    private boolean sendMessage(BLEDevice bleDevice, byte[] packet) {
        if (packet == null) {
            return false;
        }

        bleDevice.sendPacket(packet);
        return true;
    }

    private void startDataTransfer() {
        consumer = new Thread() {
            public void run() {
                long timestamp = System.currentTimeMillis();
                while (!Thread.currentThread().isInterrupted()) {
                    // A fixed-rate schedule: the deadline advances by consumingRate each pass
                    // instead of sleeping a fixed time after the work. That way send time does not
                    // stretch the period.
                    timestamp += consumingRate;
                    // The lock is held from the send pass through to await, so a signal from
                    // notifyConsumer cannot fall between the idle check and the wait.
                    consumerLock.lock();

                    boolean hasSentMessage = false;
                    // knownBLEDevices is a ConcurrentHashMap, so a scan clearing it meanwhile
                    // cannot break this iteration. handleDeviceDiscovery synchronizes on it too.
                    synchronized (knownBLEDevices) {
                        for (D device : knownBLEDevices.values()) {
                            if (device.hasConnected()) {
                                hasSentMessage = sendMessage(device) || hasSentMessage;
                            }
                        }
                    }

                    // The post-increment lets two idle passes run on the timed schedule. On the
                    // third consecutive idle pass the thread blocks until notifyConsumer signals.
                    // The streak is reset only by a sent packet, so after waking, another idle
                    // pass blocks again at once.
                    if (!hasSentMessage && inactivityStreak++ >= Properties.CONSUMER_THREAD_INACTIVITY_STREAK_THRESHOLD) {
                        try {
                            messageNotification.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        } finally {
                            consumerLock.unlock();
                        }

                        // The schedule restarts from the wakeup time, so time spent waiting is not
                        // made up with a burst of back-to-back passes.
                        timestamp = System.currentTimeMillis();
                        continue;
                    } else {
                        consumerLock.unlock();
                    }

                    if (hasSentMessage) {
                        inactivityStreak = 0;
                    }

                    long remainingTime = timestamp - System.currentTimeMillis();
                    // Already behind schedule, so the next pass starts at once without sleeping.
                    if (remainingTime <= 0) {
                        continue;
                    }

                    try {
                        Thread.sleep(remainingTime);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        };
        consumer.start();
    }

    /**
     * Cancels the ongoing BLE discovery scan
     *
     * @return A boolean indicating the success of the call
     */
    protected boolean cancelDiscovery() {
        return scanner.stopDeviceScan();
    }

    void clearConnections() {
        synchronized (connectedDevices) {
            for (D bleDevice : connectedDevices.values()) {
                bleDevice.unbind();
            }
        }
    }

    synchronized void connectDevice(final D bleDevice) {
        bindBLE(bleDevice, this);
    }

    void connectionHardReset(BLEDevice bleDevice, boolean instant) {
        bleDevice.connectionHardReset(instant);
        // Each call creates its own Timer thread. The reconnect runs 300 ms after the device-side
        // reset.
        Timer taskTimer = new Timer();
        taskTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connectionFlowLock("connectionHardReset prior to connecting");

                // The reconnection happens only if no other callback has moved the device out of
                // these states during the delay, and only while Bluetooth is on.
                if (bleDevice.getState() == DeviceState.HARD_RESET_AWAITING_RECONNECTION ||
                        bleDevice.getState() == DeviceState.REGISTERING) {
                    if (bluetoothAvailable) {
                        try {
                            // A fresh BluetoothDevice is fetched from the adapter by MAC, rather
                            // than reusing the handle from before the reset.
                            bleDevice.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleDevice.getMac()));
                            BluetoothGatt bluetoothGatt = bleDevice.getBluetoothDevice().connectGatt(getPermissionsManager(), false, BLEDevicesManager.this, BluetoothDevice.TRANSPORT_LE);
                            bleDevice.setBluetoothGatt(bluetoothGatt);
                        } catch (Exception e) {
                            Log.e(TAG, bleDevice.getShortId() + " BLE error", e);
                        }
                    }
                }

                connectionFlowUnlock("connectionHardReset post connecting");
            }
        }, Properties.CONNECTION_HARD_RESET_ARBITRARY_CONNECTION_DELAY);
    }

    /**
     * Interrupts the thread pumping data out.
     */
    void destroy() {
        // Interrupting makes the consumer leave its wait or sleep and stop. A later notifyConsumer
        // starts a new consumer.
        if (consumer != null && consumer.isAlive()) {
            consumer.interrupt();
        }
    }

    void disconnect(D bleDevice) {
        Log.i(TAG, "Disconnect");
        if (bleDevice != null) {
            bleDevice.unbind();
            connectedDevices.remove(bleDevice.getMac());
        }
    }

    protected void discover(int timeout, DeviceDiscoveryListener<D> listener) {
        // A running scan is stopped before its listener is replaced.
        if (scanner.isScanRunning()) {
            cancelDiscovery();
        }
        deviceDiscoveryListener = listener;
        scanner.startDeviceScan(timeout, this);
    }

    D findKnownDeviceByDeviceId(DeviceId deviceId) {
        for (D device : this.knownBLEDevices.values()) {
            if (device.getDeviceId() == deviceId) { // Compares references, not equality
                return device;
            }
        }

        return null;
    }

    String getBoardVersion(D bleDevice) {
        if (isConnected(bleDevice)) {
            return "HW " + ByteUtils.toHex(bleDevice.getDeviceId().getHardwareVersion());
        } else {
            return "HW --";
        }
    }

    protected CallStatus getCallStatus(D bleDevice) {
        if (isReady(bleDevice)) {
            return CallStatus.INITIATED;
        } else {
            return CallStatus.NO_DEVICE_CONNECTED;
        }
    }

    public DeviceConnectionProcessListener getDeviceConnectionProcessListener() {
        return deviceConnectionProcessListener;
    }

    String getFirmwareVersion(D bleDevice) {
        if (isConnected(bleDevice)) {
            try {
                DeviceId deviceId = bleDevice.getDeviceId();
                return "FW " + getFirmwareManager(deviceId).getLatestBleDeviceFirmwareBundle(deviceId).version;
            } catch (Exception exception) { // UnsupportedDeviceException, thrown undeclared
                return "FW --";
            }
        } else {
            return "FW --";
        }
    }

    public abstract FirmwareManager getFirmwareManager(DeviceId deviceId);

    public boolean getIsAdminMode() {
        return isAdminMode;
    }

    public boolean getIsModePing() {
        return isModePing;
    }

    public byte[] getPairingId() {
        return pairingId;
    }

    public PermissionsManager getPermissionsManager() {
        return permissionsManager;
    }

    String getSerialNumber(D bleDevice) {
        if (isConnected(bleDevice)) {
            return "SN " + bleDevice.getSerialNumber();
        } else {
            return "SN --";
        }
    }

    /**
     * Handles the discovery of a new BLEDevice.
     * If the device is not in the knownDevices list of the manager, notifies the listener and adds it.
     * If the device is already in the known BLE devices, ignore it.
     *
     * @param deviceId              DeviceId object to create a BLE device
     * @param deviceName            String name of the device
     * @param deviceMac             String MAC address of the device
     * @param expandedScanRecord    byte[] scanRecord
     */
    protected void handleDeviceDiscovery(DeviceId deviceId, String deviceName, String deviceMac, byte[] expandedScanRecord) {
        // A MAC is created and reported once per scan. startScanProcess clears the map, so devices
        // are reported again on the next scan.
        synchronized (knownBLEDevices) {
            D bleDevice = knownBLEDevices.get(deviceMac);
            if (bleDevice == null) {
                bleDevice = createBLEDevice(deviceId, deviceName, deviceMac, expandedScanRecord);
                knownBLEDevices.put(deviceMac, bleDevice);
                deviceDiscoveryListener.onDiscoveredDevice(bleDevice);
            }
        }
    }

    public boolean isConnected(D bleDevice) {
        // Unlike isReady, a device that is registered but requires an update also counts as
        // connected.
        return bleDevice != null && (bleDevice.getState() == DeviceState.REGISTERED || bleDevice.getState() == DeviceState.REGISTERED_REQUIRES_UPDATE);
    }

    /**
     * Will return if the pool is full.
     * As a side effect, when pool is not full, device will be added to connectedDevices
     *
     * @param bleDevice which is to be added
     * @return true if the pool is full
     */
    boolean isConnectionPoolFull(D bleDevice) {

        // The size is checked before the MAC, so once the pool is at capacity even a device
        // already in it gets true. When the device is accepted it is put into the pool here.
        if (connectedDevices.size() >= connectionPoolSize) {
            Log.w(TAG, "IsConnectionPoolFull : pool full");
            return true;
        }

        connectedDevices.put(bleDevice.getMac(), bleDevice);

        return false;
    }

    boolean isOpenPairing(byte[] id) {
        // Accepts this phone's own pairing ID as well as the open one.
        return Arrays.equals(id, getPairingId()) || Arrays.equals(id, Properties.OPEN_PAIRING_ID);
    }

    /**
     * Only fully registered devices are ready, which is why getCallStatus reports
     * NO_DEVICE_CONNECTED for a device that requires an update.
     */
    public boolean isReady(D bleDevice) {
        return bleDevice != null && bleDevice.getState() == DeviceState.REGISTERED;
    }

    public boolean isScanRunning() {
        return scanner.isScanRunning();
    }

    protected synchronized void killScanTimeout() {
        if (scanTimeoutThread != null && !scanTimeoutThread.isInterrupted()) {
            scanTimeoutThread.interrupt();
        }
    }

    abstract void onConnected(D bleDevice, DeviceId deviceId, boolean isReconnecting);

    protected abstract void onExpectedlyDisconnect(D bleDevice);

    void launchPingFeature(final D bleDevice, PingDeviceListener pingDeviceListener) {
        Log.i(TAG, "Pinging...");
        AckableFeature feature = new AckableFeature(bleDevice, MessageBuilder.buildPingDevice(), MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK, new ActionListener() {
            @Override
            public void onDone() {
                // On success, the scan and its timeout are stopped and the device is disconnected
                // before the caller is told.
                Log.i(TAG, "Ping done");
                killScanTimeout();
                cancelDiscovery();
                disconnect(bleDevice);
                isModePing = false;
                pingDeviceListener.onDone();
            }

            @Override
            public void onDeviceError(DeviceError deviceError) {
                Log.e(TAG, "Ping : onConnected error " + deviceError.toString());
                pingDeviceListener.onDeviceError(DeviceConnectionError.CONNECTION_LOST);
            }
        }, false);
        feature.execute();
    }

    abstract void onLostDevice(D bleDevice);

    public void notifyConsumer() {
        // Signalling from a separate thread keeps the caller from blocking on consumerLock while
        // the consumer is mid-pass. The consumer is restarted first if it has died or was stopped
        // by destroy.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(consumer == null || !consumer.isAlive()) {
                    Log.w(TAG, "Restarting consumer thread");
                    startDataTransfer();
                }
                consumerLock.lock();
                messageNotification.signal();
                consumerLock.unlock();
            }
        });
        thread.start();
    }

    /**
     * Method called when the system informs the manager that a characteristic was changed.
     * The messages are read by the device and handled by handleDeviceCharacteristic
     *
     * @param gatt           The GATT object linked to the device sending the event.
     * @param characteristic The changed characteristic linked to the type of the characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Bugsnag.leaveBreadcrumb("Message received " + ByteUtils.toHex(characteristic.getValue(), 0, characteristic.getValue().length, true));
        // Falls back to the pool when the MAC is not among known devices, for example after
        // startScanProcess cleared them. A message from a device in neither map closes its GATT.
        BLEDevice bleDevice = knownBLEDevices.get(gatt.getDevice().getAddress());
        if (bleDevice == null) {
            bleDevice = connectedDevices.get(gatt.getDevice().getAddress());
        }
        if (bleDevice != null) {
            bleDevice.setBluetoothGatt(gatt);
            bleDevice.handleDeviceCharacteristicChanged(characteristic.getValue(), Scheduling.getCurrentTimeMillis());
        } else {
            Log.e(TAG, "OnCharacteristicChanged device not found");
            gatt.close();
        }
    }

    /**
     * Method called when the system informs the manager that the state of the connection (linked
     * to gatt) changes.
     * The state changes are notified to the user through the state in which is set his device
     * (accessible by the device)
     *
     * @param gatt     The GATT object linked to the device sending the event.
     * @param status   The status of the connection represented through an integer.
     * @param newState The new state of the connection (linked to DeviceState).
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        final D bleDevice = knownBLEDevices.get(gatt.getDevice().getAddress());
        if (bleDevice != null) {
            // Every branch below that takes this lock releases it exactly once. Where a callback
            // into the device or subclass follows, the unlock comes first so that callback runs
            // without the connection lock.
            connectionFlowLock("onConnectionStateChange");
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bleDevice.killHardResetRetryThread();
                // Status 133 on a connected callback is treated as a failed link. An instant hard
                // reset is started instead of service discovery.
                if (status == 133) {
                    Bugsnag.notify(new Exception("Status 133"));
                    connectionHardReset(bleDevice, true);
                    connectionFlowUnlock("onConnectionStateChange status == 133");
                } else {
                    // Services are discovered only on the first CONNECTED callback. A repeated
                    // callback is only logged.
                    if (bleDevice.getState() != DeviceState.CONNECTED) {
                        bleDevice.setState(DeviceState.CONNECTED);
                        gatt.discoverServices();
                    } else {
                        Log.w(TAG, bleDevice.getShortId() + " Duplicated callback? " + bleDevice.getState());
                    }
                    connectionFlowUnlock(bleDevice.getShortId() + " onConnectionStateChange status != 133");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Status 257 closes the GATT and forces DISCONNECTED before the state checks
                // below. Those checks then fall through to the unexpected-disconnection branch.
                if (status == BluetoothGatt.GATT_FAILURE) {
                    Log.w(TAG, "Error 257 : closing gatt");
                    gatt.close();
                    bleDevice.setState(DeviceState.DISCONNECTED);
                }
                if (bleDevice.getState() == DeviceState.DISCONNECTING) { // Transition to disconnected
                    bleDevice.close();
                    connectionFlowUnlock("onConnectionStateChange state == State.DISCONNECTED");
                    onExpectedlyDisconnect(bleDevice);
                } else if (bleDevice.getState() == DeviceState.DISCONNECTED_BROKEN) { // we're trying to reconnect
                    connectionFlowUnlock(bleDevice.getShortId() + " onConnectionStateChange state == State.DISCONNECTED_BROKEN");
                } else if (bleDevice.getState() == DeviceState.HARD_RESET_AWAITING_RECONNECTION) {
                    // Hard reset
                    gatt.close();
                    connectionHardReset(bleDevice, false);
                    connectionFlowUnlock(bleDevice.getShortId() + " onConnectionStateChange state == State.HARD_RESET_AWAITING_RECONNECTION");
                } else { // Assumed unexpected disconnection... reset the connection & notify the device
                    bleDevice.close();
                    bleDevice.setState(DeviceState.DISCONNECTED_BROKEN);
                    connectionHardReset(bleDevice, false);
                    connectionFlowUnlock(bleDevice.getShortId() + " onConnectionStateChange prior to onUnexpectedlyDisconnected");
                    bleDevice.unexpectedDisconnection();
                }
            } else {
                // NOT BLUETOOTH_PROFILE_DISCONNECTED or BLUETOOTH_PROFILE_CONNECTED!
                Log.w(TAG, "OnConnectionStateChange : " + status + " state " + newState);
                connectionFlowUnlock("onConnectionStateChange");
            }
        } else {
            // bleDevice == null
            Log.e(TAG, "Device " + gatt.getDevice().getAddress() + " not found in known devices exiting...");
            // An unknown address is also dropped from the pool and its GATT closed. The connection
            // lock is never taken on this path.
            connectedDevices.remove(gatt.getDevice().getAddress());
            gatt.close();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        BLEDevice bleDevice = knownBLEDevices.get(gatt.getDevice().getAddress());
        if (bleDevice == null) {
            Log.e(TAG, "OnDescriptorWrite : bleDevice is null, closing gatt ");
            gatt.close();
        } else {
            bleDevice.setBluetoothGatt(gatt);
            bleDevice.handleDescriptorWrite(descriptor, status);
        }
    }

    @Override
    public boolean onDeviceInitiatedShutdown(final D bleDevice, InternalPowerOfReason reason) {
        Log.i(TAG, "Device shutdown " + bleDevice.getShortId() + " with reason " + reason);
        // After an update-related shutdown, the manager waits 1000 ms for the device to boot. It
        // then puts the device back among known devices, so bindBLE can find it by MAC, and
        // reconnects. The listener hears of the reconnection at once, before the delay has passed.
        if (InternalPowerOfReason.UPDATING.equals(reason)) { // Cut link and wait for mcu to boot up
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(Properties.AFTER_UPDATE_DELAY);
                        knownBLEDevices.put(bleDevice.getMac(), bleDevice);
                        connectDevice(bleDevice);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "" + e.getMessage());
                        Thread.currentThread().interrupt();
                    }
                }
            });
            thread.start();
            getDeviceConnectionProcessHandler(bleDevice).onReconnecting();
        } else {
            getDeviceConnectionProcessHandler(bleDevice).onDeviceShutDown(reason.toExternalPowerOff());
        }
        return true;
    }

    @Override
    public void onDeviceRegistered(final D bleDevice, boolean isFirstTimeRegistration) {
        if (isFirstTimeRegistration) {
            // Registration is given 20000 ms before it counts as hanging once the device has
            // registered a first time.
            bleDevice.setDeviceRegistrationHangingDuration(Properties.DEVICE_REGISTRATION_HANGING_DURATION_REGISTERED);
        }
        D knownBleDevice = knownBLEDevices.get(bleDevice.getMac());
        if (knownBleDevice != null) {
            // Fixme what if no pool space am I delisting a good device here?
            if (!isConnectionPoolFull(knownBleDevice)) {
                // The flag passed on is the inverse of isFirstTimeRegistration.
                onConnected(knownBleDevice, bleDevice.getDeviceId(), !isFirstTimeRegistration);
                getDeviceConnectionProcessHandler(bleDevice).onConnected(bleDevice, !isFirstTimeRegistration);
            } else {
                knownBleDevice.unbind();
            }
        }
        // Scanning stops once the pool is full, since no further device could be accepted.
        if (connectedDevices.size() >= connectionPoolSize) {
            cancelDiscovery();
        }
    }

    @Override
    public void onDeviceRegistering(D bleDevice, boolean isNewConnection) {
        if (isNewConnection) {
            getDeviceConnectionProcessHandler(bleDevice).onConnecting();
        } else {
            connectedDevices.remove(bleDevice.getMac()); // This let isConnectionPoolFull sync new devices
            getDeviceConnectionProcessHandler(bleDevice).onReconnecting();
        }
    }

    @Override
    public boolean onDeviceRegistrationHanging(D bleDevice, boolean hasRegistered) {
        connectedDevices.remove(bleDevice.getMac());
        onLostDevice(bleDevice);
        getDeviceConnectionProcessHandler(bleDevice).onLost();
        return true;
    }

    @Override
    public void onDeviceRequiresUpdate(D bleDevice, boolean updatePossible){
        D knownBleDevice = knownBLEDevices.get(bleDevice.getMac());
        if(knownBleDevice != null) {
            // Fixme what if no pool space am I delisting a good device here?
            if (!isConnectionPoolFull(knownBleDevice)) {
                getDeviceConnectionProcessHandler(knownBleDevice).onRequiresUpdate(bleDevice, updatePossible);
            } else {
                knownBleDevice.unbind();
            }
        }
    }

    @Override
    public void onDiscoveredDevice(D device) {
        if (deviceScanProcessListener != null) {
            deviceScanProcessListener.onDeviceFound(device);
        }
    }

    @Override
    public boolean onDiscoveredDevice(String deviceName, String deviceMac, byte[] expandedScanRecord) {
        // Only 62-byte manufacturer records are parsed. Shorter records would make the fixed
        // offsets below run past the end.
        if (expandedScanRecord.length != 62) { // Manufacturer record does not have the proper length
            return true;
        }

        // Byte 8 minus one selects the offset tables. For example, a value of 1 gives index 0. The
        // byte is signed, so 0 and values of 5 or more, including 0x80 and above, fall outside
        // 0..3 and are rejected.
        int hardwareVersionNumber = Arrays.copyOfRange(expandedScanRecord, 8, 8 + 1)[0] - 1;

        if (hardwareVersionNumber < 0 || hardwareVersionNumber >= 4) {
            // Cannot step over this security
            return true;
        } else {
            /*
             * defining variable for scan record parsing
             */
            int productIdOffset = Properties.SCAN_RECORD_PRODUCT_ID_POSITION[hardwareVersionNumber];
            int hardwareIdOffset = Properties.SCAN_RECORD_HARDWARE_ID_POSITION[hardwareVersionNumber];
            int pairingIdOffset = Properties.SCAN_RECORD_PAIRING_ID_POSITION_ARRAY[hardwareVersionNumber];
            int serialNumberOffset = Properties.SCAN_RECORD_SERIAL_NUMBER_POSITION_ARRAY[hardwareVersionNumber];
            int extraOffset = Properties.SCAN_RECORD_ADDITIONAL_DATA_POSITION[hardwareVersionNumber];

            byte[] productId = Arrays.copyOfRange(expandedScanRecord, productIdOffset, productIdOffset + Properties.SCAN_RECORD_PRODUCT_ID_SIZE);

            byte[] hardwareId = Arrays.copyOfRange(expandedScanRecord, hardwareIdOffset, hardwareIdOffset + Properties.SCAN_RECORD_HARDWARE_ID_SIZE);

            // Two product bytes followed by one hardware byte.
            byte[] deviceHardwareFullId = new byte[] { productId[0], productId[1], hardwareId[0] }; // We remove the software version from the prefix

            byte[] softwareBuildNumberBytes = Arrays.copyOfRange(expandedScanRecord, 5, 5 + 3);

            byte[] pairingId = Arrays.copyOfRange(expandedScanRecord, pairingIdOffset, pairingIdOffset + Properties.SCAN_RECORD_PAIRING_ID_SIZE);

            byte[] serialNumberBytes = Arrays.copyOfRange(expandedScanRecord, serialNumberOffset, serialNumberOffset + 8);

            byte[] additionalData = Arrays.copyOfRange(expandedScanRecord, extraOffset, extraOffset + 2);

            /*
             *  Get ID & create a proper discovered device
             */
            DeviceId deviceId;
            try {
                deviceId = new DeviceId(serialNumberBytes, deviceHardwareFullId, additionalData, pairingId);
            } catch (DeviceId.WrongDeviceIdFormat e) {
                // Cannot compute device id -> resulting device would be most likely be garbage anyway
                return true;
            }

            if (!canCreateBLEDevice(deviceId, deviceName, deviceMac, expandedScanRecord)) {
                Log.e(TAG, "Cannot create this device");
                return true;
            }

            if (!additionalCheckOnDiscoveredDevice(additionalData)) {
                Log.e(TAG, "Additional check failed");
                return true;
            }

            if (!getFirmwareManager(deviceId).hardwareVersionSupported(deviceId.getHardwareVersion())) {
                Log.e(TAG, "onDiscoveredDevice: discarding device because its hardware version is not supported " + deviceId);
                return true;
            }

            // This is the only false return: the device passed every check but advertises neither
            // this phone's pairing ID nor the open one. Admin mode skips this check.
            if (!isAdminMode && !isOpenPairing(pairingId)) {
                return false;
            }
            handleDeviceDiscovery(deviceId, deviceName, deviceMac, expandedScanRecord);
            return true;
        }
    }

    protected boolean additionalCheckOnDiscoveredDevice(byte[] additionalData) {
        return true;
    }

    @Override
    public void onDiscoveryEnd(boolean wasSuccessful) {
        if (deviceScanProcessListener != null) {
            deviceScanProcessListener.onScanEnd(wasSuccessful);
        }
    }

    @Override
    public void onInternetTimeAvailable() {
    }

    public void onNewBluetoothState(int state) {
        Bugsnag.leaveBreadcrumb("BLE state " + state);

        // Intermediate states such as turning on or off leave the flag unchanged.
        if (state == BluetoothAdapter.STATE_OFF) {
            bluetoothAvailable = false;
        } else if (state == BluetoothAdapter.STATE_ON) {
            bluetoothAvailable = true;
        }
    }

    @Override
    public void onScanEnd(boolean success) {
        deviceDiscoveryListener.onDiscoveryEnd(success);
    }

    /**
     * Method called when  the system informs the manager that gatt services were discovered
     * The services characteristics are built within the device using the gatt
     *
     * @param gatt   The GATT object linked to the device sending the event.
     * @param status The status of the event (GATT_SUCCESS in case of success).
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        BLEDevice bleDevice = knownBLEDevices.get(gatt.getDevice().getAddress());
        connectionFlowLock("onServicesDiscovered");

        if (bleDevice == null) {
            Log.e(TAG, "OnServiceDiscovered : bleDevice is null, closing gatt ");
            gatt.close();
            connectionFlowUnlock("onServicesDiscovered device not found");
        } else {
            bleDevice.setBluetoothGatt(gatt);
            // Discovery results that arrive after the device has already disconnected are ignored,
            // and only the lock is released.
            if (bleDevice.getState() == DeviceState.DISCONNECTED || bleDevice.getState() == DeviceState.DISCONNECTED_BROKEN) {
                connectionFlowUnlock("onConnectionStateChange prior to connectionHardReset");
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                bleDevice.handleServicesDiscovery(gatt);
                connectionFlowUnlock("onConnectionStateChange prior to connectionHardReset");
            } else {
                Log.e(TAG, bleDevice.getShortId() + " services discovery failed " + status);
                // On failure the retry thread is stopped before the hard reset and started again
                // after it, so only one retry thread runs.
                bleDevice.setState(DeviceState.ERROR);
                bleDevice.killHardResetRetryThread();
                connectionHardReset(bleDevice, false);
                bleDevice.startHardResetRetryThread();
                connectionFlowUnlock("onConnectionStateChange prior to connectionHardReset");
            }
        }
    }

    public CallStatus pingDevice(final D bleDevice, PingDeviceListener pingDeviceListener) {
        // Ping mode is set before binding and is cleared only when the ping completes.
        isModePing = true;
        // A dedicated listener replaces this manager for the ping. Both a registered device and
        // one that needs an update are pinged.
        bindBLE(bleDevice, new DeviceRegistrationListener<D>() {
            @Override
            public boolean onDeviceInitiatedShutdown(D bleDevice, InternalPowerOfReason powerOfReason) {
                pingDeviceListener.onDeviceError(DeviceConnectionError.CONNECTION_LOST);
                return false;
            }

            @Override
            public void onDeviceRegistered(D bleDevice, boolean isFirstTimeRegistration) {
                launchPingFeature(bleDevice, pingDeviceListener);
            }

            @Override
            public boolean onDeviceRegistrationHanging(D bleDevice, boolean hasRegistered) {
                pingDeviceListener.onDeviceError(DeviceConnectionError.DEVICE_NOT_FOUND);
                return false;
            }

            @Override
            public void onDeviceRequiresUpdate(D bleDevice, boolean updatePossible) {
                launchPingFeature(bleDevice, pingDeviceListener);
            }

            @Override
            public void onDeviceRegistering(D bleDevice, boolean isNewConnection) {

            }
        });
        return CallStatus.INITIATED;
    }

    public void requestBleTransmissionRateDiminution() {
        synchronized (overclockConsumingRateLock) {
            // One counter is shared by slowdown and overclock requests. Only the request that
            // raises it from 0 to 1 sets the rate, so later requests of either kind leave that
            // rate in place until all are reinstated.
            overclockConsumingRateRequests += 1;
            if (overclockConsumingRateRequests == 1) {
                consumingRate = Properties.CONSUMING_RATE_SLOW;
            }
        }
    }


    public void requestBleTransmissionRateOverclock() {
        synchronized (overclockConsumingRateLock) {
            overclockConsumingRateRequests += 1;
            if (overclockConsumingRateRequests == 1) {
                consumingRate = Properties.OVERCLOCKED_CONSUMING_RATE_MS;
            }
        }
    }

    public void requestBleTransmissionRateReinstatement() {
        synchronized (overclockConsumingRateLock) {
            overclockConsumingRateRequests -= 1;
            // Clamped at 0, so extra reinstatements cannot drive the counter negative. Once it
            // reaches 0, the rate goes back to 20 ms.
            if (overclockConsumingRateRequests <= 0) {
                overclockConsumingRateRequests = 0;
                consumingRate = Properties.CONSUMING_RATE_MS; // Reinstate rate
            }
        }
    }

    protected void reset() {
        clearConnections();
    }

    synchronized CallStatus startScanProcess(DeviceScanProcessListener<D> deviceScanProcessListener) {
        // reset unbinds the pooled devices before the known devices are forgotten, so none stays
        // bound after its entry is gone.
        reset();
        knownBLEDevices.clear();
        this.deviceScanProcessListener = deviceScanProcessListener;
        return startScanProcess();
    }

    public synchronized void stopDeviceConnectionProcess() {
        killScanTimeout();
        cancelDiscovery();
        reset();
    }

    CallStatus updateDevice(final D bleDevice, final UpdateDeviceListener updateDeviceListener) {
        Log.i(TAG, "UpdateDevice " + bleDevice.getShortId());
        if (isConnected(bleDevice)) {
            // getAndSet lets only one update run at a time. Every exit path below, including the
            // listener's completion and error callbacks, clears the flag again.
            if (bleDeviceUpdateOngoing.getAndSet(true)) {
                return CallStatus.PROCESS_ALREADY_RUNNING;
            }
            try {
                boolean launched = bleDevice.update(new FirmwareUpdateListener() {
                    @Override
                    public void onCompleted() {
                        bleDeviceUpdateOngoing.set(false);
                        updateDeviceListener.onDone();
                    }

                    @Override
                    public void onError(@NonNull FirmwareUpdateError error) {
                        bleDeviceUpdateOngoing.set(false);
                        // A lost connection is reported as a device error, not an update error.
                        if (error == FirmwareUpdateError.CONNECTION_LOST) {
                            updateDeviceListener.onDeviceError(DeviceConnectionError.CONNECTION_LOST);
                        } else {
                            updateDeviceListener.onUpdateError(UpdateError.fromFirmwareUpdateError(error));
                        }
                    }

                    @Override
                    public void onLinkBackUp() {

                    }

                    @Override
                    public void onLinkBroken() {

                    }

                    @Override
                    public void onProgress(FirmwareUpdateListener.Progress progress) {
                        updateDeviceListener.onProgress(progress.getCurrentStep(), progress.getNumberOfSteps(), progress.getStepProgress());
                    }
                });

                if (!launched) {
                    bleDeviceUpdateOngoing.set(false);
                    return CallStatus.ERROR;
                }

            } catch (IllegalStateException e) {
                bleDeviceUpdateOngoing.set(false);
                return CallStatus.ERROR;
            }
            return CallStatus.INITIATED;
        }

        return CallStatus.NO_DEVICE_CONNECTED;
    }

    public void setPatternId(byte[] scanFilterPatternId) {
        patternId = scanFilterPatternId;
    }

    synchronized CallStatus startScanProcess() {
        // Scans time out after 30000 ms.
        discover(Properties.DISCOVERY_TIME, this);

        return CallStatus.INITIATED;
    }

    protected void setIsAdminMode(boolean adminMode) {
        this.isAdminMode = adminMode;
    }

    protected void setIsModePing(boolean modePing) {
        this.isModePing = modePing;
    }
}
