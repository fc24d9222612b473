/*
 * Base class for the device tests: it builds HeatingGlovesHelper against stub gloves, starts the
 * scan and auto-connect, and turns each callback into a string in events or results so tests can
 * wait on them. A test installs the pair first, then builds the helper, then starts the connection
 * process; connectPair does all three and blocks until the helper reports connected. Waiting runs
 * the main looper in 20 ms steps, and @After releases whatever helper the test left in the field.
 */
package com.telberia.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telberia.device.ble.availability.BLEAvailabilityListener;
import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.devicemanagement.HeatingGlovesHelper;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.enums.PowerOffReason;
import com.telberia.device.enums.UpdateError;
import com.telberia.device.features.Feature;
import com.telberia.device.features.process.errors.DeviceConnectionError;
import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.features.process.listener.ActionListener;
import com.telberia.device.features.process.monitoring.HeatingGlovesMonitoringListener;
import com.telberia.device.model.device.OrientedDeviceConnectionProcessListener;
import com.telberia.device.model.listeners.UpdateDeviceListener;
import com.telberia.furyheatsystem.FuryApp;
import com.telberia.stubs.GlovePair;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.telberia.testing.StandIns;

/**
 * Runs the app's device layer, through HeatingGlovesHelper as the app holds it, against the
 * glove-pair stand-in, and records what the helper reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FuryApp.class)
public abstract class GlovePairTest {
    /** How long a test waits for what the app does: a bound for a loaded machine, not an expected time. */
    protected static final long TIMEOUT_MS = 20000;

    static {
        // Runs once when the class is loaded, before any test builds a helper.
        StandIns.install();
    }

    /** Connection and monitoring callbacks, e.g. "connected LEFT", "status RIGHT". */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Action outcomes in arrival order, "done" or the error's name, from listener and
     * updateListener alike; assertResult takes them one at a time.
     */
    protected final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    protected final ActionListener listener = new ActionListener() {
        @Override public void onDone() { results.add("done"); }
        @Override public void onDeviceError(DeviceError error) { results.add(error.name()); }
    };
    protected final UpdateDeviceListener updateListener = new UpdateDeviceListener() {
        @Override public void onDone() { results.add("done"); }
        @Override public void onDeviceError(DeviceConnectionError error) { results.add(error.name()); }
        @Override public void onProgress(int step, int steps, double progress) {}
        @Override public void onUpdateError(UpdateError error) { results.add(error.name()); }
    };
    /**
     * Availability listener that ignores both calls, for tests that don't check Bluetooth state.
     */
    protected final BLEAvailabilityListener quiet = new BLEAvailabilityListener() {
        @Override public void onAvailable() {}
        @Override public void onUnavailable() {}
    };
    /**
     * Devices in the order onConnected reported them; copy-on-write, so the test thread can read
     * while callbacks append.
     */
    protected final List<BLEHeatingGlove> found = new CopyOnWriteArrayList<>();
    protected GlovePair gloves;
    protected HeatingGlovesHelper helper;

    protected GlovePair install(int hardwareVersion) {
        gloves = GlovePair.install(RuntimeEnvironment.getApplication(), hardwareVersion);
        return gloves;
    }

    protected HeatingGlovesHelper newHelper(BLEAvailabilityListener availabilityListener) throws Exception {
        // The constructor can throw, e.g. BLEDisabledException with Bluetooth off; the helper is
        // kept in the field so release() in @After frees it.
        helper = new HeatingGlovesHelper(RuntimeEnvironment.getApplication(), availabilityListener);
        return helper;
    }

    /** Builds the helper and starts its scan and auto-connect, as the app does. */
    protected void startConnection() throws Exception {
        newHelper(quiet);
        startConnectionProcess();
    }

    protected void startConnectionProcess() {
        // Battery level, device time, connecting and reconnecting callbacks are left out of
        // events; every other callback adds one string.
        helper.startDeviceConnectionProcess(new HeatingGlovesMonitoringListener() {
            @Override public void onAlarmDisabled() { events.add("alarm off"); }
            @Override public void onStatus(PairOrientation side) { events.add("status " + side); }
            @Override public void onBatteryStatus(PairOrientation side) { events.add("battery " + side); }
            @Override public void onLevelStatus(PairOrientation side) { events.add("level " + side); }
            @Override public void onBatteryLevel(int level, boolean plugged) {}
            @Override public void onDeviceTimeStateChanged(boolean set) {}
        }, new OrientedDeviceConnectionProcessListener<BLEHeatingGlove>() {
            @Override public void onConnected(PairOrientation side, BLEHeatingGlove device, boolean registered) {
                // The device is added before the event, so a test that sees "connected" can
                // already find it in found.
                found.add(device);
                events.add("connected " + side);
            }
            @Override public void onConnecting(PairOrientation side) {}
            @Override public void onDeviceShutDown(PairOrientation side, PowerOffReason reason) { events.add("shut down " + side); }
            @Override public void onLost(PairOrientation side) { events.add("lost " + side); }
            @Override public void onNoDeviceFound() { events.add("no device"); }
            @Override public void onReconnecting(PairOrientation side) {}
            @Override public void onRequiresUpdate(PairOrientation side, BLEHeatingGlove device, boolean updatePossible) {
                events.add("requires update " + side + " " + updatePossible);
            }
            @Override public void onError(String error) { events.add("error " + error); }
        });
    }

    /** Installs a pair of the given hardware, connects it and waits until both sides are up. */
    protected void connectPair(int hardwareVersion) throws Exception {
        connectPair(hardwareVersion, false, false);
    }

    /** The same, with the given sides on outdated firmware: those come up requiring an update. */
    protected void connectPair(int hardwareVersion, boolean outdatedLeft, boolean outdatedRight) throws Exception {
        install(hardwareVersion);
        // The firmware flags are set before the helper starts, so each glove already reports them
        // when it is connected.
        gloves.left().setOutdatedFirmware(outdatedLeft);
        gloves.right().setOutdatedFirmware(outdatedRight);
        startConnection();
        // Waits for the helper's pair-level isConnected; tests that need the per-side events wait
        // for them separately.
        waitFor(() -> helper.isConnected(), TIMEOUT_MS);
    }

    protected BLEHeatingGlove glove(PairOrientation side) {
        return helper.getGlove(side);
    }

    /** The running feature of that type on a glove, or null. */
    protected <T extends Feature> T feature(PairOrientation side, Class<T> type) {
        List<Feature> features = glove(side).getFeatureStore().getFeatures();
        // Held under the list's monitor while iterating, so code locking the same list can't
        // change it mid-loop; the first instance of the type not yet completed is returned.
        synchronized (features) {
            for (Feature feature : features) {
                if (type.isInstance(feature) && !feature.isCompleted()) {
                    return type.cast(feature);
                }
            }
        }
        return null;
    }

    /** Waits for the next action result; the main looper runs meanwhile. */
    protected void assertResult(String expected, long timeoutMs) throws InterruptedException {
        waitFor(() -> !results.isEmpty(), timeoutMs);
        // After the wait the queue is non-empty, so poll(0) takes the oldest result without
        // blocking; two expected results need two calls.
        assertEquals(expected, results.poll(0, TimeUnit.MILLISECONDS));
    }

    /** Runs the main looper while waiting, as the app posts some of its work there. */
    protected static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" as soon as the deadline passes, unlike idleUntil in the cloud
            // tests, which asserts once after its loop.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @After
    public void release() {
        // Null when no helper was built, or when a test released it itself and cleared the field.
        if (helper != null) {
            helper.release();
        }
    }
}
