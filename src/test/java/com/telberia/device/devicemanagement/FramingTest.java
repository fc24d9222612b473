/*
 * Checks that several messages queued on one glove at once reach the stub glove as separate
 * received codes, in queue order, with their payloads intact.
 */
package com.telberia.device.devicemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telberia.device.GlovePairTest;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.model.device.PriorityMode;

import org.junit.Test;

import java.util.List;

/** Phone-to-glove framing: messages packed into 19-byte writes, carried over with FF or 80|n. */
public class FramingTest extends GlovePairTest {

    @Test
    public void queuedMessagesReachTheGloveWholeAndInOrder() throws Exception {
        connectPair(1);
        BLEHeatingGlove glove = helper.getGlove(PairOrientation.LEFT);
        // Waits until code 0x02 has reached the left glove so the connect traffic is past; before
        // then marks where the five queued messages begin.
        waitFor(() -> gloves.left().received().contains(0x02), TIMEOUT_MS);
        int before = gloves.left().received().size();

        // 17 + 5 + 10 + 4 + 1 bytes queued at once span three writes.
        glove.putMessage(PriorityMode.NORMAL, MessageBuilder.buildSync(new byte[4], 0));
        glove.putMessage(PriorityMode.NORMAL, MessageBuilder.buildSetEpoch());
        glove.putMessage(PriorityMode.NORMAL, MessageBuilder.buildSetHeatLevelTimed(1, 0, 0));
        glove.putMessage(PriorityMode.NORMAL, MessageBuilder.buildSetHeatConfig(1, 2, 3));
        glove.putMessage(PriorityMode.NORMAL, MessageBuilder.buildPingDevice());

        waitFor(() -> gloves.left().received().size() >= before + 5, TIMEOUT_MS);
        // One received code per message, in the order queued; the heat config bytes 1, 2, 3
        // arriving unchanged show the payload was rebuilt whole from the writes.
        assertEquals(List.of(0x04, 0x0E, 0x39, 0x31, 0x19), gloves.left().received().subList(before, before + 5));
        assertArrayEquals(new byte[]{1, 2, 3}, gloves.left().heatConfig());
    }
}
