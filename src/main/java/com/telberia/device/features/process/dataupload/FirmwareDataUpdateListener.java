/*
 * Supplies the firmware-specific parts of a data upload and relays its outcome to the owning
 * FirmwareUpdate. The start packet uses the image and flash address for the transfer type that
 * FirmwareUpdate last recorded. Error and success callbacks become FSM events queued on
 * FirmwareUpdate, and progress is passed on as a progress report.
 */
package com.telberia.device.features.process.dataupload;

import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;

import java.util.zip.CRC32;

class FirmwareDataUpdateListener extends DataUpdateProcessListener {

    final FirmwareUpdate firmwareUpdate;
    /**
     * Comes from the same FirmwareUpdate constructor argument as the page size
     * FirmwareUpdateContext gives DataUpdate, so the announced page size matches the pages
     * actually sent.
     */
    final int programPageSize;

    FirmwareDataUpdateListener(FirmwareUpdate firmwareUpdate, int programPageSize) {
        this.firmwareUpdate = firmwareUpdate;
        this.programPageSize = programPageSize;
    }

    /**
     * Returns the message start packet
     *
     * @return a byte array containing the data of program download start
     */
    @Override
    public byte[] buildStartPacket() {
        byte[] data;
        int flashAdr;

        // Reads the transfer type FirmwareUpdate stored when the device sent its download request.
        switch (firmwareUpdate.transferType) {
            case FIRMWARE:
                data = firmwareUpdate.bleDeviceFirmwareBundle.firmware;
                flashAdr = firmwareUpdate.bleDeviceFirmwareBundle.firmwareAddress;
                break;
            case BOOTLOADER:
                data = firmwareUpdate.bleDeviceFirmwareBundle.bootloader;
                flashAdr = firmwareUpdate.bleDeviceFirmwareBundle.bootloaderAddress;
                break;
            case BOOTLOADER_UPDATER:
                data = firmwareUpdate.bleDeviceFirmwareBundle.bootloaderUpdater;
                flashAdr = firmwareUpdate.bleDeviceFirmwareBundle.bootloaderUpdaterAddress;
                break;
            default:
                throw new IllegalStateException("this should not happen");
        }

        int size = data.length;
        CRC32 crc32 = new CRC32();
        crc32.update(data, 0, size);
        // getValue returns the unsigned 32-bit checksum in a long, and the cast keeps its low 32
        // bits. For example, 0xFFFFFFFF becomes -1 with the same bit pattern, which is what gets
        // written.
        int crc = (int) crc32.getValue();
        MessageInfo downloadStart = MessageInfo.SMARTPHONE_TO_DEVICE_PROGRAM_DOWNLOAD_START;

        // Fields are written in this order: message id, image length, page size, CRC and flash
        // start address, each with its width taken from Properties.
        return new ByteUtils.ByteBuilder(downloadStart.getTotalSize())
                .putInt(downloadStart.getMessageId(), Properties.MESSAGE_ID_LENGTH)
                .putInt(size, Properties.DATA_UPDATE_PROGRAM_START_PROGRAM_LENGTH)
                .putInt(programPageSize, Properties.DATA_UPDATE_START_PAGE_SIZE_LENGTH)
                .putInt(crc, Properties.DATA_UPDATE_PROGRAM_START_CHECKSUM)
                .putInt(flashAdr, Properties.DATA_UPDATE_START_START_ADDR_LENGTH)
                .toByteArray();
    }

    /**
     * Triggered when the data update process gets terminated with an error
     */
    @Override
    public void onError() {
        // Queued rather than fired, so the FSM changes state only on the thread running
        // FirmwareUpdate.run.
        firmwareUpdate.registerEvent(FirmwareUpdateStateMachine.FsmEvent.TRANSFER_FAILURE);
    }

    /**
     * Triggered when the progress of the transfer changes
     *
     * @param progress the progress level
     */
    @Override
    public void onProgress(double progress) {
        firmwareUpdate.progress(progress);
    }

    /**
     * Triggered when the completion of the transfer is successful
     */
    @Override
    public void onTransferComplete() {
        // Also queued, so success is handled in order with the other pending events.
        firmwareUpdate.registerEvent(FirmwareUpdateStateMachine.FsmEvent.TRANSFER_SUCCESS);
    }

    @Override
    public void putMessage(DeviceMessage deviceMessage) {
        firmwareUpdate.putMessage(deviceMessage);
    }

    @Override
    public void onCompleted() {}

}
