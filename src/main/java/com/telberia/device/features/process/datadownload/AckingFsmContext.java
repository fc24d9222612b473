/*
 * Builds and sends the acknowledgement messages of an OldDataPull download. Each FSM callback
 * (ack, done, KO, validating) picks one AckType, and putAck writes the message id, a status byte,
 * a two-byte page field and the validated count, then hands the bytes to the owner's listener.
 * Triggering the start packet is passed straight to the same listener. The owner's currentPageId
 * is read at send time, so an ACK always asks for the page after the last one accepted.
 */
package com.telberia.device.features.process.datadownload;

import com.telberia.device.messages.MessageInfo;
import com.telberia.device.model.device.DeviceMessage;
import com.telberia.device.properties.Properties;
import com.telberia.device.utils.communication.ByteUtils;

/**
 * A {@link DataPullStateMachine.FsmContext} that sends the acks of an {@link OldDataPull} to the device.
 * Interface declaration is done in {@link DataPullStateMachine}.
 */
class AckingFsmContext extends DataPullStateMachine.FsmContext {
    /**
     * Supplies both the current page index and the listener that carries every message this
     * context sends.
     */
    final OldDataPull owner;

    AckingFsmContext(OldDataPull owner) {
        super();
        this.owner = owner;
    }

    /**
     * Layout in order: message id byte, ack code byte, two-byte page field, then the validated
     * value from ByteUtils.intToBytes, in a buffer sized by the message's total size.
     */
    private void putAck(OldDataPull.AckType ackType, int validated) {
        MessageInfo ackMessage = MessageInfo.SMARTPHONE_TO_DEVICE_UPLOAD_PAGE_ACK;
        ByteUtils.ByteBuilder ackMessageBuilder = new ByteUtils.ByteBuilder(ackMessage.getTotalSize());
        // Base message infos
        ackMessageBuilder.putByte(ackMessage.getMessageId());
        // Ack info
        switch (ackType) {
            case ACK:
                // Next wanted page
                ackMessageBuilder.putByte(Properties.DATA_PULL_ACK_ACK);
                // Asks for the next page. Before any page has arrived, currentPageId is -1, so
                // this requests page 0; after page 4 has been accepted it requests page 5.
                ackMessageBuilder.putBytes(ByteUtils.intTo2Bytes(owner.currentPageId + 1));
                break;
            case KO:
                // Error
                ackMessageBuilder.putByte(Properties.DATA_PULL_ACK_KO);
                // No page is requested here, but the two-byte slot is still filled so the message
                // keeps the same layout.
                ackMessageBuilder.putBytes(Properties.BLANK_PAGE_ID);
                break;
            case DONE:
                // Done
                ackMessageBuilder.putByte(Properties.DATA_PULL_ACK_DONE);
                ackMessageBuilder.putBytes(Properties.BLANK_PAGE_ID);
                break;
            case VALIDATING:
                // Validating
                ackMessageBuilder.putByte(Properties.DATA_PULL_ACK_VALIDATING);
                ackMessageBuilder.putBytes(Properties.BLANK_PAGE_ID);
                break;
            default:
                throw new IllegalStateException("Dis should not happen");
        }
        ackMessageBuilder.putBytes(ByteUtils.intToBytes(validated));
        // The finished ack is queued on the listener for sending to the device.
        owner.dataPullListener.putMessage(new DeviceMessage(ackMessageBuilder.toByteArray()));
    }

    @Override
    void sendAck(int validated) {
        putAck(OldDataPull.AckType.ACK, validated);
    }

    @Override
    void sendDone(int validated) {
        putAck(OldDataPull.AckType.DONE, validated);
    }

    @Override
    void sendKo(int validated) {
        putAck(OldDataPull.AckType.KO, validated);
    }

    @Override
    void sendValidating(int validated) {
        putAck(OldDataPull.AckType.VALIDATING, validated);
    }

    @Override
    void triggerStartPacket() {
        owner.dataPullListener.triggerProcess();
    }
}
