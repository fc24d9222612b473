/* Stand-in for the Bugsnag crash reporter's state-change event (see Bugsnag); nothing creates one here. */
package com.bugsnag.android;

public class StateEvent {
}
