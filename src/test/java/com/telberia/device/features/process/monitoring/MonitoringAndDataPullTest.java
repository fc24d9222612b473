package com.telberia.device.features.process.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telberia.device.GlovePairTest;
import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.enums.PairOrientation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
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
                && glove(PairOrientation.LEFT).getGloveState().getBatteryPercent() == 42, TIMEOUT_MS);
        assertTrue(glove(PairOrientation.LEFT).getGloveState().isSuperEnabled());
    }

    @Test
    public void usageLogAnnouncedByTheGloveIsPulledPageByPage() throws Exception {
        connectPair(1);
        BLEHeatingGlove glove = glove(PairOrientation.LEFT);
        // Ten records make two pages, of eight and two.
        gloves.left().announceLog(10);

        waitFor(() -> Collections.frequency(gloves.left().received(), 0x1D) >= 2
                && feature(PairOrientation.LEFT, DataPull.class) == null, TIMEOUT_MS);
        // One battery and one heat event a record, each page once.
        assertEquals(20, storedEvents(glove));
    }

    private static int storedEvents(BLEHeatingGlove glove) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LUCIE_PREFS_DATA_EVENTS", Context.MODE_PRIVATE)
                .getStringSet("LUCIE" + glove.getDeviceId().getSerialNumber() + "0", new HashSet<>()).size();
    }
}
