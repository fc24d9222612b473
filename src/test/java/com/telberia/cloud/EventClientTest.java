/*
 * Exercises EventClient's on-disk event queues and its smartphone registration call against the
 * stub cloud server that CloudServerTest configures. The register methods write each event into
 * named SharedPreferences stores, which the tests read back either as raw XML or through the
 * preferences API. The network test sends one request and runs the main looper until the listener
 * answers.
 */
package com.telberia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.telberia.cloud.helper.CloudError;
import com.telberia.cloud.helper.CloudRequestListener;
import com.telberia.cloud.model.DataEvent;
import com.telberia.cloud.model.LifecycleEvent;
import com.telberia.cloud.model.requests.SmartphoneEventType;
import com.telberia.cloud.webAPIWrapper.EventClient;
import com.telberia.stubs.CloudServer;

import com.google.gson.JsonParseException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EventClientTest extends CloudServerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test so EventClient works with this test's application context, whose
        // preferences start empty.
        EventClient.Companion.init(context);
    }

    private String onDisk(String prefs) throws Exception {
        // Reads the XML file that SharedPreferences keeps for the named store, so assertions see
        // what was written to disk; quotes inside stored JSON appear there escaped as &quot;.
        return new String(Files.readAllBytes(new File(context.getDataDir(), "shared_prefs/" + prefs + ".xml").toPath()));
    }

    @Test
    public void queuesEventsOfEachKindOnDisk() throws Exception {
        EventClient.registerEvent("d1", DataEvent.HEAT_LEVEL, "{\"level\":2}", 5);
        EventClient.registerEvent("d2", DataEvent.HEAT_CONF, "{}");
        EventClient.registerLifecycleEvent("d1", LifecycleEvent.PAIRING, "{}");
        EventClient.registerSmartphoneLifecycleEvent(SmartphoneEventType.CONNECT, "{}");

        String devices = onDisk("LUCIE_PREFS_KNOWN_DEVICES");
        // Matching >d1< rather than d1 checks each id as a whole element value, so d1 is not found
        // inside d10 or a longer id.
        assertTrue(devices.contains(">d1<") && devices.contains(">d2<"));
        String data = onDisk("LUCIE_PREFS_DATA_EVENTS");
        // The fourth argument of the first call, 5, ends up in the stored JSON as
        // "firmwareTime":5.
        assertTrue(data.contains("heat_level") && data.contains("&quot;firmwareTime&quot;:5") && data.contains("heat_conf"));
        assertTrue(onDisk("LUCIE_PREFS_LIFECYCLE_EVENTS").contains("pairing"));
        assertTrue(onDisk("LUCIE_PREFS_SMARTPHONE_EVENTS").contains("connect"));
    }

    @Test
    public void pagesDataEventsBySixtyAndOthersByOne() {
        // 61 battery events are one more than the first page takes, so the 61st opens a second
        // page.
        for (int i = 0; i < 61; i++) {
            EventClient.registerEvent("d1", DataEvent.BATT_LEVEL, "{\"level\":" + i + "}");
        }
        EventClient.registerLifecycleEvent("d1", LifecycleEvent.UPDATE, "{}");
        EventClient.registerLifecycleEvent("d1", LifecycleEvent.RECOVERY, "{}");

        SharedPreferences data = context.getSharedPreferences("LUCIE_PREFS_DATA_EVENTS", Context.MODE_PRIVATE);
        // Trace: events 1 to 60 fill LUCIEd10, event 61 goes to LUCIEd11, and the data store id
        // for d1 reads 1; the two lifecycle events, one per page, leave their own store id at 2.
        assertEquals(1, data.getInt("LUCIEd1STORE_ID", 0));
        assertEquals(60, data.getStringSet("LUCIEd10", null).size());
        assertEquals(1, data.getStringSet("LUCIEd11", null).size());
        SharedPreferences lifecycle = context.getSharedPreferences("LUCIE_PREFS_LIFECYCLE_EVENTS", Context.MODE_PRIVATE);
        assertEquals(2, lifecycle.getInt("LUCIEd1STORE_ID", 0));
    }

    @Test
    public void aMalformedBlobLeavesEachQueueOpen() throws Exception {
        // Each truncated JSON blob makes its register call throw JsonParseException.
        assertThrows(JsonParseException.class, () -> EventClient.registerEvent("d1", DataEvent.HEAT_LEVEL, "{\"level\":"));
        assertThrows(JsonParseException.class, () -> EventClient.registerLifecycleEvent("d1", LifecycleEvent.PAIRING, "{\"a\":"));
        assertThrows(JsonParseException.class,
                () -> EventClient.registerSmartphoneLifecycleEvent(SmartphoneEventType.CONNECT, "{\"a\":"));

        // A second thread then registers on all three queues; if a failed call had left its queue
        // held, this thread would block and still be alive after the 20 s join.
        Thread other = new Thread(() -> {
            EventClient.registerEvent("d1", DataEvent.HEAT_LEVEL, "{\"level\":1}");
            EventClient.registerLifecycleEvent("d1", LifecycleEvent.PAIRING, "{}");
            EventClient.registerSmartphoneLifecycleEvent(SmartphoneEventType.CONNECT, "{}");
        });
        other.start();
        other.join(20000);
        assertFalse(other.isAlive());
    }

    @Test
    public void registersTheSmartphone() throws Exception {
        int since = server.getRequests().size();
        AtomicReference<String> reply = new AtomicReference<>();
        // The listener stores either the reply or the error message, so the wait below ends on
        // both outcomes and the assertions tell them apart.
        EventClient.sendSmartphoneEvent(new CloudRequestListener<String>() {
            @Override
            public void onResponse(String data) {
                reply.set(data);
            }

            @Override
            public void onError(CloudError error) {
                reply.set(error.getMessage());
            }
        });
        idleUntil(() -> reply.get() != null);

        List<CloudServer.Request> requests = server.getRequests();
        CloudServer.Request request = requests.get(requests.size() - 1);
        // Exactly one new request means the registration went out once; the path carries phone1,
        // the SMARTPHONE_ID set in CloudServerTest.
        assertEquals(since + 1, requests.size());
        assertEquals("//smartphones/phone1/register", request.path);
        assertEquals("Bearer YOUR_API_TOKEN", request.headers.getFirst("Authorization"));
        assertTrue(request.body.contains("\"sdk\":\"1.1.4\"") && request.body.contains("\"os\":\"Android 35\""));
        assertTrue(reply.get().contains("\"smartphoneId\":\"phone1\""));
    }
}
