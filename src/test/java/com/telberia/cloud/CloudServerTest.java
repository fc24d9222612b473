package com.telberia.cloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telberia.device.properties.Properties;
import com.telberia.stubs.CloudServer;
import com.telberia.testing.StandIns;

import java.util.function.BooleanSupplier;

/**
 * Points the cloud settings at one stand-in server, started before the cloud classes read them.
 */
public abstract class CloudServerTest {
    protected static final CloudServer server = start();

    private static CloudServer start() {
        StandIns.install();
        Properties.SMARTPHONE_ID = "phone1";
        return StandIns.cloud;
    }

    /** Runs the main looper until condition holds, for at most 20 s. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The requests received since the given count, for the path ending with suffix. */
    protected static long requestsTo(String suffix, int since) {
        return server.getRequests().stream().skip(since).filter(r -> r.path.endsWith(suffix)).count();
    }
}
