/*
 * Carries out the FSM's context actions by calling back into the owning FirmwareUpdate and the
 * devices manager. It decides whether a bootloader update is needed, starts and interrupts the
 * DataUpdate for the current transfer type, forwards link and message events, and adjusts the BLE
 * transmission rate. startFirmwareTransfer also keeps FirmwareUpdate's step counters aligned with
 * the chain of transfers.
 */
package com.telberia.device.features.process.dataupload;

import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.devicemanagement.BLEDevicesManager;
import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.DeviceMessage;

class FirmwareUpdateContext extends FirmwareUpdateStateMachine.FsmContext {

    final FirmwareUpdate firmwareUpdate;
    final BLEDevicesManager bleDevicesManager;
    final BLEDevice bleDevice;
    final int programPageSize;
    final int stepTimeout;

    FirmwareUpdateContext(
        FirmwareUpdate firmwareUpdate,
        BLEDevicesManager bleDevicesManager,
        BLEDevice bleDevice,
        int programPageSize,
        int stepTimeout
    ) {
        this.firmwareUpdate = firmwareUpdate;
        this.bleDevicesManager = bleDevicesManager;
        this.bleDevice = bleDevice;
        this.programPageSize = programPageSize;
        this.stepTimeout = stepTimeout;
    }


    @Override
    boolean bootloaderUpdateRequired() {
        // Asks the firmware manager for this device id, passing the checksums the device reported.
        return bleDevicesManager.getFirmwareManager(bleDevice.getDeviceId())
            .requiresBootloaderUpdate(
                bleDevice.getDeviceId(),
                bleDevice.getBleDeviceFirmwareChecksums()
            );
    }

    @Override
    void killFirmwareTransfer() {
        // Does nothing when no transfer has started or the last one has finished; otherwise it
        // interrupts the running transfer.
        if (firmwareUpdate.currentDataUpdate != null &&
                firmwareUpdate.currentDataUpdate.isAlive()) {

            firmwareUpdate.currentDataUpdate.interrupt();
        }
    }

    @Override
    void linkBackUp() {
        firmwareUpdate.linkBackUp();
    }

    @Override
    void linkBroken() {
        firmwareUpdate.linkBroken();
    }

    @Override
    void putMessage(DeviceMessage message) {
        firmwareUpdate.putMessage(message);
    }

    @Override
    void requestBleTransmissionRateOverclock() {
        bleDevicesManager.requestBleTransmissionRateOverclock();
    }

    @Override
    void requestBleTransmissionRateReinstatement() {
        bleDevicesManager.requestBleTransmissionRateReinstatement();
    }

    @Override
    void startFirmwareTransfer() {
        byte[] data;

        switch (firmwareUpdate.transferType) {
            case FIRMWARE:
                data = firmwareUpdate.bleDeviceFirmwareBundle.firmware;
                // The first transfer of an update fixes totalNumberOfSteps, which is kept
                // afterwards, and currentStep is placed relative to it. Starting with
                // BOOTLOADER_UPDATER gives step 1 of 3, then BOOTLOADER is step 2 and FIRMWARE
                // step 3. Starting with BOOTLOADER gives step 1 of 2, then FIRMWARE is step 2.
                // FIRMWARE alone is step 1 of 1.
                firmwareUpdate.totalNumberOfSteps = firmwareUpdate.totalNumberOfSteps
                        != 0 ? firmwareUpdate.totalNumberOfSteps : 1;
                firmwareUpdate.currentStep = firmwareUpdate.totalNumberOfSteps;
                break;
            case BOOTLOADER:
                data = firmwareUpdate.bleDeviceFirmwareBundle.bootloader;
                firmwareUpdate.totalNumberOfSteps = firmwareUpdate.totalNumberOfSteps
                        != 0 ? firmwareUpdate.totalNumberOfSteps : 2;
                firmwareUpdate.currentStep = firmwareUpdate.totalNumberOfSteps - 1;
                break;
            case BOOTLOADER_UPDATER:
                data = firmwareUpdate.bleDeviceFirmwareBundle.bootloaderUpdater;
                firmwareUpdate.totalNumberOfSteps = firmwareUpdate.totalNumberOfSteps
                        != 0 ? firmwareUpdate.totalNumberOfSteps : 3;
                firmwareUpdate.currentStep = 1;
                break;
            default:
                throw new IllegalStateException("dis should not happen");
        }

        // Reports through FirmwareUpdate's dataUpdateProcessListener, so results return as queued
        // FSM events and progress reports.
        firmwareUpdate.currentDataUpdate = new DataUpdate(
            MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_DOWNLOAD_DATA,
            MessageInfo.DEVICE_TO_SMARTPHONE_PROGRAM_DOWNLOAD_ACK,
            MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_DOWNLOAD_STATUS,
            data,
            programPageSize,
            firmwareUpdate.dataUpdateProcessListener,
            stepTimeout
        );

        // Replaces the reference to any earlier transfer, so killFirmwareTransfer acts only on
        // this one.
        firmwareUpdate.currentDataUpdate.start();
    }
}
