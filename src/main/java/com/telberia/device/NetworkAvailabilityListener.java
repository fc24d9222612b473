/*
 * Declares no methods, so any class may implement it without adding code.
 */
package com.telberia.device;

public interface NetworkAvailabilityListener {
}
