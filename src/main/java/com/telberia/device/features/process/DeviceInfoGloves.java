/*
 * Holds one glove's status: its side, heat level, three heat settings and twin mode. The values
 * are either defaults or parsed from a raw status payload. equals compares all four fields, with
 * the settings compared element by element.
 */
package com.telberia.device.features.process;

import androidx.annotation.Keep;

import com.telberia.device.messages.MessageInfo;

import java.util.Arrays;

@Keep
public class DeviceInfoGloves extends DeviceInfo {

        private static final String TAG = DeviceInfoGloves.class.getSimpleName();

        private boolean isLeftGlove;
        private HeatLevel heatLevel;
        private int[] heatSettings;
        private boolean twinMode;

        /**
         * Defaults are left or right as given, level OFF, settings 25, 50 and 75, and twin mode
         * on.
         */
        public DeviceInfoGloves(boolean isLeftGlove) {

            this.isLeftGlove = isLeftGlove;
            this.heatLevel = HeatLevel.OFF;
            this.heatSettings = new int[] {
                    25,
                    50,
                    75
            };
            this.twinMode = true;

        }

        @Override
        public boolean equals(Object o) {
            // Arrays.equals compares contents, so two objects parsed from the same bytes are equal
            // even though their arrays differ.
            if (o instanceof DeviceInfoGloves) {
                DeviceInfoGloves info = (DeviceInfoGloves) o;
                return  isLeftGlove == info.isLeftGlove &&
                        heatLevel == info.heatLevel &&
                        Arrays.equals(this.heatSettings, info.heatSettings) &&
                        twinMode == info.twinMode;
            }
            return false;
        }

        @Override
        public String toString() {
            // Reads exactly three settings, so an array shorter than three set through
            // setHeatSettings throws here.
            return "DeviceInfo{" +
                    "kind of glove=" + (isLeftGlove ? "left" : "right") +
                    ", heatLevel=" + heatLevel +
                    ", heatSettings=" + heatSettings[0] + " " + heatSettings[1] + " " + heatSettings[2] +
                    ", isTwinModeActivated=" + twinMode +
                    '}';
        }

        public DeviceInfoGloves(byte[] rawDeviceInfo) {

            // The payload length must equal the DEVICE_TO_SMARTPHONE_STATUS payload size, or this
            // throws IllegalArgumentException before reading anything.
            if (rawDeviceInfo.length != MessageInfo.DEVICE_TO_SMARTPHONE_STATUS.getPayloadSize()) {
                throw new IllegalArgumentException("bad length in input of DeviceInfo, should be: " + MessageInfo.DEVICE_TO_SMARTPHONE_STATUS.getPayloadSize() + ", found: " + rawDeviceInfo.length);
            }

            // Only byte 0 equal to 0 means left. Any other value, such as 1 or 2, means right.
            this.isLeftGlove = rawDeviceInfo[0] == 0;
            // Byte 1 goes through HeatLevel.from, so an unknown code such as 9 becomes OFF.
            this.heatLevel = HeatLevel.from(rawDeviceInfo[1]);
            this.heatSettings = new int[3];

            for (int i = 0; i < 3; i++) {
                // Bytes 2 to 4 widen with sign, so a byte of 0xC8 is stored as -56, not 200.
                heatSettings[i] = rawDeviceInfo[i + 2];
            }

            // Twin mode is on only when byte 5 is exactly 1. A value of 2 reads as off.
            this.twinMode = rawDeviceInfo[5] == 1;

        }

        public HeatLevel getHeatLevel() {
            return heatLevel;
        }

        public int[] getHeatSettings() {
            // Returns the stored array itself, so a caller's writes change this object's state.
            return heatSettings;
        }

        public boolean getTwinMode() {
            return twinMode;
        }

        public boolean isLeftGlove() {
            return isLeftGlove;
        }

        public void setHeatLevel(HeatLevel heatLevel) {
            this.heatLevel = heatLevel;
        }

        public void setHeatSettings(int[] heatSettings) {
            this.heatSettings = heatSettings;
        }

        public void setIsLeftGlove(boolean leftGlove) {
            isLeftGlove = leftGlove;
        }

        public void setTwinMode(boolean twinMode) {
            this.twinMode = twinMode;
        }
    }
