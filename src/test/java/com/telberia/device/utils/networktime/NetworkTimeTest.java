/*
 * Starts a local NTP stub, points the ntp.port system property at it and connects a glove pair. It
 * waits until Scheduling holds an epoch other than -1. It then checks that this epoch is within 2
 * s of the wall clock and is stamped into the SET_EPOCH and SYNC_INFO payloads that MessageBuilder
 * builds.
 */
package com.telberia.device.utils.networktime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telberia.device.GlovePairTest;
import com.telberia.device.messages.MessageBuilder;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.utils.communication.ByteUtils;
import com.telberia.device.utils.communication.Scheduling;
import com.telberia.stubs.NtpServer;

import org.junit.Test;

import java.util.Arrays;

/** Network time as the helper starts it, and the epoch it stamps into SYNC_INFO and SET_EPOCH. */
public class NetworkTimeTest extends GlovePairTest {

    @Test
    public void ntpTimeIsStampedIntoSyncInfoAndSetEpoch() throws Exception {
        // Port 0 lets the stub take any free port, which getPort reads back.
        try (NtpServer ntp = new NtpServer(0).start()) {
            // Set before connectPair, so the time fetch made while connecting goes to the stub.
            System.setProperty("ntp.port", String.valueOf(ntp.getPort()));
            connectPair(1);
            // An epoch of -1, four 0xFF bytes, means no network time yet.
            waitFor(() -> ByteUtils.bytesToInt(Scheduling.getEpochTime()) != -1, TIMEOUT_MS);
        } finally {
            // Reset in finally, so a timed-out wait still leaves the property off the stub's now
            // closed port.
            System.setProperty("ntp.port", "9");
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        assertTrue(Math.abs(ByteUtils.bytesToInt(Scheduling.getEpochTime()) - now) <= 2);

        // SET_EPOCH [epoch]; SYNC_INFO [device address 4][phone ms 4][...][epoch at 13]
        byte[] setEpoch = DeviceMessage.getProcessedData(MessageBuilder.buildSetEpoch());
        // The delta overload allows 2 s of drift. Index 0 of the processed data is skipped, and
        // the epoch is read from bytes 1 to 4.
        assertEquals(now, ByteUtils.bytesToInt(Arrays.copyOfRange(setEpoch, 1, 5)), 2);
        byte[] sync = DeviceMessage.getProcessedData(MessageBuilder.buildSync(new byte[]{1, 2, 3, 4}, 77));
        // Phone time 77 is packed as four big-endian bytes, {0, 0, 0, 77}.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 0, 0, 0, 77}, Arrays.copyOfRange(sync, 1, 9));
        // Bytes 9 to 12 are not checked; the epoch sits at 13 to 16.
        assertEquals(now, ByteUtils.bytesToInt(Arrays.copyOfRange(sync, 13, 17)), 2);
    }
}
