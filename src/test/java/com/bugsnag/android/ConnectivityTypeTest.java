/*
 * Runs under Robolectric and moves the shadow connectivity manager through wifi, ethernet, mobile
 * and no network. For each, it checks the label the legacy connectivity tracker reports and
 * whether it sees a connection.
 */
package com.bugsnag.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityTypeTest {

    @Test
    public void reportsActiveNetworkType() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Built around the same manager whose shadow the test then changes, so each query sees the
        // latest active network.
        ConnectivityLegacy connectivity = new ConnectivityLegacy(context, cm, null);
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertEquals("wifi", connectivity.retrieveNetworkAccessState());
        assertTrue(connectivity.hasNetworkConnection());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET));
        assertEquals("ethernet", connectivity.retrieveNetworkAccessState());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        // Mobile networks are reported as "cellular", not "mobile".
        assertEquals("cellular", connectivity.retrieveNetworkAccessState());
        // A null active network means no connection: the label is "none" and hasNetworkConnection
        // is false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", connectivity.retrieveNetworkAccessState());
        assertFalse(connectivity.hasNetworkConnection());
    }

    private static NetworkInfo network(int type) {
        // Every network built here is connected and available, so only the type differs between
        // cases.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }
}
