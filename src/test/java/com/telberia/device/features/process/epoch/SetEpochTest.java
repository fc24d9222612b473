/*
 * Runs SetEpoch on a registered glove of the simulated pair and reads back the clock the glove was
 * given. One test fixes the network time in milliseconds and expects the glove's clock in seconds
 * within a few seconds of it. The other switches the glove off inside run and waits for the app to
 * see the disconnect, so that SetEpoch starts against a lost device and reports CONNECTION_LOST.
 */
package com.telberia.device.features.process.epoch;

import static org.junit.Assert.assertTrue;

import com.telberia.device.GlovePairTest;
import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.enums.DeviceState;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.errors.DeviceConnectionError;
import com.telberia.device.model.device.BLEDeviceStateListener;
import com.telberia.device.utils.communication.Scheduling;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Set epoch (J6) on a registered glove: the glove's clock gets the network time. */
public class SetEpochTest extends GlovePairTest {

    private final SetEpochListener epochListener = new SetEpochListener() {
        @Override public void onDone() { results.add("done"); }
        @Override public void onDeviceError(DeviceConnectionError error) { results.add(error.name()); }
    };

    @Test
    public void gloveGetsTheEpochAndAcks() throws Exception {
        connectPair(1);
        long epoch = 1_700_000_000L;
        // setEpochTime takes milliseconds, so 1_700_000_000 s becomes 1_700_000_000_000 ms.
        Scheduling.setEpochTime(epoch * 1000);

        new SetEpoch(epochListener, glove(PairOrientation.LEFT)).execute();

        assertResult("done", TIMEOUT_MS);
        // The glove's clock must lie between epoch and epoch + 5 seconds, which allows for the
        // time that passes during the exchange.
        assertTrue(gloves.left().epoch() - epoch <= 5 && gloves.left().epoch() >= epoch);
    }

    @Test
    public void gloveOffBeforeTheFirstWaitIsReported() throws Exception {
        connectPair(1);
        CountDownLatch off = new CountDownLatch(1);

        new SetEpoch(epochListener, glove(PairOrientation.LEFT)) {
            // Calls super first so SetEpoch handles the state change as usual, then releases the
            // latch on DISCONNECTED.
            @Override protected void handleBLEDeviceStateChange(BLEDeviceStateListener.StateChangeType type,
                                                                BLEDevice.DeviceStateBundle bundle) {
                super.handleBLEDeviceStateChange(type, bundle);
                if (bundle.bleDeviceState == DeviceState.DISCONNECTED) {
                    off.countDown();
                }
            }

            @Override public void run() {
                // The button switches the glove off, and the app sees it gone, before the first send.
                gloves.left().switchOff(1);
                try {
                    // Waits up to TIMEOUT_MS for the disconnect to reach the state handler, so
                    // super.run below starts with the glove already gone.
                    off.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // If interrupted, the feature never runs and the assertion below times out.
                    return;
                }
                super.run();
            }
        }.execute();

        assertResult(DeviceConnectionError.CONNECTION_LOST.name(), TIMEOUT_MS);
    }
}
