/*
 * Manages a left/right pair of heating gloves. It filters scan results by product id and
 * orientation byte, and creates a BLEHeatingGlove for each match. On a first connection it starts
 * one HeatingGlovesMonitoring per glove, and it reports connect, lost, disconnect and pairing
 * events through EventClient. Heat commands go out through launchFeature, expecting a generic
 * acknowledgement, with an InterceptorListener whose onDone updates globalConfig,
 * SharedPreferences and each glove's GloveState before passing control on. Heat percentages
 * persist in the LUCIE_PREFS file, and the constructor reloads them.
 */
package com.telberia.device.devicemanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.telberia.cloud.model.DataEvent;
import com.telberia.cloud.model.LifecycleEvent;
import com.telberia.cloud.model.requests.SmartphoneEventType;
import com.telberia.cloud.webAPIWrapper.EventClient;
import com.telberia.device.ble.permissions.PermissionsManager;
import com.telberia.device.enums.CallStatus;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.DualDeviceFeature;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.device.features.process.InterceptorListener;
import com.telberia.device.features.process.ackable.AckableFeature;
import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.features.process.listener.ActionListener;
import com.telberia.device.features.process.monitoring.HeatingGlovesMonitoring;
import com.telberia.device.features.process.monitoring.HeatingGlovesMonitoringListener;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.listeners.UpdateDeviceListener;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.device.utils.firmware.DualFirmwareManager;
import com.telberia.device.utils.firmware.FirmwareManager;
import com.telberia.device.utils.networktime.InternetTimeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Keep
public final class BLEHeatingGlovesManager extends BLEPairedDevicesManager<BLEHeatingGlove, HeatingGlovesMonitoringListener> {

    private static final String TAG = BLEHeatingGlovesManager.class.getSimpleName();

    /**
     * When true, discovery also accepts gloves whose orientation byte maps to UNKNOWN;
     * enableUnpackingMode toggles it.
     */
    private boolean unpackingMode = false;
    
    /**
     * Set by startMonitoring according to the glove's orientation; attachListener pushes a new
     * listener into whichever of the two exist.
     */
    private HeatingGlovesMonitoring leftMonitoring;
    private HeatingGlovesMonitoring rightMonitoring;

    /**
     * Percentages indexed by HeatLevel.getLevel(). Only indices 1 to 3 are loaded from prefs and
     * changed by setHeatConfig, while 0, 4 and 5 keep their initial values. A level outside 0 to 5
     * makes setHeatLevel's onDone throw ArrayIndexOutOfBoundsException.
     */
    private int[] globalConfig = new int[] {0, 25, 50, 75, 100, 120};
    private SharedPreferences prefs;
    /**
     * Sends only the device type and no serial numbers, unlike the connect event in onConnected.
     */
    private void sendSmartphoneLifecycleEvent(SmartphoneEventType eventType ) {
        String deviceData = "{ \"type\": \"gloves06\" }";
        EventClient.registerSmartphoneLifecycleEvent(eventType, deviceData);
    }

    BLEHeatingGlovesManager(Context context, PermissionsManager permissionsManager, InternetTimeReader internetTimeReader) {
        super(context, permissionsManager, internetTimeReader);

        // These private prefs are also used by setHeatConfig, which writes the same three
        // HEAT_LEVEL keys read below. The defaults equal the initial array values.
        prefs = context.getSharedPreferences(
                "LUCIE_PREFS", Context.MODE_PRIVATE);
        Log.d("CLOUD", "BLEHeatingGlovesManager - prefs initialized");
        globalConfig[1] = prefs.getInt("HEAT_LEVEL_LOW", 25);
        globalConfig[2] = prefs.getInt("HEAT_LEVEL_MED", 50);
        globalConfig[3] = prefs.getInt("HEAT_LEVEL_HIGH", 75);

        if (prefs.getBoolean("DATA_PULL_DELETED", false) == false) {
            // One-time cleanup of the stored device events
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("LEFT_DEVICE_EVENTS_DEVICEID");
            editor.remove("LEFT_DEVICE_EVENTS_DEVICE_EVENTS");
            editor.remove("LEFT_DEVICE_EVENTS_LENGTH");
            editor.remove("RIGHT_DEVICE_EVENTS_DEVICEID");
            editor.remove("RIGHT_DEVICE_EVENTS_DEVICE_EVENTS");
            editor.remove("RIGHT_DEVICE_EVENTS_LENGTH");
            // The flag goes into the same editor as the removals, so all of them are applied
            // together, and later constructions skip this block.
            editor.putBoolean("DATA_PULL_DELETED", true);
            editor.apply();
        }

    }

    @Override
    protected boolean additionalCheckOnDiscoveredDevice(byte[] manufacturerData) {
        // Reads the first manufacturer byte as the orientation, so an empty array throws. With
        // unpacking on, any first byte passes; with it off, only bytes that map to something other
        // than UNKNOWN pass.
        if (!unpackingMode && PairOrientation.from(manufacturerData[0]) == PairOrientation.UNKNOWN) {
            return false;
        }
        return true;
    }
 
    /**
     * Uses the listener set at call time. Any orientation other than LEFT, including UNKNOWN,
     * lands in rightMonitoring, and the stored reference for that side is replaced.
     */
    private void startMonitoring(BLEHeatingGlove device) {
        Log.d(TAG, "HeatMonitoring : start");

        HeatingGlovesMonitoring monitoring = new HeatingGlovesMonitoring(device, deviceMonitoringListener);
        if (device.isLeft()) {
            Log.d(TAG, "HeatMonitoring : left set");
            leftMonitoring = monitoring;
        } else {
            Log.d(TAG, "HeatMonitoring : right set");
            rightMonitoring = monitoring;
        }
        monitoring.execute();
    }

    /**
     * Stores the listener for monitorings created later and also swaps it into those already
     * created, so attaching before or after connection gives the same result.
     */
    public void attachListener(HeatingGlovesMonitoringListener listener) {
        Log.d(TAG, "Attaching monitoring listener");
        this.deviceMonitoringListener = listener;
        if(leftMonitoring != null) {
            leftMonitoring.setListener(deviceMonitoringListener);   
        }
        if(rightMonitoring != null) {
            rightMonitoring.setListener(deviceMonitoringListener);
        }
    }

    /**
     * Only the product id decides; name, MAC and manufacturer bytes are ignored here.
     */
    @Override
    protected boolean canCreateBLEDevice(DeviceId deviceId, String deviceName, String mac, byte[] manufacturer) {
        return Arrays.equals(deviceId.getProductId(), Properties.HEATING_GLOVE_PATTERN_ID);
    }

    @Override
    public void defineScanFilterPattern() {
        setPatternId(Properties.HEATING_GLOVE_PATTERN_ID);
    }

    /**
     * Reconnections skip both the monitoring start and the event. Once isReady reports true, the
     * CONNECT event lists the serial numbers of the LEFT and then the RIGHT glove.
     */
    @Override
    void onConnected(BLEHeatingGlove device, DeviceId deviceId, boolean isReconnecting) {
        Log.d(TAG, "HeatingManager : onConnected and reconnection " + isReconnecting);
        if (!isReconnecting) {
            startMonitoring(device);

            if (isReady()) {
                String deviceData = "{ \"type\": \"gloves06\", \"devicesId\": [\"" +
                        getDevice(PairOrientation.LEFT).getDeviceId().getSerialNumber() +
                        "\", \"" +
                        getDevice(PairOrientation.RIGHT).getDeviceId().getSerialNumber() +
                        "\"] }";
                EventClient.registerSmartphoneLifecycleEvent(SmartphoneEventType.CONNECT, deviceData);
            }
        }
    }

    @Override
    public void onLostDevice(BLEHeatingGlove glove) {
        // Sends LOST only once no glove remains in connectedDevices, so losing one of two gloves
        // sends nothing.
        if(connectedDevices.isEmpty()){
            sendSmartphoneLifecycleEvent(SmartphoneEventType.LOST);
        }
    }

    @Override
    public void onExpectedlyDisconnect(BLEHeatingGlove device) {
        super.onExpectedlyDisconnect(device);
        // Checked after the super call, so whatever super does to connectedDevices decides whether
        // DISCONNECT is sent.
        if(connectedDevices.isEmpty() ) {
            sendSmartphoneLifecycleEvent(SmartphoneEventType.DISCONNECT);
        }
    }

    void enableUnpackingMode(boolean isUnpacking) {
        Log.e(TAG, "Enabling unpacking " + isUnpacking);
        unpackingMode = isUnpacking;
    }

    /**
     * Created lazily on the first call and then cached. The hardware version of that first
     * deviceId picks DualFirmwareManager (above 1) or FirmwareManager, and later calls return the
     * same instance whatever deviceId they pass.
     */
    @Override
    public FirmwareManager getFirmwareManager(DeviceId deviceId) {
        if (firmwareManager == null) {
            if (deviceId.getHardwareVersion() > 1) {
                firmwareManager = new DualFirmwareManager(context, "");
            } else {
                firmwareManager = new FirmwareManager(context, "");
            }
        }
        return firmwareManager;
    }

    /**
     * The glove matching id1 becomes LEFT and receives id2's serial as hex-decoded bytes; the
     * glove matching id2 becomes RIGHT and receives id1's serial. Orientation changes locally
     * before the count check, so it stays changed even when ERROR is returned.
     */
    CallStatus setConfig(DeviceId id1, DeviceId id2, final ActionListener callback) {
        List<AckableFeature> featureList = new ArrayList<>();

        List<String> deviceIds = new ArrayList<>();
        for (BLEHeatingGlove device : connectedDevices.values()) {

            deviceIds.add(device.getSerialNumber());

            // Feature assignation by id
            if (device.getDeviceId().equals(id1)) {

                device.setOrientation(PairOrientation.LEFT);

                AckableFeature feature = new AckableFeature(device, MessageBuilder
                        .buildSetDeviceConfig(PairOrientation.LEFT.getIdentifier(),
                                ByteUtils.hexStringToByteArray(id2.getSerialNumber())),
                        MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK, callback, false);
                featureList.add(feature);
            }
            if (device.getDeviceId().equals(id2)) {

                device.setOrientation(PairOrientation.RIGHT);

                AckableFeature feature = new AckableFeature(device, MessageBuilder
                        .buildSetDeviceConfig(PairOrientation.RIGHT.getIdentifier(),
                                ByteUtils.hexStringToByteArray(id1.getSerialNumber())),
                        MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK, callback, false);
                featureList.add(feature);
            }
        }

        // Fewer than two matched gloves, for example when id2 is not connected, reports
        // CONNECTION_LOST and returns ERROR before any pairing event is registered.
        if (featureList.size() < 2) {
            callback.onDeviceError(DeviceError.CONNECTION_LOST);
            return CallStatus.ERROR;
        }

        // The serials come from connectedDevices in iteration order, and both gloves get the same
        // PAIRING details.
        String details = "{\"id1\": " + deviceIds.get(0) + ", \"id2\": " + deviceIds.get(1) + "}";
        Log.i(TAG, "SetConfig " + details);
        EventClient.registerLifecycleEvent(id1.getSerialNumber(),
                LifecycleEvent.PAIRING,
                details);
        EventClient.registerLifecycleEvent(id2.getSerialNumber(),
                LifecycleEvent.PAIRING,
                details);

        // Both features and the callback go to a DualDeviceFeature; INITIATED only means the
        // request was handed over.
        new DualDeviceFeature(featureList.get(0), featureList.get(1), callback);
        return CallStatus.INITIATED;
    }

    /**
     * The stored percentages, the HEAT_CONF event, the prefs and each glove's heat settings change
     * only in onDone, so a call that never reaches onDone leaves them as they were.
     */
    CallStatus setHeatConfig(final int levelLow, final int levelMedium, final int levelHigh, ActionListener callback) {
        return launchFeature(MessageBuilder.buildSetHeatConfig(levelLow, levelMedium, levelHigh),
                MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK,
                new InterceptorListener(callback) {

                    @Override
                    public void onDone() {
                        globalConfig[1] = levelLow;
                        globalConfig[2] = levelMedium;
                        globalConfig[3] = levelHigh;
                        sendDataEvent(DataEvent.HEAT_CONF, "{\"low\": " + globalConfig[1] + ", \"medium\": " + globalConfig[2] + ", \"high\": " + globalConfig[3] + "}");

                        // Persists under the keys the constructor reads, so a later construction
                        // reloads these values.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("HEAT_LEVEL_LOW", globalConfig[1]);
                        editor.putInt("HEAT_LEVEL_MED", globalConfig[2]);
                        editor.putInt("HEAT_LEVEL_HIGH", globalConfig[3]);
                        editor.apply();

                        // A glove missing from the pair is skipped, and each present glove gets
                        // its own new array of the three levels.
                        BLEHeatingGlove left = getDevice(PairOrientation.LEFT);
                        if (left != null) left.getGloveState().setHeatSettings(new int[] {levelLow, levelMedium, levelHigh});
                        BLEHeatingGlove right = getDevice(PairOrientation.RIGHT);
                        if (right != null) right.getGloveState().setHeatSettings(new int[] {levelLow, levelMedium, levelHigh});

                        // Called after all updates, so the state has already changed when the
                        // wrapped listener runs.
                        super.onDone();
                    }
                });
    }

    CallStatus setHeatLevel(final HeatLevel heatLevel, ActionListener callback) {
        return launchFeature(MessageBuilder.buildSetHeatLevel(heatLevel.getLevel()),
                MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK,
                new InterceptorListener(callback) {
                    @Override
                    public void onDone() {
                        // The event carries the level name in lower case and the percentage stored
                        // for it. For example, a level whose getLevel() is 2 reports 50 unless
                        // setHeatConfig or the prefs changed it.
                        sendDataEvent(DataEvent.HEAT_LEVEL, "{\"level\": \"" + heatLevel.toString().toLowerCase() + "\", \"conf\": " + globalConfig[heatLevel.getLevel()] + "}");
                        Log.d("FEATURE", "BLEHeatingGlovesManager - setHeatLevel - level:" + heatLevel.toString().toLowerCase() + "; conf:" + globalConfig[heatLevel.getLevel()]);
                        BLEHeatingGlove left = getDevice(PairOrientation.LEFT);
                        if (left != null) left.getGloveState().setHeatLevel(heatLevel);
                        BLEHeatingGlove right = getDevice(PairOrientation.RIGHT);
                        if (right != null) right.getGloveState().setHeatLevel(heatLevel);

                        super.onDone();
                    }
                });	
    }

    CallStatus setHeatLevelTimed(final HeatLevel heatLevel, final long startAt, final int duration, ActionListener callback) {
        return launchFeature(MessageBuilder.buildSetHeatLevelTimed(heatLevel.getLevel(), startAt, duration),
                MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK,
                new InterceptorListener(callback) {

                    @Override
                    public void onDone() {
                        // startAt is added to the current epoch milliseconds, so the event records
                        // now plus the offset. For example, now 1,000,000 and startAt 60,000 give
                        // 1,060,000.
                        long timestamp = System.currentTimeMillis() + startAt;
                        sendDataEvent(DataEvent.PRE_HEAT_CONF, "{ \"timestamp\": "+ timestamp + " }");
                        super.onDone();
                    }
                });
    }


    /**
     * Proceeds only when getSoftCallStatus returns INITIATED, and returns that status either way.
     * Each connected glove gets a lock message: two gloves share a DualDeviceFeature and one is
     * executed alone. With none connected, nothing is sent and the listener is never called.
     */
    public CallStatus unpair(final ActionListener listener) {

        CallStatus status = getSoftCallStatus();
        if (status == CallStatus.INITIATED) {
            ActionListener unpairListener = new ActionListener() {

                @Override
                public void onDone() {
                    // Stops the connection process before notifying the caller, so it is already
                    // stopped when the caller's onDone runs; errors pass through unchanged.
                    stopDeviceConnectionProcess();
                    listener.onDone();
                }

                @Override
                public void onDeviceError(DeviceError error) {
                    listener.onDeviceError(error);
                }
            };

            List<AckableFeature> featureList = new ArrayList<>();
            for (BLEHeatingGlove device : connectedDevices.values()) {
                AckableFeature feature = new AckableFeature(device,
                        MessageBuilder.buildLock(), MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK, unpairListener);
                featureList.add(feature);
            }
            if (featureList.size() == 2) {
                new DualDeviceFeature(featureList.get(0), featureList.get(1), unpairListener);
            } else if (featureList.size() == 1) {
                featureList.get(0).execute();
            }
        }
        return status;
    }

    public CallStatus updateDevice(final PairOrientation orientation, UpdateDeviceListener updateDeviceListener) {
        // Uses a fixed batch size of 256, with 10000 as the last argument, for every hardware
        // version, unlike BLEHeatingGlove.update, which picks 1024 for version 1.
        return super.updateDevice(orientation, updateDeviceListener, 256, 10000);
    }

    public CallStatus updateDevices(UpdateDeviceListener updateDeviceListener) {
        return super.updateDevices(updateDeviceListener, 256, 10000);
    }

    @NonNull
    @Override
    protected BLEHeatingGlove createBLEDevice(DeviceId deviceId, String deviceName, String mac, byte[] manufacturer) {
        // The glove is built with this manager as its manager argument.
        return new BLEHeatingGlove(deviceId, deviceName, mac, this);
    }
}
