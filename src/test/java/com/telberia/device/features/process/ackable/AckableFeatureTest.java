/*
 * Runs AckableFeature against the simulated glove pair. A heat-level command is sent to a pair
 * whose right glove answers nothing, to count the resends before the feature gives up. A ping is
 * then started while the test holds the glove's feature list, which shows that starting a feature
 * and looking one up wait on that same list.
 */
package com.telberia.device.features.process.ackable;

import static org.junit.Assert.assertEquals;

import com.telberia.device.GlovePairTest;
import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.Feature;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.messages.MessageInfo;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** Acked commands (J1): resend then give-up on a silent glove. The ack match is in HeatingGlovesHelperTest. */
public class AckableFeatureTest extends GlovePairTest {

    @Test
    public void silentGloveGetsEightSendsThenUnreachable() throws Exception {
        connectPair(1);
        gloves.right().setSilent(true);
        helper.setHeatLevel(HeatLevel.from(2), listener);

        assertResult(DeviceError.UNREACHABLE.name(), TIMEOUT_MS);
        // Byte 0x30 opens a set-heat-level message, so this counts sends: eight to the silent
        // right glove against one to the left glove, which acks the first.
        assertEquals(8, Collections.frequency(gloves.right().received(), 0x30));
        assertEquals(1, Collections.frequency(gloves.left().received(), 0x30));
    }

    @Test
    public void startAndLookUpWaitWhileTheFeatureListIsWalked() throws Exception {
        connectPair(1);
        BLEHeatingGlove glove = glove(PairOrientation.LEFT);
        AckableFeature ping = new AckableFeature(glove, MessageBuilder.buildPingDevice(),
                MessageInfo.DEVICE_TO_SMARTPHONE_GENERIC_ACK, listener);
        Thread start = new Thread(ping::execute);
        Thread lookUp = new Thread(() -> glove.getFeatureStore().containsFeature(ping.getUniqueId()));

        // Held as the cleaner and the notifiers hold it while they walk the list.
        List<Feature> features = glove.getFeatureStore().getFeatures();
        // The list itself is the monitor, so both threads must block here until the block ends.
        synchronized (features) {
            start.start();
            lookUp.start();
            // Waits for blocked or finished, so a thread that runs through without waiting fails
            // the next assertion instead of hanging the test.
            waitFor(() -> start.getState() == Thread.State.BLOCKED || !start.isAlive(), TIMEOUT_MS);
            waitFor(() -> lookUp.getState() == Thread.State.BLOCKED || !lookUp.isAlive(), TIMEOUT_MS);
            assertEquals(Thread.State.BLOCKED, start.getState());
            assertEquals(Thread.State.BLOCKED, lookUp.getState());
        }
        // Once the list is released, the ping goes out and its ack completes it.
        assertResult("done", TIMEOUT_MS);
    }
}
