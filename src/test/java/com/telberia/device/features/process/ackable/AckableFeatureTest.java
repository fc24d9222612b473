package com.telberia.device.features.process.ackable;

import static org.junit.Assert.assertEquals;

import com.telberia.device.GlovePairTest;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.device.features.process.errors.DeviceError;

import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Acked commands on a pair (J1): the ack match, and resend then give-up on a silent glove. */
public class AckableFeatureTest extends GlovePairTest {

    @Test
    public void pairAcksHeatLevelOnce() throws Exception {
        connectPair(1);
        helper.setHeatLevel(HeatLevel.from(3), listener);

        assertEquals("done", results.poll(5, TimeUnit.SECONDS));
        assertEquals(3, gloves.left().heatLevel());
        assertEquals(3, gloves.right().heatLevel());
        assertEquals(HeatLevel.from(3), glove(PairOrientation.LEFT).getGloveState().getHeatLevel());
        assertEquals(null, results.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void silentGloveGetsEightSendsThenUnreachable() throws Exception {
        connectPair(1);
        gloves.right().setSilent(true);
        helper.setHeatLevel(HeatLevel.from(2), listener);

        assertEquals(DeviceError.UNREACHABLE.name(), results.poll(12, TimeUnit.SECONDS));
        assertEquals(8, Collections.frequency(gloves.right().received(), 0x30));
        assertEquals(1, Collections.frequency(gloves.left().received(), 0x30));
    }
}
