package com.telberia.device.features.process.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telberia.device.GlovePairTest;
import com.telberia.cloud.webAPIWrapper.EventClient;
import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.messages.MessageInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

/** Glove monitoring (J2) and the paged glove data pull (J3). */
public class MonitoringAndDataPullTest extends GlovePairTest {

    @Test
    public void batteryMessageUpdatesGloveState() throws Exception {
        connectPair(1);
        events.clear();
        gloves.left().setBattery(42, true);

        // The glove's battery report sent on registering may still come first.
        waitFor(() -> events.contains("battery " + PairOrientation.LEFT)
                && glove(PairOrientation.LEFT).getGloveState().getBatteryPercent() == 42, 5000);
        assertTrue(glove(PairOrientation.LEFT).getGloveState().isSuperEnabled());
    }

    @Test
    public void eachPageIsCountedAndSentOnce() throws Exception {
        connectPair(1);
        EventClient.Companion.init(RuntimeEnvironment.getApplication());
        BLEHeatingGlove glove = glove(PairOrientation.LEFT);
        int before = storedEvents(glove);
        DataPull pull = new DataPull(glove, 7, 7);
        pull.execute();
        waitFor(() -> !pull.isCompleted(), 1000);

        // Two pages of one block, one record each: [ts:4 LE][battery][level][confidence].
        for (int page = 0; page < 2; page++) {
            pull.onNewMessage(glove, MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_BLOCK.getMessageId(),
                    new byte[]{(byte) (10 + page), 0, 0, 0, 50, 2, 1});
            pull.onNewMessage(glove, MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_PAGE_DONE.getMessageId(), new byte[]{1, 0});
        }
        pull.onNewMessage(glove, MessageInfo.DEVICE_TO_SMARTPHONE_UPLOAD_STATUS.getMessageId(), new byte[]{1});

        waitFor(pull::isCompleted, 2000);
        // One battery and one heat event per record, each page once.
        assertEquals(4, storedEvents(glove) - before);
    }

    private static int storedEvents(BLEHeatingGlove glove) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LUCIE_PREFS_DATA_EVENTS", Context.MODE_PRIVATE)
                .getStringSet("LUCIE" + glove.getDeviceId().getSerialNumber() + "0", new HashSet<>()).size();
    }
}
