/*
 * Each test installs the stub pair, builds the helper and starts or skips the connection, asks for
 * one helper job, then checks both the helper's answers and what each stub glove now holds.
 * Outcomes are awaited through events, results and waitFor from GlovePairTest, so the main looper
 * keeps running while the app works.
 */
package com.telberia.device.devicemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telberia.device.GlovePairTest;
import com.telberia.device.ble.availability.BLEAvailabilityListener;
import com.telberia.device.ble.exceptions.ble.BLEDisabledException;
import com.telberia.device.enums.CallStatus;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.device.model.device.DeviceId;
import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.stubs.Glove;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The jobs the app asks of HeatingGlovesHelper, each against the glove-pair stand-in. */
public class HeatingGlovesHelperTest extends GlovePairTest {
    /**
     * Serials of the stub pair; they differ only in the last digit, which lets tests tell the
     * gloves apart.
     */
    private static final String LEFT_SERIAL = "474c060000001001";
    private static final String RIGHT_SERIAL = "474c060000001002";

    @Test
    public void initChecksBluetoothAndReleaseStopsListening() throws Exception {
        install(1);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter off, building the helper must throw BLEDisabledException; reaching fail
        // means it did not.
        shadowOf(adapter).setEnabled(false);
        try {
            newHelper(quiet);
            fail("Bluetooth off must be refused");
        } catch (BLEDisabledException expected) {
        }

        shadowOf(adapter).setEnabled(true);
        List<String> availability = new CopyOnWriteArrayList<>();
        newHelper(new BLEAvailabilityListener() {
            @Override public void onAvailable() { availability.add("on"); }
            @Override public void onUnavailable() { availability.add("off"); }
        });
        // broadcastBluetoothState idles the main looper, so the listener has run by the assert:
        // STATE_OFF gives "off".
        broadcastBluetoothState(BluetoothAdapter.STATE_OFF);
        assertEquals(List.of("off"), availability);

        helper.release();
        // After release the STATE_ON broadcast adds nothing, so the helper no longer receives
        // state changes.
        broadcastBluetoothState(BluetoothAdapter.STATE_ON);
        assertEquals(List.of("off"), availability);
        // Cleared so @After does not release the helper a second time.
        helper = null;
    }

    @Test
    public void connectsThePairAndAnswersQueries() throws Exception {
        connectPair(1);

        assertTrue(helper.isReady());
        assertTrue(helper.isConnected(PairOrientation.LEFT) && helper.isConnected(PairOrientation.RIGHT));
        assertTrue(helper.getGlove(PairOrientation.LEFT).isLeft());
        assertEquals(LEFT_SERIAL, helper.getDeviceId(PairOrientation.LEFT).getSerialNumber());
        // Queries add a label to the raw value: "SN " before the serial, "HW 01" for hardware
        // version 1, "FW 1.1" for the firmware.
        assertEquals("SN " + RIGHT_SERIAL, helper.getSerialNumber(PairOrientation.RIGHT));
        assertEquals("HW 01", helper.getBoardVersion(PairOrientation.LEFT));
        assertEquals("FW 1.1", helper.getFirmwareVersion(PairOrientation.RIGHT));
        // Unlock carries this phone's pairing id, which the stand-in answers with register; the app acks it.
        waitFor(() -> gloves.left().received().size() >= 2, TIMEOUT_MS);
        assertEquals(List.of(0x00, 0x02), gloves.left().received().subList(0, 2));
        waitFor(() -> events.contains("connected LEFT") && events.contains("connected RIGHT"), TIMEOUT_MS);
        // Monitoring started on registration.
        waitFor(() -> events.contains("status LEFT") && events.contains("status RIGHT"), TIMEOUT_MS);

        // Super mode stays off until both gloves report battery, here 60 and 70 while plugged.
        assertFalse(helper.isSuperEnabled());
        gloves.left().setBattery(60, true);
        gloves.right().setBattery(70, true);
        waitFor(() -> helper.isSuperEnabled(), TIMEOUT_MS);
    }

    @Test
    public void reconnectRetriesALostDescriptorWrite() throws Exception {
        connectPair(1);
        // Waits for 0x02 first so the link drops only after the first connect is through; the lost
        // descriptor write then forces the reconnect to send it again.
        waitFor(() -> gloves.left().received().contains(0x02), TIMEOUT_MS);
        gloves.left().loseNextDescriptorWrite();
        gloves.left().dropLink();

        // Notifications are enabled by the retried write: the glove is unlocked and registered again.
        waitFor(() -> Collections.frequency(gloves.left().received(), 0x02) >= 2, TIMEOUT_MS);
    }

    @Test
    public void heatLevelConfigAndTimedHeatReachBothGloves() throws Exception {
        connectPair(1);

        // INITIATED means the request was accepted; the outcome comes later through listener.
        assertEquals(CallStatus.INITIATED, helper.setHeatLevel(HeatLevel.from(2), listener));
        assertResult("done", TIMEOUT_MS);
        assertEquals(2, gloves.left().heatLevel());
        assertEquals(2, gloves.right().heatLevel());
        // The helper's own glove state follows the level sent.
        assertEquals(HeatLevel.from(2), helper.getGlove(PairOrientation.RIGHT).getGloveState().getHeatLevel());
        // The pair reports once.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));

        assertEquals(CallStatus.INITIATED, helper.setHeatConfig(30, 60, 90, listener));
        // Two requests are in flight at once, so two "done" results must arrive.
        assertEquals(CallStatus.INITIATED, helper.setHeatLevelTimed(HeatLevel.from(3), 500, 1500, listener));
        assertResult("done", TIMEOUT_MS);
        assertResult("done", TIMEOUT_MS);
        assertArrayEquals(new byte[]{30, 60, 90}, gloves.right().heatConfig());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LUCIE_PREFS", Context.MODE_PRIVATE);
        // The last of the three config values, 90, is also saved under HEAT_LEVEL_HIGH.
        assertEquals(90, prefs.getInt("HEAT_LEVEL_HIGH", 0));
        // The two waits in order show the timed level rising to 3 on both gloves and then falling
        // back to 0.
        waitFor(() -> gloves.left().heatLevel() == 3 && gloves.right().heatLevel() == 3, TIMEOUT_MS);
        waitFor(() -> gloves.left().heatLevel() == 0 && gloves.right().heatLevel() == 0, TIMEOUT_MS);
    }

    @Test
    public void unpackingModeTakesNewGlovesAndSetConfigAssignsSides() throws Exception {
        install(1);
        // Both gloves start unpaired; unpacking mode is enabled before the process starts so the
        // scan takes them.
        gloves.left().setPaired(false);
        gloves.right().setPaired(false);
        newHelper(quiet);
        helper.enableUnpackingMode(true);
        startConnectionProcess();
        waitFor(() -> found.size() == 2, TIMEOUT_MS);
        // Both were found, yet the helper does not report a connected pair until setConfig.
        assertFalse(helper.isConnected());
        DeviceId first = found.get(0).getDeviceId();
        DeviceId second = found.get(1).getDeviceId();

        // first becomes the left glove and second the right one.
        assertEquals(CallStatus.INITIATED, helper.setConfig(first, second, listener));
        assertResult("done", TIMEOUT_MS);
        assertTrue(helper.isReady());
        assertEquals(first, helper.getDeviceId(PairOrientation.LEFT));
        // Discovery order is not fixed, so the stub glove behind first is picked by its serial.
        Glove leftGlove = first.getSerialNumber().equals(LEFT_SERIAL) ? gloves.left() : gloves.right();
        Glove rightGlove = leftGlove == gloves.left() ? gloves.right() : gloves.left();
        assertEquals(Glove.LEFT, leftGlove.side());
        assertEquals(Glove.RIGHT, rightGlove.side());
        // The left glove's partner field holds the right glove's serial as bytes.
        assertArrayEquals(ByteUtils.hexStringToByteArray(second.getSerialNumber()), leftGlove.partner());
    }

    @Test
    public void unpairLocksBothGlovesAndStops() throws Exception {
        connectPair(1);

        assertEquals(CallStatus.INITIATED, helper.unpair(listener));
        assertResult("done", TIMEOUT_MS);
        assertFalse(gloves.left().isPaired() || gloves.right().isPaired());
        // After unpair the helper drops both gloves, so getGlove returns null for each side.
        waitFor(() -> helper.getGlove(PairOrientation.LEFT) == null && helper.getGlove(PairOrientation.RIGHT) == null, TIMEOUT_MS);
    }

    private static void broadcastBluetoothState(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // checks.
        ShadowLooper.idleMainLooper();
    }
}
