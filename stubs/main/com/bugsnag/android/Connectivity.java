/* Stand-in for the Bugsnag crash reporter's network-state reader (see Bugsnag), which ConnectivityLegacy implements. */
package com.bugsnag.android;

public interface Connectivity {
    /** Starts listening for network changes. */
    void registerForNetworkChanges();

    /** Whether a network is connected or connecting. */
    boolean hasNetworkConnection();

    /** The network type. */
    String retrieveNetworkAccessState();
}
