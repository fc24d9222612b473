package com.telberia.device.features.process.epoch;

import static org.junit.Assert.assertTrue;

import com.telberia.device.GlovePairTest;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.errors.DeviceConnectionError;
import com.telberia.device.utils.communication.Scheduling;

import org.junit.Test;

/** Set epoch (J6) on a registered glove: the glove's clock gets the network time. */
public class SetEpochTest extends GlovePairTest {

    @Test
    public void gloveGetsTheEpochAndAcks() throws Exception {
        connectPair(1);
        long epoch = 1_700_000_000L;
        Scheduling.setEpochTime(epoch * 1000);

        new SetEpoch(new SetEpochListener() {
            @Override public void onDone() { results.add("done"); }
            @Override public void onDeviceError(DeviceConnectionError error) { results.add(error.name()); }
        }, glove(PairOrientation.LEFT)).execute();

        assertResult("done", TIMEOUT_MS);
        assertTrue(gloves.left().epoch() - epoch <= 5 && gloves.left().epoch() >= epoch);
    }
}
