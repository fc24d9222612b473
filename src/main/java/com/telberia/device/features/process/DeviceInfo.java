/*
 * Base type for parsed device status. Every subclass must supply its own toString.
 */
package com.telberia.device.features.process;

public abstract class DeviceInfo {

    @Override
    public abstract String toString();

}
