/* Stand-in for the Bugsnag crash reporter's error callback (see Bugsnag). */
package com.bugsnag.android;

public interface OnErrorCallback {
    /** Returns false to drop the event. */
    boolean onError(Event event);
}
