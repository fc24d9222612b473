/*
 * Gives apps one entry point for a pair of heating gloves. Construction starts Bugsnag crash
 * reporting, initialises the cloud event client, builds a BLEHeatingGlovesManager and launches
 * three cloud features. Almost every other method forwards to that manager, picking a glove by
 * PairOrientation where needed, and many leave a Bugsnag breadcrumb first so crash reports show
 * the calls that led up to a failure. release undoes the setup by interrupting the cloud features
 * and destroying the manager.
 */
package com.telberia.device.devicemanagement;

import android.content.Context;

import androidx.annotation.Keep;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.telberia.cloud.feature.CloudDataFeature;
import com.telberia.cloud.feature.CloudLifecycleFeature;
import com.telberia.cloud.feature.CloudSmartphoneFeature;
import com.telberia.cloud.webAPIWrapper.EventClient;
import com.telberia.device.ble.availability.BLEAvailabilityListener;
import com.telberia.device.ble.exceptions.ble.BluetoothException;
import com.telberia.device.enums.CallStatus;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.device.features.process.listener.ActionListener;
import com.telberia.device.features.process.monitoring.HeatingGlovesMonitoringListener;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.model.device.OrientedDeviceConnectionProcessListener;
import com.telberia.device.model.listeners.UpdateDeviceListener;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

@Keep
public class HeatingGlovesHelper extends BLEDeviceHelper {
    private BLEHeatingGlovesManager bleHeatingGlovesManager;
    private CloudDataFeature cloudDataFeature;
    private CloudLifecycleFeature cloudLifecycleFeature;
    private CloudSmartphoneFeature cloudSmartphoneFeature;

    public HeatingGlovesHelper(Context context, BLEAvailabilityListener availabilityListener) throws BluetoothException {
        super(context, availabilityListener);
        // Bugsnag is started before the manager and cloud features are created, so breadcrumbs and
        // errors from the rest of setup are captured.
        Configuration configuration = new Configuration("YOUR_BUGSNAG_API_KEY");
        // This string must match getSDKVersion, which returns the same literal.
        configuration.setAppVersion("1.1.4");
        Bugsnag.start(context, configuration);
        Bugsnag.leaveBreadcrumb("initHeatingGlove");
        EventClient.Companion.init(context);
        // permissionsManager and internetTimeReader are inherited from BLEDeviceHelper, so the
        // super constructor must have set them before this line runs.
        this.bleHeatingGlovesManager = new BLEHeatingGlovesManager(context, this.permissionsManager, this.internetTimeReader);
        // The cloud features are started with callbacks that ignore their results.
        cloudDataFeature = new CloudDataFeature(context);
        // EmptyCoroutineContext gives the run call no dispatcher or job of its own, and resumeWith
        // discards both success and failure, so an error from any of the three features is not
        // reported here.
        cloudDataFeature.run(new Continuation() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object obj) {
            }
        });
        cloudLifecycleFeature = new CloudLifecycleFeature(context);
        cloudLifecycleFeature.run(new Continuation() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object obj) {
            }
        });
        cloudSmartphoneFeature = new CloudSmartphoneFeature(context);
        cloudSmartphoneFeature.run(new Continuation() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object obj) {
            }
        });
    }

    /**
     * Static, so callers can read the version without creating a helper or touching Bluetooth.
     */
    public static String getSDKVersion() {
        return "1.1.4";
    }

    @Override
    public void release() {
        // The superclass is released first, then each cloud feature is flagged as interrupted, and
        // the manager is destroyed last; only the manager is checked for null.
        super.release();
        cloudDataFeature.setInterrupted(true);
        cloudLifecycleFeature.setInterrupted(true);
        cloudSmartphoneFeature.setInterrupted(true);
        if (this.bleHeatingGlovesManager != null) {
            this.bleHeatingGlovesManager.destroy();
        }
    }

    public void enableUnpackingMode(boolean isUnpacking) {
        this.bleHeatingGlovesManager.enableUnpackingMode(isUnpacking);
    }

    public String getFirmwareVersion(PairOrientation pairOrientation) {
        return this.bleHeatingGlovesManager.getFirmwareVersion(pairOrientation);
    }

    public BLEHeatingGlove getGlove(PairOrientation pairOrientation) {
        return this.bleHeatingGlovesManager.getDevice(pairOrientation);
    }

    public boolean isConnected() {
        return this.bleHeatingGlovesManager.isConnected();
    }

    public boolean isReady() {
        return this.bleHeatingGlovesManager.isReady();
    }

    /**
     * Returns true only when both gloves exist and both report super mode; a missing glove on
     * either side gives false. The && chain stops at the first false, so a null glove is never
     * dereferenced.
     */
    public boolean isSuperEnabled() {
        BLEHeatingGlove leftGlove = this.bleHeatingGlovesManager.getDevice(PairOrientation.LEFT);
        BLEHeatingGlove rightGlove = this.bleHeatingGlovesManager.getDevice(PairOrientation.RIGHT);
        return leftGlove != null && leftGlove.getGloveState().isSuperEnabled() && rightGlove != null && rightGlove.getGloveState().isSuperEnabled();
    }

    public CallStatus setConfig(DeviceId leftDeviceId, DeviceId rightDeviceId, ActionListener actionListener) {
        Bugsnag.leaveBreadcrumb("Set config");
        return this.bleHeatingGlovesManager.setConfig(leftDeviceId, rightDeviceId, actionListener);
    }

    /**
     * The three levels are logged and passed on unchanged, with no range check at this layer.
     */
    public CallStatus setHeatConfig(int levelLow, int levelMedium, int levelHigh, ActionListener actionListener) {
        Bugsnag.leaveBreadcrumb("Heat config: L1|" + levelLow + " L2|" + levelMedium + " L3|" + levelHigh);
        return this.bleHeatingGlovesManager.setHeatConfig(levelLow, levelMedium, levelHigh, actionListener);
    }

    public CallStatus setHeatLevel(HeatLevel heatLevel, ActionListener actionListener) {
        Bugsnag.leaveBreadcrumb("Heat level: " + heatLevel);
        return this.bleHeatingGlovesManager.setHeatLevel(heatLevel, actionListener);
    }

    /**
     * The breadcrumb divides duration by 1000 and labels it seconds, so duration is in
     * milliseconds; integer division means 2500 is logged as 2. startAt is passed through
     * untouched.
     */
    public CallStatus setHeatLevelTimed(HeatLevel heatLevel, long startAt, int duration, ActionListener actionListener) {
        Bugsnag.leaveBreadcrumb("Heat level " + heatLevel + " duration (in seconds) " + (duration / 1000));
        return this.bleHeatingGlovesManager.setHeatLevelTimed(heatLevel, startAt, duration, actionListener);
    }

    /**
     * Both startDeviceConnectionProcess overloads leave the same breadcrumb text, so a crash
     * report does not show which one ran.
     */
    public CallStatus startDeviceConnectionProcess(HeatingGlovesMonitoringListener heatingGlovesMonitoringListener, OrientedDeviceConnectionProcessListener<BLEHeatingGlove> orientedDeviceConnectionProcessListener) {
        Bugsnag.leaveBreadcrumb("startDeviceConnectionProcess");
        return this.bleHeatingGlovesManager.startDeviceConnectionProcess(heatingGlovesMonitoringListener, orientedDeviceConnectionProcessListener);
    }

    public void stopDeviceConnectionProcess() {
        Bugsnag.leaveBreadcrumb("stopDeviceConnectionProcess");
        this.bleHeatingGlovesManager.stopDeviceConnectionProcess();
    }

    /**
     * Unlike most calls here, unpair, the single-glove updateDevice and attachListener leave no
     * breadcrumb.
     */
    public CallStatus unpair(ActionListener actionListener) {
        return this.bleHeatingGlovesManager.unpair(actionListener);
    }

    public CallStatus updateDevice(PairOrientation pairOrientation, UpdateDeviceListener updateDeviceListener) {
        return this.bleHeatingGlovesManager.updateDevice(pairOrientation, updateDeviceListener);
    }

    /**
     * Covers every glove in one manager call, while updateDevice above targets one orientation.
     */
    public CallStatus updateDevices(UpdateDeviceListener updateDeviceListener) {
        Bugsnag.leaveBreadcrumb("updateDevice");
        return this.bleHeatingGlovesManager.updateDevices(updateDeviceListener);
    }

    public boolean isConnected(PairOrientation pairOrientation) {
        return this.bleHeatingGlovesManager.isConnected(pairOrientation);
    }

    public CallStatus startDeviceConnectionProcess(DeviceId[] deviceIds, boolean exclude, HeatingGlovesMonitoringListener heatingGlovesMonitoringListener, OrientedDeviceConnectionProcessListener<BLEHeatingGlove> orientedDeviceConnectionProcessListener) {
        Bugsnag.leaveBreadcrumb("startDeviceConnectionProcess");
        return this.bleHeatingGlovesManager.startDeviceConnectionProcess(deviceIds, exclude, heatingGlovesMonitoringListener, orientedDeviceConnectionProcessListener);
    }

    public void attachListener(HeatingGlovesMonitoringListener heatingGlovesMonitoringListener) {
        this.bleHeatingGlovesManager.attachListener(heatingGlovesMonitoringListener);
    }

    public String getBoardVersion(PairOrientation pairOrientation) {
        return this.bleHeatingGlovesManager.getBoardVersion(pairOrientation);
    }

    /**
     * Returns null rather than throwing when the manager has no glove for that orientation.
     */
    public DeviceId getDeviceId(PairOrientation pairOrientation) {
        BLEHeatingGlove device = this.bleHeatingGlovesManager.getDevice(pairOrientation);
        if (device != null) {
            return device.getDeviceId();
        }
        return null;
    }

    public String getSerialNumber(PairOrientation pairOrientation) {
        return this.bleHeatingGlovesManager.getSerialNumber(pairOrientation);
    }
}
