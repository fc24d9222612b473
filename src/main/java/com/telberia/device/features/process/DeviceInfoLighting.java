/*
 * Parses a lighting device's status payload into a trigger, a mode and a CRC.
 */
package com.telberia.device.features.process;

import com.telberia.device.messages.MessageInfo;
import com.telberia.device.utils.communication.ByteUtils;

import java.util.Arrays;

public class DeviceInfoLighting extends DeviceInfo {


        // 1 byte: trigger
        private int trigger;
        // 1 byte: mode
        private int mode;
        // 4 bytes: crc
        private int crc;

        public DeviceInfoLighting(byte[] bytes) {

            // Any length other than the DEVICE_TO_SMARTPHONE_SEND_STATUS payload size is rejected
            // before reading.
            if (bytes.length != MessageInfo.DEVICE_TO_SMARTPHONE_SEND_STATUS.getPayloadSize()) {
                throw new IllegalArgumentException("bad length in input of DeviceInfo, should be: " + MessageInfo.DEVICE_TO_SMARTPHONE_SEND_STATUS.getPayloadSize() + ", found: " + bytes.length);
            }

            // Bytes widen with sign, so a trigger byte of 0xFF reads as -1.
            this.trigger = bytes[0];
            this.mode = bytes[1];
            // The end index of copyOfRange is exclusive, so this passes the four bytes at indices
            // 2 to 5 to bytesToInt.
            this.crc = ByteUtils.bytesToInt(Arrays.copyOfRange(bytes, 2, 6));

        }

        @Override
        public String toString() {
            return "DeviceInfoLighting{" +
                    "trigger=" + trigger +
                    ", mode=" + mode +
                    ", crc=" + crc +
                    '}';
        }

        public int getCrc() {
            return crc;
        }

        public int getMode() {
            return mode;
        }

        public int getTrigger() {
            return trigger;
        }

}
