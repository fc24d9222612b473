/*
 * Stand-in for the Bugsnag crash reporter, for running the app here: it sends nothing. It keeps
 * the breadcrumbs and the notified errors in memory and runs the OnErrorCallbacks, and it may be
 * called before it is started.
 */
package com.bugsnag.android;

import android.content.Context;

public final class Bugsnag {
    private static final Client client = new Client();

    private Bugsnag() {
    }

    public static Client start(Context context) {
        return start(context, new Configuration(null));
    }

    public static Client start(Context context, Configuration configuration) {
        client.configuration = configuration;
        return client;
    }

    public static Client getClient() {
        return client;
    }

    public static void leaveBreadcrumb(String message) {
        client.breadcrumbs.add(message);
    }

    public static void notify(Throwable exception) {
        client.notify(exception, null);
    }

    public static void addOnError(OnErrorCallback onError) {
        client.callbacks.add(onError);
    }
}
