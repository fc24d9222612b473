/*
 * Stand-in for the Bugsnag crash reporter's client (see Bugsnag): errors are kept in memory,
 * not sent.
 */
package com.bugsnag.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Client {
    final BackgroundTaskService bgTaskService = new BackgroundTaskService();
    final List<String> breadcrumbs = new CopyOnWriteArrayList<>();
    final List<Event> events = new CopyOnWriteArrayList<>();
    final List<OnErrorCallback> callbacks = new CopyOnWriteArrayList<>();
    Configuration configuration;

    public List<String> getBreadcrumbs() {
        return breadcrumbs;
    }

    public List<Event> getEvents() {
        return events;
    }

    /** Runs the global callbacks, then the given one; any of them returning false drops the event. */
    public void notify(Throwable exception, OnErrorCallback onError) {
        Event event = new Event(exception);
        for (OnErrorCallback callback : callbacks) {
            if (!callback.onError(event)) {
                return;
            }
        }
        if (onError != null && !onError.onError(event)) {
            return;
        }
        events.add(event);
    }
}
