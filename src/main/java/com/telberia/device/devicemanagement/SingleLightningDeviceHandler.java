/*
 * Declares the calls a lighting app makes on its single device: admin mode, mode and status,
 * connection and bootloader state, and the animation library. The boolean calls answer at once.
 * The CallStatus calls return a status such as INITIATED or NO_DEVICE_CONNECTED, and their outcome
 * is passed to the listener given with the call.
 */
package com.telberia.device.devicemanagement;

import com.telberia.cloud.CreatorProject;
import com.telberia.device.ble.scanner.listeners.AnimationsDownloadListener;
import com.telberia.device.ble.scanner.listeners.DataUploadListener;
import com.telberia.device.ble.scanner.listeners.OpenDeviceListener;
import com.telberia.device.enums.CallStatus;
import com.telberia.device.enums.DeviceMode;
import com.telberia.device.enums.DeviceStatus;
import com.telberia.device.features.process.listener.ActionListener;
import com.telberia.device.model.device.DeviceId;

import java.util.List;

/**
 * What a lighting app asks of its single lighting device.
 */
public interface SingleLightningDeviceHandler {
    boolean disableAdminMode();

    /**
     * Admin mode is turned on with a password; the boolean is the only result given.
     */
    boolean enableAdminMode(String password);

    boolean isAdminModeEnable();

    CallStatus getAllAnimations(boolean fetchFromCloud, AnimationsDownloadListener listener);

    CreatorProject getCurrentlyPlayingAnimation();

    DeviceId getDeviceId();

    DeviceStatus getDeviceStatus();

    DeviceMode getMode();

    boolean setMode(DeviceMode mode);

    boolean isConnected();

    boolean isInBootloader();

    CallStatus openDevice(OpenDeviceListener listener);

    CallStatus setPowerModeOff(ActionListener listener);

    CallStatus startAnimation(String animationId, ActionListener listener);

    CallStatus stopAnimation(ActionListener listener);

    /**
     * fetchFromCloud chooses whether the animations come from the cloud; upload progress,
     * completion or a DataUploadError reach the listener.
     */
    CallStatus updateAnimations(boolean fetchFromCloud, DataUploadListener listener);

    /**
     * Sends the given projects to the device, reporting to the same DataUploadListener as
     * updateAnimations.
     */
    CallStatus uploadAnimations(List<CreatorProject> animationLibraries, DataUploadListener listener);
}
