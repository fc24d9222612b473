/*
 * Callback pair notified when an identifiable node is added or removed.
 */
package app.context;

public interface LifecycleListener {
    void onAdded(Identifiable node);

    void onRemoved(Identifiable node);
}
