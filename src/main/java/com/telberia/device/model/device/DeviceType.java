/*
 * Enumerates device kinds; ordinals follow declaration order, so inserting a value shifts every
 * ordinal after it.
 */
package com.telberia.device.model.device;

public enum DeviceType {
    GENERIC_DEVICE_TYPE, SHOES_DEVICE_TYPE, TRACKER_DEVICE_TYPE, BAG_DEVICE_TYPE, GLOVE_DEVICE_TYPE, HEATING_GLOVES_DEVICE_TYPE, STUDIO_DEVICE_TYPE, HEATING_BELT_DEVICE_TYPE, KEEP_ALL, X408, SLEEVE, LIGHTUP
}
