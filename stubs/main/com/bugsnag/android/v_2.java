/* Stand-in for the Bugsnag crash reporter's network-state reader (see Bugsnag), which z_2 implements. */
package com.bugsnag.android;

public interface v_2 {
    /** Starts listening for network changes. */
    void a();

    /** Whether a network is connected or connecting. */
    boolean b();

    /** The network type. */
    String c();
}
