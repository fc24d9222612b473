/*
 * Five lifecycle states a component can report: initialized, idle, busy, terminated and error.
 */
package app.context;

public enum LifecycleState {
    INITIALIZED,
    IDLE,
    BUSY,
    TERMINATED,
    ERROR
}
