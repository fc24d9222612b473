/*
 * The two priority levels a Device accepts through setPriorityMode.
 */
package com.telberia.device.model.device;

public enum PriorityMode {
    NORMAL,
    HIGH
}
