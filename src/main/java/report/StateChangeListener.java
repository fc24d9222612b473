/*
 * Declares one callback that takes a Bugsnag StateEvent.
 */
package report;

import com.bugsnag.android.StateEvent;

public interface StateChangeListener {
    void onStateChange(StateEvent value);
}
