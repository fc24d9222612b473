/* Stand-in for a Bugsnag crash-reporter event (see Bugsnag): the error and its metadata. */
package com.bugsnag.android;

import java.util.HashMap;
import java.util.Map;

public class Event {
    private final Throwable originalError;
    private final Map<String, Map<String, Object>> metadata = new HashMap<>();

    Event(Throwable originalError) {
        this.originalError = originalError;
    }

    public Throwable getOriginalError() {
        return originalError;
    }

    public void addMetadata(String section, String key, Object value) {
        Map<String, Object> values = metadata.get(section);
        if (values == null) {
            values = new HashMap<>();
            metadata.put(section, values);
        }
        // A null value is stored in this stub, whereas Bugsnag removes that key instead.
        values.put(key, value);
    }

    public Object getMetadata(String section, String key) {
        Map<String, Object> values = metadata.get(section);
        return values == null ? null : values.get(key);
    }
}
