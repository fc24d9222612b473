package report;

import com.bugsnag.android.t2;

/**
 * Has a single method, so a lambda can implement it.
 */
public interface StateChangeListener {
    void onStateChange(t2 value);
}
