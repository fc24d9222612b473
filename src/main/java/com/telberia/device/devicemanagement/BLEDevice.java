package com.telberia.device.devicemanagement;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telberia.device.enums.DeviceMode;
import com.telberia.device.enums.DeviceState;
import com.telberia.device.features.FeatureStore;
import com.telberia.device.features.process.dataupload.FirmwareUpdateListener;
import com.telberia.device.features.process.epoch.SetEpoch;
import com.telberia.device.features.process.epoch.SetEpochListener;
import com.telberia.device.messages.InternalPowerOfReason;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.BLEDeviceFirmwareChecksums;
import com.telberia.device.model.device.BLEDeviceStateListener;
import com.telberia.device.model.device.Device;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.model.device.DeviceRegistrationListener;
import com.telberia.device.model.device.DeviceType;
import com.telberia.device.model.device.PriorityMode;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.DeviceUtils;
import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.device.utils.firmware.RequiredUpdateType;
import com.telberia.device.utils.firmware.UnsupportedDeviceException;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is the main class. An instance of this class is responsible for managing the global state of
 * a device.
 */
@Keep
@SuppressWarnings("deprecation")
public abstract class BLEDevice implements Device
{
    //
    // constants
    //
    private static final String TAG = "BLEDevice";
    protected static final boolean DEBUG = false;
    private static final boolean DEBUG_LOCKING = false;

    private static final String WRITE_CHARAC_NOT_FOUND_MSG = "Could not find mandatory write characteristic on the device.";

    private static final String READ_CHARAC_NOT_FOUND_MSG = "Could not find mandatory read characteristic on the device.";
    private static final int HARD_RESET_RETRY_TIMEOUT_MS = 2000;

    private static final int FAILED_PACKET_STREAK_THRESHOLD = 80;
    private static final int MAX_CHARAC_WRITE_RETRY = 10;

    //
    // members
    //

    // associated tracker
    private final DeviceId deviceId;

    // name of the device
    protected String name;

    // mac of the device
    private final String mac;

    // manager of the BLE devices
    protected BLEDevicesManager<? extends BLEDevice> bleDevicesManager;

    private final DeviceType deviceType;

    // indicates if the device is registered
    private boolean hasRegistered;

    // indicates if the device requires update
    protected boolean requiresUpdate;

    // indicates if a firmware update is possible
    protected boolean updatePossible;

    // indicates that update on device was resquested and is in progress
    private boolean isUpdating;

    // indicates to the users if a device is hanging
    private boolean isHanging;

    // stores firmware version information
    private BLEDeviceFirmwareChecksums bleDeviceFirmwareChecksums;

    // this object stores the queue of messages to be sent to this tracker
    private final Broker broker = new Broker();

    // this listener listens for result from registration and device-to-smartphone packets
    private DeviceRegistrationListener deviceRegistrationListener;

    // this lock ensures only one operation is done at a time on the device state
    private final ReentrantLock deviceRegistrationLock = new ReentrantLock();

    // this lock ensures only one operation is done at a time
    private final ReentrantLock connectionLock = new ReentrantLock();

    // time to wait before a registration is considered hanging
    protected int deviceRegistrationHangingDuration = Properties.DEVICE_REGISTRATION_HANGING_DURATION_DEFAULT;

    // has shutdown been requested?
    private boolean hasShutdown;

    // BLE state flow for connecting and disconnecting to the device
    @NonNull
    private DeviceState state = DeviceState.NOT_CONNECTED;

    // the bluetooth gatt associated with the device
    private BluetoothGatt gatt;

    /// the active mode defines how the device is working. by default it is in standard mode.
    private DeviceMode mode;

    private final IdPrinter idPrinter;
    // used to keep track of packet ids
    private byte packetId;

    // the gatt write characteristic
    private BluetoothGattCharacteristic writeCharac;

    // the gatt read characteristic (ie. notifications)
    private BluetoothGattCharacteristic readCharac;

    // thread to attempt a reconnection after a hard reset of the tracker
    private Thread hardResetRetryThread;

    // thread to perform regular ping to the device if it has not unlocked
    private Thread unlockRetryThread;

    // thread for allowing a hanging registration to timeout
    private Thread deviceRegistrationHangingThread;

    // the previous chunk packet id
    private Byte previousChunkPacketId;

    // the ongoing chunk message being filled
    private byte[] currentChunkedMessage;

    // points to the next byte in currentChunkMessage which is free for writing
    private int currentMessagePointer;

    // feature store
    private final FeatureStore featureStore = new FeatureStore();

    // state device battery information
    private int batteryLevel = -1;
    private boolean isPlugged = false;
    private volatile boolean descriptorWritten = false;
    private int characWriteRetry = 0;
    private int failedPacketStreak = 0;
    private BluetoothDevice device;

    //
    // construction
    //

    /**
     * Constructor for the BLEDevice class.
     *
     * @param deviceId                the id of the device
     * @param name                    the name of the device
     * @param mac                     the mac address of the device
     * @param bleDevicesManager       the library manager of the BLE devices
     * @param deviceType              the type of the device
     */
    protected BLEDevice(final DeviceId deviceId, final String name, final String mac, final BLEDevicesManager<? extends BLEDevice> bleDevicesManager, final DeviceType deviceType)
    {
        this.deviceId = deviceId;
        this.name = name;
        this.mac = mac;
        this.bleDevicesManager = bleDevicesManager;
        this.deviceType = deviceType;
        this.mode = DeviceMode.STANDARD;
        this.packetId = 0;

        this.idPrinter = new IdPrinter() {
            @Override
            public String getShortId() {
                return BLEDevice.this.getShortId();
            }
        };

        // cache bluetooth device for later use
        BluetoothAdapter bluetoothAdapter = bleDevicesManager.getPermissionsManager().getBluetoothAdapter();
        device = bluetoothAdapter.getRemoteDevice(mac);
    }

    //
    // getters
    //

    /**
     * Return the id of the tracker.
     *
     * @return the id of the tracker
     */
    @Override
    public DeviceId getDeviceId()
    {
        return deviceId;
    }

    /**
     * Return latest known Firmware checksums.
     *
     * @return latest known Firmware checksums
     */
    public BLEDeviceFirmwareChecksums getBleDeviceFirmwareChecksums()
    {
        return this.bleDeviceFirmwareChecksums;
    }

    /**
     * Return the device's mac address.
     *
     * @return the device's mac address
     */
    public String getMac()
    {
        return mac;
    }

    /**
     * Return the device's name.
     *
     * @return the device's name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return the BLE state of the device.
     *
     * @return the BLE state of the device
     */
    public DeviceState getState()
    {
        return state;
    }

    /**
     * The device feature store.
     *
     * @return the feature store
     */
    @NonNull
    public FeatureStore getFeatureStore()
    {
        return featureStore;
    }

    /**
     * The device active mode.
     *
     * @return the device mode
     */
    public DeviceMode getMode()
    {
        return mode;
    }

    /**
     * Return the native Android bluetooth device.
     *
     * @return the native Android bluetooth device
     */
    BluetoothDevice getBluetoothDevice()
    {
        return device;
    }

    //
    // BLE connection
    //

    public String getSerialNumber()
    {
        return deviceId.getSerialNumber();
    }

    @Override
    public String getShortId() {
        return deviceId + "/" + mac;
    }

    /**
     * Return true if a bluetooth adapter is available; false otherwise.
     *
     * @return true if a bluetooth adapter is available; false otherwise
     */
    private boolean BLEOK()
    {
        return bleDevicesManager.getPermissionsManager().getBluetoothAdapter() != null;
    }

    /**
     * Acquire a lock to ensure serialized units of operations.
     *
     * @param msg label of the caller
     */
    private void connectionFlowLock(String msg)
    {
        if(DEBUG_LOCKING) Log.d(BLEDevice.class.getSimpleName(), "connectionFlowLock " + msg);
        connectionLock.lock();
    }

    /**
     * Release concurrent lock on the connection flow.
     *
     * @param msg label of the caller
     */
    private void connectionFlowUnlock(String msg)
    {
        if(DEBUG_LOCKING) Log.d(BLEDevice.class.getSimpleName(), "connectionFlowUnlock " + msg);
        connectionLock.unlock();
    }

    /**
     * Extracts the battery information from a byte.
     *
     * @param info a battery info byte (plugged + bat level)
     */
    private void extractBatteryInfo(byte info)
    {
        batteryLevel = DeviceUtils.extractBatteryLevel(info);
        isPlugged = DeviceUtils.extractPluggedState(info);
    }

    /**
     * Extract register info: firmware checksums and battery state.
     *
     * @param data the data to extract from
     * @return the required update type
     */
    private RequiredUpdateType extractRegisterInfo(byte data[])
    {
        try
        {
            byte[] effectiveChecksum = Arrays.copyOfRange(data, 1, 5);
            byte[] unitChecksum = Arrays.copyOfRange(data, 5, 9);
            bleDeviceFirmwareChecksums = new BLEDeviceFirmwareChecksums(effectiveChecksum, unitChecksum);

            byte infoByte = data[9];
            extractBatteryInfo(infoByte);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "CloudError while parsing firmware data", e);
        }
        try {
            return bleDevicesManager.getFirmwareManager(deviceId).requiresUpdate(deviceId, bleDeviceFirmwareChecksums);
        } catch (UnsupportedDeviceException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Handle the device hanging state.
     * This is either when the device fails to register in soft reset / hard reset process.
     */
    private void handleDeviceHangingState()
    {
        if(deviceRegistrationListener.onDeviceRegistrationHanging(this, hasRegistered))
            unbind();
    }

    /**
     * Handle characteristics received through gatt.
     * @param data the data received
     * @param packetId the packet id
     * @param messageId the id of the characteristic
     * @param content the content of the characteristic
     * @param timestamp the time the packet was received, forwarded with the message
     */
    private void handleNewCharacteristic(byte[] data, byte packetId, byte messageId, byte[] content, int timestamp)
    {
        previousChunkPacketId = null;
        currentChunkedMessage = null;
        currentMessagePointer = 1;
        MessageInfo messageInfo = MessageInfo.fromMessageId(deviceType, messageId);
        if (messageInfo == null)
            return;
        if (messageInfo.getTotalSize() > Properties.MESSAGE_LENGTH)
        {
            if (data.length != Properties.PACKET_LENGTH)
                return;
            currentChunkedMessage = new byte[messageInfo.getTotalSize()];
            currentChunkedMessage[0] = messageId;
            newChunk(packetId, content);
        } else if (data.length - 1 == messageInfo.getTotalSize())
            onNewMessage(Arrays.copyOfRange(data, 1, data.length), timestamp);
    }

    /**
     * Handle a chunk continuing a multi-packet message.
     *
     * @param data the data received
     * @param packetId the packet id
     * @param content the content of the characteristic
     * @param timestamp the time the packet was received, forwarded with the message
     */
    private void handleNewChunk(byte[] data, byte packetId, byte[] content, int timestamp)
    {
        if (previousChunkPacketId == null || packetId != (byte) (previousChunkPacketId + 1))
            previousChunkPacketId = null;
        else
        {
            int remainingSize = currentChunkedMessage.length - currentMessagePointer;
            if (remainingSize > Properties.MAX_PAYLOAD_LENGTH)
            {
                if (content.length != Properties.MAX_PAYLOAD_LENGTH)
                    previousChunkPacketId = null;
                else
                    newChunk(packetId, content);
            } else
            {
                if (content.length == remainingSize)
                {
                    newChunk(packetId, content);
                    onNewMessage(currentChunkedMessage, timestamp);
                }
                previousChunkPacketId = null;
            }
        }
    }

    /**
     * Kill thread to allow registration to hang for several seconds.
     */
    private void killDeviceRegistrationHangingThread()
    {
        if ((deviceRegistrationHangingThread != null) && (deviceRegistrationHangingThread.isAlive()))
            deviceRegistrationHangingThread.interrupt();
    }

    /**
     * Destroy the unlocking thread.
     */
    private void killUnlockRetryThread()
    {
        if ((unlockRetryThread != null) && (!unlockRetryThread.isInterrupted()))
            unlockRetryThread.interrupt();
    }

    /**
     * Handle characteristic change.
     *
     * @param packet   the packet received
     * @param timestamp the time the packet was received, forwarded with the message
     */
    private void newCharacteristic(byte packet[], int timestamp)
    {
        if (packet == null || packet.length < 2)
            return;
        byte packetId = packet[0];
        byte messageId = packet[1];
        byte[] content = Arrays.copyOfRange(packet, 2, packet.length);
        if (messageId == -1)
            handleNewChunk(packet, packetId, content, timestamp);
        else
            handleNewCharacteristic(packet, packetId, messageId, content, timestamp);
    }

    /**
     * Handle a new chunk message.
     *
     * @param packetId packet id
     * @param content  content of the chunk
     */
    private void newChunk(byte packetId, byte[] content)
    {
        System.arraycopy(content, 0, currentChunkedMessage, currentMessagePointer, content.length);
        currentMessagePointer += content.length;
        previousChunkPacketId = packetId;
    }

    /**
     * Notify all the BLEDevice listeners of a new message.
     *
     * @param bleDevice BLEDevice which sent the message
     * @param messageId id of the message
     * @param content   the content
     */
    private void notifyFeaturesOfNewMessage(BLEDevice bleDevice, byte messageId, byte[] content)
    {
        featureStore.notifyFeaturesOfNewMessage(bleDevice, messageId, content);
    }

    /**
     * Notify other features of a new tracker state change.
     */
    private void notifyFeaturesOfStateChange(final BLEDeviceStateListener.StateChangeType stateChangeType)
    {
        DeviceStateBundle deviceStateBundle = getBleDeviceState();

        // notify features & rest of application of BLE state changes
        featureStore.notifyFeaturesOfBleDeviceStateChange(stateChangeType, deviceStateBundle);
    }

    /**
     * Called when the device has setup bluetooth.
     * The device is now ready to send/receive messages.
     */
    private void onBLEReady()
    {
        registrationFlowLock("onBLEReady");
        hasShutdown = false;
        startUnlockRetryThread();
        registrationFlowUnlock("onBLEReady");

        sendUnlock();
    }

    /**
     * Called at then end of a hard reset of the device.
     */
    private void onHardReset()
    {
        unexpectedDisconnection();
    }

    /**
     * Called when a new message is received.
     *
     * @param content  the content of the message
     * @param timestamp the time the packet was received, forwarded to the sync reply
     */
    private void onNewMessage(final byte[] content, int timestamp)
    {
        registrationFlowLock("onNewMessage");

        // any answer from the device ends the unlock retries
        killUnlockRetryThread();

        final byte messageId = content[0];
        // device requires to be programmed
        if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_DOWNLOAD_REQUEST.getMessageId())
        {
            killDeviceRegistrationHangingThread();
            isHanging = false;
            if (state != DeviceState.IN_BOOTLOADER)
            {
                requiresUpdate = true;
                updatePossible = true;
                hasRegistered = false;
                setState(DeviceState.IN_BOOTLOADER);

                if (!isUpdating) {
                    registrationFlowUnlock("onNewMessage");
                    deviceRegistrationListener.onDeviceRequiresUpdate(this, true);
                }
                else
                    registrationFlowUnlock("onNewMessage");
            } else
                registrationFlowUnlock("onNewMessage");
        }

        // sync request
        else if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_SYNC_REQ.getMessageId())
        {
            registrationFlowUnlock("onNewMessage");
            putMessage(MessageBuilder.buildSync(Arrays.copyOfRange(content, 1, 5), timestamp));
        }

        // device requires to be registered
        else if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_REGISTER.getMessageId())
        {
            killDeviceRegistrationHangingThread();
            isHanging = false;

            // legit register
            if ((state != DeviceState.REGISTERED) && (state != DeviceState.REGISTERED_REQUIRES_UPDATE))
            {
                final RequiredUpdateType requiredUpdateType = extractRegisterInfo(content);

                if (requiredUpdateType == RequiredUpdateType.NONE) {
                    requiresUpdate = false;
                    updatePossible = false;

                    boolean isFirstTimeRegistration = !hasRegistered;
                    hasRegistered = true;
                    setState(DeviceState.REGISTERED);

                    registrationFlowUnlock("onNewMessage");
                    putMessage(MessageBuilder.buildRegisterAck());

                    deviceRegistrationListener.onDeviceRegistered(this, isFirstTimeRegistration);
                }// registered, but requires update
                else {
                    requiresUpdate = true;
                    boolean isUpdatePossible = requiredUpdateType == RequiredUpdateType.UPDATE_POSSIBLE;
                    updatePossible = isUpdatePossible;
                    setState(DeviceState.REGISTERED_REQUIRES_UPDATE);

                    registrationFlowUnlock("onNewMessage");
                    putMessage(MessageBuilder.buildRegisterAck());

                    if (!isUpdating) {
                        deviceRegistrationListener.onDeviceRequiresUpdate(this, isUpdatePossible);
                    }
                }
            } // device registered while already registered
            else
            {
                registrationFlowUnlock("onNewMessage");
                putMessage(MessageBuilder.buildRegisterAck());
            }
        }

        //the tracker asks to be powered off
        else if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_POWER_OFF.getMessageId())
        {
            InternalPowerOfReason internalPowerOfReason = InternalPowerOfReason.fromByte(content[1]);
            killDeviceRegistrationHangingThread();
            isHanging = false;
            hasShutdown = true;
            registrationFlowUnlock("onNewMessage");
            if (deviceRegistrationListener.onDeviceInitiatedShutdown(this, internalPowerOfReason))
                setState(DeviceState.DISCONNECTING);
        }

        // battery status message handling
        else if (messageId == MessageInfo.DEVICE_TO_SMARTPHONE_BATTERY_LEVEL.getMessageId())
        {
            registrationFlowUnlock("onNewMessage");
            extractBatteryInfo(content[1]);
            notifyFeaturesOfStateChange(BLEDeviceStateListener.StateChangeType.BATTERY);
        } else
            registrationFlowUnlock("onNewMessage");

        // handle message in the features
        if (MessageInfo.shouldNotify(content))
        {
            notifyFeaturesOfNewMessage(this, messageId, Arrays.copyOfRange(content, 1, content.length));
        }
    }

    /**
     * Set this device's read characteristic
     *
     * @return true if characteristic is correctly setup; false otherwise.
     */
    private boolean setReadCharacteristic()
    {
        if ((gatt.getService(Properties.SERVICE_UUID) == null))
        {
            Log.e(TAG, READ_CHARAC_NOT_FOUND_MSG);
            return false;
        }

        readCharac = gatt.getService(Properties.SERVICE_UUID).getCharacteristic(Properties.READ_UUID);
        gatt.setCharacteristicNotification(readCharac, true);

        return true;
    }

    /**
     * Set this device's write characteristic.
     *
     * @return true if characteristic is correctly setup; false otherwise.
     */
    private boolean setWriteCharacteristic()
    {
        if ((gatt.getService(Properties.SERVICE_UUID) == null))
        {
            Log.e(TAG, WRITE_CHARAC_NOT_FOUND_MSG);
            return false;
        }

        writeCharac = gatt.getService(Properties.SERVICE_UUID).getCharacteristic(Properties.WRITE_UUID);
        writeCharac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return true;
    }

    /**
     * start thread to allow registration to hang for several seconds.
     */
    private void startDeviceRegistrationHangingThread()
    {
        killDeviceRegistrationHangingThread();
        deviceRegistrationHangingThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(BLEDevice.this.deviceRegistrationHangingDuration);
                } catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return;
                }

                // make a decision about a possible hanging registration
                BLEDevice.this.registrationFlowLock("startDeviceRegistrationHangingThread");
                if ((BLEDevice.this.state == DeviceState.REGISTERING) ||
                        (BLEDevice.this.state == DeviceState.HARD_RESET_AWAITING_RECONNECTION) ||
                        (BLEDevice.this.state == DeviceState.CONNECTING))
                {
                    isHanging = true;
                    BLEDevice.this.registrationFlowUnlock("startDeviceRegistrationHangingThread");

                    // no hanging state is reported while the device is updating
                    if (isUpdating)
                        return;

                    handleDeviceHangingState();
                }// the device is no longer in a registration state
                else
                    BLEDevice.this.registrationFlowUnlock("startDeviceRegistrationHangingThread");
            }
        });
        deviceRegistrationHangingThread.start();
    }

    /**
     * Start the unlocking thread
     */
    private void startUnlockRetryThread()
    {
        killUnlockRetryThread();
        unlockRetryThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    try
                    {
                        Thread.sleep(Properties.DEVICE_UNLOCK_RETRY_INTERVAL_MS);
                    } catch (InterruptedException e)
                    {
                        Log.e(TAG, "" + e.getMessage());
                        Thread.currentThread().interrupt();
                        return;
                    }
                    BLEDevice.this.registrationFlowLock("startUnlockRetryThread");
                    if (BLEDevice.this.state != DeviceState.REGISTERING)
                    {
                        BLEDevice.this.registrationFlowUnlock("startUnlockRetryThread");
                        return;
                    }
                    BLEDevice.this.registrationFlowUnlock("startUnlockRetryThread");
                    sendUnlock();
                }
            }
        });
        unlockRetryThread.start();
    }

    /**
     * Start the registration of the device if it is not connected.
     *
     * @param deviceRegistrationListener the listener for communications, ping, etc.
     */
    public void bind(@NonNull DeviceRegistrationListener deviceRegistrationListener)
    {
        registrationFlowLock("bind");
        this.deviceRegistrationListener = deviceRegistrationListener;

        if ((state == DeviceState.NOT_CONNECTED) || (state == DeviceState.DISCONNECTING) || (state == DeviceState.DISCONNECTED))
        {
            reset();
            setState(DeviceState.REGISTERING);
            startDeviceRegistrationHangingThread();
            registrationFlowUnlock("bind");
            connect();
            deviceRegistrationListener.onDeviceRegistering(this, true);
        }// a registration process has already started
        else
            registrationFlowUnlock("bind");
    }

    /**
     * Derive the unlock cipher for the unlocking sequence.
     *
     * @param deviceIdBytes the 16 bytes of the device id
     * @return the unlock cipher
     */
    byte[] buildCypher(byte[] deviceIdBytes)
    {
        byte[] unlockCypher = new byte[16];

        unlockCypher[0] = (byte) (deviceIdBytes[0] ^ deviceIdBytes[12]);
        unlockCypher[1] = (byte) (deviceIdBytes[1] ^ deviceIdBytes[4]);
        unlockCypher[2] = (byte) (deviceIdBytes[2] ^ deviceIdBytes[8]);
        unlockCypher[3] = (byte) (deviceIdBytes[3] ^ deviceIdBytes[14]);
        unlockCypher[4] = (byte) (deviceIdBytes[4] ^ deviceIdBytes[6]);
        unlockCypher[5] = (byte) (deviceIdBytes[5] ^ deviceIdBytes[9]);
        unlockCypher[6] = (byte) (deviceIdBytes[6] ^ deviceIdBytes[11]);
        unlockCypher[7] = (byte) (deviceIdBytes[7] ^ deviceIdBytes[14]);
        unlockCypher[8] = (byte) (deviceIdBytes[8] ^ deviceIdBytes[9]);
        unlockCypher[9] = (byte) (deviceIdBytes[9] ^ deviceIdBytes[13]);
        unlockCypher[10] = (byte) (deviceIdBytes[10] ^ deviceIdBytes[2]);
        unlockCypher[11] = (byte) (deviceIdBytes[11] ^ deviceIdBytes[7]);
        unlockCypher[12] = (byte) (deviceIdBytes[12] ^ deviceIdBytes[0]);
        unlockCypher[13] = (byte) (deviceIdBytes[13] ^ deviceIdBytes[15]);
        unlockCypher[14] = (byte) (deviceIdBytes[14] ^ deviceIdBytes[3]);
        unlockCypher[15] = (byte) (deviceIdBytes[15] ^ deviceIdBytes[5]);
        return unlockCypher;
    }

    /**
     * Close the connection to the device.
     */
    public void close()
    {
        connectionFlowLock("close");
        if (!BLEOK())
        {
            connectionFlowUnlock("close");
            return;
        }

        killHardResetRetryThread();
        setState(DeviceState.DISCONNECTED);

        if (gatt != null)
        {
            gatt.close();
            gatt = null;
        }
        connectionFlowUnlock("close post closing");
    }

    /**
     * Connect to the device.
     */
    public void connect()
    {
        connectionFlowLock("connect");
        if (bleDevicesManager.getPermissionsManager().getBluetoothAdapter() == null)
        {
            connectionFlowUnlock("connect");
            return;
        }

        if (device == null)
        {
            connectionFlowUnlock("connect");
            return;
        }

        setState(DeviceState.CONNECTING);
        connectionFlowUnlock("connect post connection");
    }

    /**
     * This method is to be called by the device manager hard reset service notably.
     *
     * @param isFirstTime - whether to run the hard reset handling afterwards
     */
    void connectionHardReset(boolean isFirstTime)
    {
        connectionFlowLock("connectionHardReset");
        if (!BLEOK())
        {
            connectionFlowUnlock("connectionHardReset");
            return;
        }

        if (state != DeviceState.HARD_RESET_AWAITING_RECONNECTION)
        {
            setState(DeviceState.HARD_RESET_AWAITING_RECONNECTION);

            if (gatt != null)
                gatt.close();

            if (isFirstTime)
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BLEDevice.this.onHardReset();
                    }
                }).start();

        }
        packetId = 0;

        connectionFlowUnlock("connectionHardReset post closing");
    }

    //
    // object methods
    //

    /**
     * Return true if the object is similar to this, false otherwise.
     * Two devices are equal if their ids are equal.
     *
     * @param other the other device to compare
     * @return true if the object is similar to this
     */
    @Override
    public boolean equals(final Object other)
    {
        if (other == null)
            return false;
        if (!BLEDevice.class.isAssignableFrom(other.getClass()))
            return false;
        final BLEDevice other_ = (BLEDevice) other;
        return deviceId.equals(other_.deviceId);
    }

    public DeviceStateBundle getBleDeviceState()
    {
        registrationFlowLock("setBleDeviceStateListener");
        try
        {
            return new DeviceStateBundle(this, state, batteryLevel, isPlugged);
        } finally
        {
            registrationFlowUnlock("setBleDeviceStateListener");
        }
    }

    /**
     * (BLE thread)
     *
     * @param descriptor status descriptor
     * @param status     write status
     */
    void handleDescriptorWrite(BluetoothGattDescriptor descriptor, int status)
    {
        Log.d(TAG, getShortId() + " handleDescriptorWrite");
        final BluetoothGattDescriptor notifyDescriptor = readCharac.getDescriptor(Properties.CLIENT_CHARACTERISTIC_CONFIG);
        if ((descriptor.equals(notifyDescriptor)) && (status == BluetoothGatt.GATT_SUCCESS))
        {
            descriptorWritten = true;
            connectionFlowLock(getShortId() + " Descriptor written");
            setState(DeviceState.READY);
            connectionFlowUnlock(getShortId() + " Descriptor written");
            onBLEReady();
        }
    }

    /**
     * Handle new packet.
     * @param data the data received
     * @param timestamp the time the packet was received, forwarded with the message
     */
    void handleDeviceCharacteristicChanged(byte[] data, int timestamp)
    {
        newCharacteristic(data, timestamp);
    }

    /**
     * (BLE thread)
     *
     * @param gatt the concerned GATT object
     */
    void handleServicesDiscovery(final BluetoothGatt gatt)
    {
        if ((setWriteCharacteristic()) && (setReadCharacteristic()))
        {
            final BluetoothGattDescriptor notifyDescriptor = readCharac.getDescriptor(Properties.CLIENT_CHARACTERISTIC_CONFIG);
            notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            descriptorWritten = false;
            gatt.writeDescriptor(notifyDescriptor);

            characWriteRetry = 0;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "" + e.getMessage());
                            Thread.currentThread().interrupt();
                        }

                        if (descriptorWritten || (characWriteRetry >= MAX_CHARAC_WRITE_RETRY))
                            break;

                        gatt.writeDescriptor(notifyDescriptor);
                        characWriteRetry++;
                    }
                }
            }).start();
        }
    }

    /**
     * Indicate if the device is in a connected state.
     *
     * @return true if the device is neither not connected, disconnecting nor disconnected; false otherwise
     */
    boolean hasConnected()
    {
        registrationFlowLock("hasConnected");
        try
        {
            return (state != DeviceState.NOT_CONNECTED) && (state != DeviceState.DISCONNECTING) && (state != DeviceState.DISCONNECTED);
        } finally
        {
            registrationFlowUnlock("hasConnected");
        }
    }

    /**
     * Indicates if device has shutdown at least one for the current sequence of interactions.
     *
     * @return corresponding boolean
     */
    public boolean hasShutDown()
    {
        registrationFlowLock("hasShutDown");
        try
        {
            return hasShutdown;
        } finally
        {
            registrationFlowUnlock("hasShutDown");
        }
    }

    /**
     * Return the object hash code.
     *
     * @return the object hash code
     */
    @Override
    public int hashCode()
    {
        return deviceId.hashCode();
    }

    /**
     * Indicates if a device is in hanging state.
     *
     * @return corresponding boolean.
     */
    public boolean isHanging()
    {
        registrationFlowLock("isHanging");
        try
        {
            return isHanging;
        } finally
        {
            registrationFlowUnlock("isHanging");
        }
    }

    /**
     * Indicate if the device is in the bootloader.
     *
     * @return true if the device is in the bootloader; false otherwise
     */
    public boolean isInBootloader()
    {
        registrationFlowLock("isInBootloader");
        try
        {
            return state == DeviceState.IN_BOOTLOADER;
        } finally
        {
            registrationFlowUnlock("isInBootloader");
        }
    }

    /**
     * Indicates if device has successfully registered in this sequence of interactions.
     *
     * @return true if the device has successfully registered in this sequence of interactions; false otherwise.
     */
    public boolean isRegistered()
    {
        registrationFlowLock("isRegistered");
        try
        {
            return state == DeviceState.REGISTERED;
        } finally
        {
            registrationFlowUnlock("isRegistered");
        }
    }

    /**
     * Indicates if device has successfully requires update in this sequence of interactions.
     *
     * @return true if the device requires update; false otherwise.
     */
    public boolean isRegisteredRequiresUpdate()
    {
        registrationFlowLock("isRegisteredRequiresUpdated");
        try
        {
            return state == DeviceState.REGISTERED_REQUIRES_UPDATE;
        } finally
        {
            registrationFlowUnlock("isRegisteredRequiresUpdate");
        }
    }

    /**
     * Indicate if the device is up.
     *
     * @return true if the device is registered, registered requiring update or in the bootloader.
     */
    public boolean isUp()
    {
        registrationFlowLock("isUp");
        try
        {
            return (state == DeviceState.REGISTERED) || (state == DeviceState.IN_BOOTLOADER) || (state == DeviceState.REGISTERED_REQUIRES_UPDATE);
        } finally
        {
            registrationFlowUnlock("isUp");
        }
    }

    /**
     * Indicates if device is updating.
     *
     * @return if device is updating
     */
    public boolean isUpdating()
    {
        return isUpdating;
    }

    /**
     * Stop the hard reset retry thread.
     */
    void killHardResetRetryThread()
    {
        if ((hardResetRetryThread != null) && (hardResetRetryThread.isAlive()))
        {
            hardResetRetryThread.interrupt();
        }
    }

    /**
     * Notify the BLEDevice that Internet time is now available, i.e. that an epoch can be fetched.
     *
     * @param setEpochListener the listener to notify for epoch result
     */
    @Override
    public void onInternetTimeAvailable(SetEpochListener setEpochListener)
    {
        registrationFlowLock("onInternetTimeAvailable");
        if (state == DeviceState.REGISTERED)
        {
            registrationFlowUnlock("onInternetTimeAvailable");
            new SetEpoch(setEpochListener, this).execute();
        } else
            registrationFlowUnlock("onInternetTimeAvailable");
    }

    /**
     * Poll the next message to send.
     *
     * @return the message to be sent now
     */
    @Nullable
    public DeviceMessage pollMessage()
    {
        return broker.poll();
    }

    /**
     * Put a message in the queue.
     *
     * @param priorityMode the priority mode
     * @param message      the message to send
     * @return true if the message has been added; false otherwise
     */
    public boolean putMessage(PriorityMode priorityMode, DeviceMessage message)
    {
        boolean res = broker.put(priorityMode, message);
        if(res)
            bleDevicesManager.notifyConsumer();
        return res;
    }

    /**
     * Acquire a lock to ensure serialized units of stateCheck.
     *
     * @param msg label of the caller
     */
    protected void registrationFlowLock(String msg)
    {
        if (DEBUG_LOCKING) Log.d(BLEDevice.class.getSimpleName(), "registrationFlowLock " + msg);
        deviceRegistrationLock.lock();
    }

    /**
     * Release concurrent lock on the registration.
     *
     * @param msg label of the caller
     */
    protected void registrationFlowUnlock(String msg)
    {
        if (DEBUG_LOCKING) Log.d(BLEDevice.class.getSimpleName(), "registrationFlowUnlock " + msg);
        deviceRegistrationLock.unlock();
    }

    /**
     * Indicates whether the device requires update or not.
     *
     * @return true of the device requires update; false otherwise.
     */
    @Override
    public boolean requiresUpdate()
    {
        registrationFlowLock("requiresUpdate");
        try
        {
            return requiresUpdate;
        } finally
        {
            registrationFlowUnlock("requiresUpdate");
        }
    }

    /**
     * Reset the message stack.
     */
    public void resetMessageStack()
    {
        broker.clear();
    }

    /**
     * Send a gatt packet.
     *
     * @param content the content of the packet
     * @return the sending status
     */
    @SuppressLint("MissingPermission")
    boolean sendPacket(byte[] content)
    {
        byte[] packet = new byte[content.length + 1];
        packet[0] = packetId++;
        System.arraycopy(content, 0, packet, 1, content.length);
        connectionFlowLock("sendPacket");

        if (!(DeviceState.READY.equals(state) || DeviceState.REGISTERED.equals(state) || DeviceState.REGISTERED_REQUIRES_UPDATE.equals(state)
                || DeviceState.IN_BOOTLOADER.equals(state))) {
            connectionFlowUnlock("sendPacket dropped");
            return false;
        }

        writeCharac.setValue(packet);
        boolean ok = gatt.writeCharacteristic(writeCharac);
        connectionFlowUnlock("sendPacket ready");

        if (ok)
        {
            if (DEBUG) {
                Log.d(TAG, idPrinter.getShortId() + " sendPacket OK: " + ByteUtils.toHex(packet,0,packet.length,true));
            }
            failedPacketStreak = 0;
        } else
        {
            if (DEBUG) {
                Log.d(TAG, idPrinter.getShortId() + " sendPacket FAILED: " + ByteUtils.toHex(packet,0,packet.length,true));
            }
            failedPacketStreak++;
            if (failedPacketStreak > FAILED_PACKET_STREAK_THRESHOLD)
            {
                Log.e(TAG, idPrinter.getShortId() + " too many failed packets, resetting connection");
                failedPacketStreak = 0;

                bleDevicesManager.connectionHardReset(this, true);
            }
        }

        return ok;
    }

    /**
     * Send the message to unlock the device.
     */
    void sendUnlock()
    {
        byte[] cypher = buildCypher(deviceId.toByteArray());
        putMessage(MessageBuilder.buildUnlocking(cypher, bleDevicesManager.getPairingId()));

    }

    public void setMode(DeviceMode mode)
    {
        this.mode = mode;
    }

    /**
     * Set the message priority.
     *
     * @param priorityMode the priority mode
     */
    @Override
    public void setPriorityMode(PriorityMode priorityMode)
    {
        broker.setPriorityMode(priorityMode);
    }

    /**
     * Set the BLE state of the device.
     *
     * @param state the BLE state to set
     */
    void setState(@NonNull DeviceState state)
    {
        registrationFlowLock("setState");
        this.state = state;
        registrationFlowUnlock("setState");
        notifyFeaturesOfStateChange(BLEDeviceStateListener.StateChangeType.BLE_DEVICE_STATE);
    }

    /**
     * Indicates whether device update is in progress or not.
     */
    public void setUpdating(final boolean isUpdating)
    {
        registrationFlowLock("setUpdating");
        boolean wasUpdating = this.isUpdating;
        this.isUpdating = isUpdating;
        registrationFlowUnlock("setUpdating");
        if (wasUpdating && isHanging)
            handleDeviceHangingState();
    }

    /**
     * Start the hard reset retry thread.
     */
    void startHardResetRetryThread()
    {
        hardResetRetryThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    try
                    {
                        Thread.sleep(HARD_RESET_RETRY_TIMEOUT_MS);
                    } catch (InterruptedException e)
                    {
                        Log.e(TAG, "" + e.getMessage());
                        Thread.currentThread().interrupt();
                        return;
                    }

                    // stop retrying once the device left the hard reset state
                    connectionFlowLock("startHardResetRetryThread");
                    if (state != DeviceState.HARD_RESET_AWAITING_RECONNECTION)
                    {
                        connectionFlowUnlock("startHardResetRetryThread break");
                        return;
                    }

                    bleDevicesManager.connectionHardReset(BLEDevice.this, false);
                    connectionFlowUnlock("startHardResetRetryThread prior to connectionHardReset");
                }
            }
        });
        hardResetRetryThread.start();
    }

    //
    // display
    //

    /**
     * Return a string combining the device name, id and mac address.
     *
     * @return a string combining the device name, id and mac address
     */
    @Override
    public String toString()
    {
        return name + " " + deviceId + " " + mac;
    }

    //
    // connection management
    //

    /**
     * Unbind the device.
     */
    public void unbind()
    {
        registrationFlowLock("unbind");

        if (hasConnected())
        {
            setState(DeviceState.DISCONNECTING);
            if (gatt != null) gatt.disconnect();
            killUnlockRetryThread();
            killDeviceRegistrationHangingThread();

            reset();

            featureStore.clearFeatures(true);
            registrationFlowUnlock("unbind");
        } else {
            Log.w(TAG, "Cannot unbind an already disconnected device " + getShortId());
            registrationFlowUnlock("unbind");
        }
    }

    /**
     * Call the registration to restart.
     */
    void unexpectedDisconnection()
    {
        registrationFlowLock("unexpectedDisconnection");
        Log.w(TAG, "UnexpectedDisconnection from device " + getShortId());
        if (state != DeviceState.REGISTERING)
        {
            setState(DeviceState.REGISTERING);
            if (!hasShutdown)
                startDeviceRegistrationHangingThread();
            registrationFlowUnlock("unexpectedDisconnection");
            deviceRegistrationListener.onDeviceRegistering(this, false);
        } else
        {
            killUnlockRetryThread();
            registrationFlowUnlock("unexpectedDisconnection");
        }
    }

    /**
     * Start the firmware update if one is required and possible.
     */
    @Override
    public boolean update(FirmwareUpdateListener updateListener)
    {
        registrationFlowLock("update");
        try
        {
            if (!requiresUpdate)
                return false;
            if (!updatePossible)
                return false;
        } finally
        {
            registrationFlowUnlock("update");
        }
        try {
            bleDevicesManager.getFirmwareManager(deviceId).getUpdater(bleDevicesManager, this, updateListener, 256, 10000).execute();
        } catch (UnsupportedDeviceException e) {
            throw new IllegalStateException("this should not happen", e);
        }
        return true;
    }

    /**
     * Put a message in the queue.
     *
     * @param message the message to send
     * @return true if the message has been added; false otherwise
     */
    protected boolean putMessage(DeviceMessage message)
    {
        return putMessage(PriorityMode.NORMAL, message);
    }

    /**
     * Reset tracker BLE and registration states.
     */
    private void reset()
    {
        hasRegistered = false;
        requiresUpdate = false;
        updatePossible = false;
        isUpdating = false;
        isHanging = false;
        hasShutdown = false;

        previousChunkPacketId = null;
        currentChunkedMessage = null;
        currentMessagePointer = 0;
        packetId = 0;
    }

    void setBluetoothDevice(BluetoothDevice device)
    {
        this.device = device;
    }

    void setBluetoothGatt(BluetoothGatt gatt)
    {
        this.gatt = gatt;
    }

    void setDeviceRegistrationHangingDuration(int deviceRegistrationHangingDuration)
    {
        this.deviceRegistrationHangingDuration = deviceRegistrationHangingDuration;
    }

    //
    // inner classes
    //

    public interface IdPrinter
    {
        String getShortId();
    }

    public static class DeviceStateBundle
    {
        public final BLEDevice bleDevice;
        public final DeviceState bleDeviceState;
        public final int batteryLevel;
        public final boolean isPlugged;

        DeviceStateBundle(BLEDevice bleDevice, DeviceState bleDeviceState, int batteryLevel, boolean isPlugged)
        {
            this.bleDevice = bleDevice;
            this.bleDeviceState = bleDeviceState;
            this.batteryLevel = batteryLevel;
            this.isPlugged = isPlugged;
        }

        @Override
        public String toString()
        {
            return "DeviceStateBundle{" +
                    "bleDevice=" + bleDevice +
                    ", bleDeviceState=" + bleDeviceState +
                    ", batteryLevel=" + batteryLevel +
                    ", isPlugged=" + isPlugged +
                    '}';
        }
    }
}
