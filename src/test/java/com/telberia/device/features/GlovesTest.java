package com.telberia.device.features;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.devicemanagement.HeatingGlovesHelper;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.enums.PowerOffReason;
import com.telberia.device.ble.availability.BLEAvailabilityListener;
import com.telberia.device.features.process.monitoring.HeatingGlovesMonitoringListener;
import com.telberia.device.model.device.OrientedDeviceConnectionProcessListener;
import com.telberia.stubs.GlovePair;
import com.telberia.testing.StandIns;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * Connects the app's device layer to the glove-pair stand-in and records what the monitoring
 * reports. Subclasses run one job each.
 * The plain Application keeps the app's own start-up out of these device-layer tests.
 */
@Config(application = Application.class)
public abstract class GlovesTest {
    static {
        StandIns.install();
    }

    protected final BlockingQueue<String> monitoring = new LinkedBlockingQueue<>();
    protected GlovePair gloves;
    protected HeatingGlovesHelper helper;

    /** Installs the pair and waits until the app has both gloves up (registered, or requiring an update). */
    protected void connect(int hardwareVersion, boolean outdatedLeft, boolean outdatedRight) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        gloves = GlovePair.install(app, hardwareVersion);
        gloves.left().setOutdatedFirmware(outdatedLeft);
        gloves.right().setOutdatedFirmware(outdatedRight);
        helper = new HeatingGlovesHelper(app, new BLEAvailabilityListener() {
            @Override public void onAvailable() {}
            @Override public void onUnavailable() {}
        });
        helper.startDeviceConnectionProcess(new HeatingGlovesMonitoringListener() {
            @Override public void onAlarmDisabled() { monitoring.add("alarm off"); }
            @Override public void onStatus(PairOrientation side) { monitoring.add("status " + side); }
            @Override public void onBatteryStatus(PairOrientation side) { monitoring.add("battery " + side); }
            @Override public void onLevelStatus(PairOrientation side) { monitoring.add("level " + side); }
            @Override public void onBatteryLevel(int level, boolean plugged) {}
            @Override public void onDeviceTimeStateChanged(boolean set) {}
        }, new OrientedDeviceConnectionProcessListener<BLEHeatingGlove>() {
            @Override public void onConnected(PairOrientation side, BLEHeatingGlove device, boolean registered) {}
            @Override public void onConnecting(PairOrientation side) {}
            @Override public void onDeviceShutDown(PairOrientation side, PowerOffReason reason) {}
            @Override public void onLost(PairOrientation side) {}
            @Override public void onNoDeviceFound() {}
            @Override public void onReconnecting(PairOrientation side) {}
            @Override public void onRequiresUpdate(PairOrientation side, BLEHeatingGlove device, boolean updatePossible) {}
            @Override public void onError(String error) {}
        });
        waitFor(() -> glove(PairOrientation.LEFT) != null && glove(PairOrientation.LEFT).isUp()
                && glove(PairOrientation.RIGHT) != null && glove(PairOrientation.RIGHT).isUp(), 10000);
    }

    protected BLEHeatingGlove glove(PairOrientation side) {
        return helper.getGlove(side);
    }

    /** The running feature of that type on a glove, or null. */
    protected <T extends Feature> T feature(PairOrientation side, Class<T> type) {
        List<Feature> features = glove(side).getFeatureStore().getFeatures();
        synchronized (features) {
            for (Feature feature : features) {
                if (type.isInstance(feature) && !feature.isCompleted()) {
                    return type.cast(feature);
                }
            }
        }
        return null;
    }

    /** Runs the main looper while waiting, as the app posts some of its work there. */
    protected static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @After
    public void release() {
        if (helper != null) {
            helper.release();
        }
    }
}
