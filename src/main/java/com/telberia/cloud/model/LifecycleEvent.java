/*
 * Names the device lifecycle events that can be reported.
 */
package com.telberia.cloud.model;

public enum LifecycleEvent {
    PAIRING,
    RECOVERY,
    UPDATE
}
