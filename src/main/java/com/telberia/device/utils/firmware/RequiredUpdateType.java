package com.telberia.device.utils.firmware;

/**
 * Result of an update check: already current, updatable from a known release, or unknown firmware.
 */
public enum RequiredUpdateType {
    NONE, UPDATE_POSSIBLE, UPDATE_NOT_POSSIBLE
}
