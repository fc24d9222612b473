/*
 * Connects a pair with hardware version 1, then checks that the connect path left breadcrumbs and
 * that a notified exception carries per-glove firmware metadata added by the app.
 */
package com.telberia.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;

import org.junit.Test;

/** The app's breadcrumbs and notified errors reach the crash reporter, with the gloves' firmware. */
public class CrashReportTest extends GlovePairTest {

    @Test
    public void breadcrumbsAndErrorsCarryTheGlovesFirmware() throws Exception {
        connectPair(1);
        assertTrue(Bugsnag.getClient().getBreadcrumbs().contains("initHeatingGlove"));
        assertTrue(Bugsnag.getClient().getBreadcrumbs().contains("startDeviceConnectionProcess"));

        // The new event sits at index before, the count taken just before notify; hardware version
        // 1 shows as "01" under hardware_0.
        int before = Bugsnag.getClient().getEvents().size();
        Exception error = new Exception("heat level refused");
        Bugsnag.notify(error);
        Event event = Bugsnag.getClient().getEvents().get(before);
        assertEquals(error, event.getOriginalError());
        assertTrue(event.getMetadata("Firmware", "state_0").toString().contains("bleDeviceState=REGISTERED"));
        assertTrue(event.getMetadata("Firmware", "state_1").toString().contains("bleDeviceState=REGISTERED"));
        assertEquals("01", event.getMetadata("Firmware", "hardware_0"));
    }
}
