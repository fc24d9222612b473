/*
 * Robolectric tests for the three cloud upload features, run against the fake server from
 * CloudServerTest. Events are queued through EventClient into shared-preferences pages, and each
 * feature is started with a bare continuation. The tests then poll preference counters or logs
 * until the expected sends happen, interrupt the loops, and inspect the recorded request bodies.
 * Requests are counted from an index taken at the start, because the server's record can hold
 * earlier requests.
 */
package com.telberia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.telberia.cloud.feature.CloudDataFeature;
import com.telberia.cloud.feature.CloudLifecycleFeature;
import com.telberia.cloud.feature.CloudSmartphoneFeature;
import com.telberia.cloud.model.DataEvent;
import com.telberia.cloud.model.LifecycleEvent;
import com.telberia.cloud.model.requests.SmartphoneEventType;
import com.telberia.cloud.webAPIWrapper.EventClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

@RunWith(RobolectricTestRunner.class)
public class CloudFeaturesTest extends CloudServerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * There is one latch per test instance, and only the deletion test waits on it.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    /**
     * Started as HeatingGlovesHelper starts the features; done counts down when run returns, which
     * is either at once (a run that did not suspend) or later through resumeWith.
     */
    private final Continuation<Object> continuation = new Continuation<Object>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object obj) {
            done.countDown();
        }
    };

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String bodyTo(String path, int since) {
        // Returns the body of the first request to path recorded after index since; get throws if
        // there is none, which fails the test.
        return server.getRequests().stream().skip(since).filter(r -> r.path.equals(path)).findFirst().get().body;
    }

    @Before
    public void setUp() {
        // Sets up EventClient with the application context before each test registers events.
        EventClient.Companion.init(context);
    }

    @Test
    public void uploadsQueuedEventsAndStopsWhenInterrupted() throws Exception {
        int since = server.getRequests().size();
        // Sixty data events for device d1, each using its index as both the level and the last
        // argument.
        for (int i = 0; i < 60; i++) {
            EventClient.registerEvent("d1", DataEvent.HEAT_LEVEL, "{\"level\":" + i + "}", i);
        }
        EventClient.registerLifecycleEvent("d1", LifecycleEvent.PAIRING, "{\"id1\":\"A\"}");
        EventClient.registerSmartphoneLifecycleEvent(SmartphoneEventType.CONNECT, "{}");
        CloudDataFeature data = new CloudDataFeature(context);
        CloudLifecycleFeature lifecycle = new CloudLifecycleFeature(context);
        CloudSmartphoneFeature smartphone = new CloudSmartphoneFeature(context);
        data.run(continuation);
        lifecycle.run(continuation);
        smartphone.run(continuation);

        // Waits until each queue's SEND_ID counter reaches 1, then interrupts the three features
        // so they stop.
        idleUntil(() -> prefs("LUCIE_PREFS_DATA_EVENTS").getInt("LUCIEd1SEND_ID", 0) == 1
                && prefs("LUCIE_PREFS_LIFECYCLE_EVENTS").getInt("LUCIEd1SEND_ID", 0) == 1
                && prefs("LUCIE_PREFS_SMARTPHONE_EVENTS").getInt("LUCIESEND_ID", 0) == 1);
        data.setInterrupted(true);
        lifecycle.setInterrupted(true);
        smartphone.setInterrupted(true);

        String bulk = bodyTo("//devices/d1/bulkevent", since);
        assertTrue(bulk.startsWith("{\"deviceEvents\":[{\"type\":\"heat_level\",\"smartphoneId\":\"phone1\",\"timestamp\":"));
        // Splitting on the key gives one more piece than there are occurrences, so 61 pieces means
        // all 60 data events went in a single bulk request.
        assertEquals(61, bulk.split("\"firmwareTime\":").length);
        assertTrue(bodyTo("//devices/d1/lifecycle", since).matches(
                "\\{\"type\":\"pairing\",\"smartphoneId\":\"phone1\",\"timestamp\":\\d+,\"blob\":\\{\"id1\":\"A\"}}"));
        assertTrue(bodyTo("//smartphones/phone1/lifecycle", since).matches(
                "\\{\"lifeCyclesSmartphone\":\\[\\{\"type\":\"connect\",\"timestamp\":\\d+,\"blob\":\\{}}]}"));
        // Exactly three requests were sent, one per feature.
        assertEquals(since + 3, server.getRequests().size());
    }

    @Test
    public void deletesSentPagesBeforeSending() throws Exception {
        // Registers d1 as a known device and seeds three data pages, 0 to 2, with SEND_ID at 2.
        prefs("LUCIE_PREFS_KNOWN_DEVICES").edit().putStringSet("LUCIE_KNOWN_DEVICES", new HashSet<>(Arrays.asList("d1"))).commit();
        prefs("LUCIE_PREFS_DATA_EVENTS").edit()
                .putStringSet("LUCIEd10", new HashSet<>(Arrays.asList("{}")))
                .putStringSet("LUCIEd11", new HashSet<>(Arrays.asList("{}")))
                .putStringSet("LUCIEd12", new HashSet<>(Arrays.asList("{}")))
                .putInt("LUCIEd1SEND_ID", 2).commit();
        CloudDataFeature data = new CloudDataFeature(context);
        // Set before run starts; the assertions below look only at which pages were deleted.
        data.setInterrupted(true);

        // run either finishes at once and returns its result, or suspends and later calls
        // resumeWith; either path counts the latch down exactly once.
        if (data.run(continuation) != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            done.countDown();
        }
        assertTrue(done.await(20, TimeUnit.SECONDS));

        SharedPreferences events = prefs("LUCIE_PREFS_DATA_EVENTS");
        // Pages 0 and 1, which are below SEND_ID 2, are deleted, while page 2 stays and DELETE_ID
        // records 2.
        assertFalse(events.contains("LUCIEd10") || events.contains("LUCIEd11"));
        assertTrue(events.contains("LUCIEd12"));
        assertEquals(2, events.getInt("LUCIEd1DELETE_ID", 0));
    }

    @Test
    public void stopsACycleAfterTenErrors() throws Exception {
        int since = server.getRequests().size();
        EventClient.registerLifecycleEvent("d1", LifecycleEvent.UPDATE, "{}");
        // The next eleven requests fail with status 500, one more than the ten the cycle sends
        // before giving up.
        server.failNext(11, 500);
        CloudLifecycleFeature lifecycle = new CloudLifecycleFeature(context);
        lifecycle.run(continuation);

        // The cycle gives up once the tenth error has come back, and says so.
        idleUntil(() -> ShadowLog.getLogsForTag(lifecycle.getTAG()).stream().anyMatch(l -> l.msg.equals("Too many errors, sleeping...")));
        lifecycle.setInterrupted(true);
        server.failNext(0, 500);

        // Ten lifecycle requests were sent and all failed, so SEND_ID stays at 0 because nothing
        // was sent.
        assertEquals(10, requestsTo("/lifecycle", since));
        assertEquals(0, prefs("LUCIE_PREFS_LIFECYCLE_EVENTS").getInt("LUCIEd1SEND_ID", 0));
    }
}
