/*
 * Checks that loading a missing native library fails, is not retried, and reports its
 * UnsatisfiedLinkError to the client only once.
 */
package com.bugsnag.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeLibraryLoaderTest {

    @Test
    public void failedLoadIsReportedOnceAndNotRetried() {
        Client client = new Client();
        NativeLibraryLoader loader = new NativeLibraryLoader();
        OnErrorCallback keep = event -> true;
        assertFalse(loader.loadLibraryAndWait("no-such-library", client, keep));
        // The second call also returns false but adds no event, as the count of 1 below confirms.
        assertFalse(loader.loadLibraryAndWait("no-such-library", client, keep));
        assertFalse(loader.isLoaded());
        assertEquals(1, client.getEvents().size());
        assertTrue(client.getEvents().get(0).getOriginalError() instanceof UnsatisfiedLinkError);
    }
}
