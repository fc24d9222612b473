package com.telberia.device.features.process.ackable;

import static org.junit.Assert.assertEquals;

import com.telberia.device.GlovePairTest;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.device.features.process.errors.DeviceError;

import org.junit.Test;

import java.util.Collections;

/** Acked commands (J1): resend then give-up on a silent glove. The ack match is in HeatingGlovesHelperTest. */
public class AckableFeatureTest extends GlovePairTest {

    @Test
    public void silentGloveGetsEightSendsThenUnreachable() throws Exception {
        connectPair(1);
        gloves.right().setSilent(true);
        helper.setHeatLevel(HeatLevel.from(2), listener);

        assertResult(DeviceError.UNREACHABLE.name(), TIMEOUT_MS);
        assertEquals(8, Collections.frequency(gloves.right().received(), 0x30));
        assertEquals(1, Collections.frequency(gloves.left().received(), 0x30));
    }
}
