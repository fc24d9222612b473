/* Stand-in for the Bugsnag crash reporter's helpers (see Bugsnag). */
package com.bugsnag.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ContextExtensionsKt {
    private ContextExtensionsKt() {
    }

    /** Registers the receiver, or returns null where the system refuses it. */
    public static Intent registerReceiverSafe(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        try {
            return context.registerReceiver(receiver, filter);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
