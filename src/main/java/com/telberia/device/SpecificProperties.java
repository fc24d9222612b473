/*
 * Device constants: preference keys for three heat levels, a 10 s data-update step timeout, old
 * and current program page sizes, and byte offsets within a scan record.
 */
package com.telberia.device;

import androidx.annotation.Keep;

@Keep
public class SpecificProperties {

    public static final String PREF_LOW_HEAT_LEVEL = "low_heat_level";
    public static final String PREF_MEDIUM_HEAT_LEVEL = "medium_heat_level";
    public static final String PREF_HIGH_HEAT_LEVEL = "high_heat_level";

    public static final int DATA_UPDATE_STEP_TIMEOUT = 10000; // 10 seconds
    public static final int DATA_UPDATE_PROGRAM_PAGE_SIZE_OLD = 1024; // 1KB
    public static final int DATA_UPDATE_PROGRAM_PAGE_SIZE = 256; // 256 bytes
    public static final int SCAN_RECORD_SERIAL_NUMBER_POSITION = 11;
    public static final int SCAN_RECORD_SERIAL_NUMBER_SIZE = 8;
    /**
     * Follows the serial number: 11 + 8 gives index 19, so the two additional bytes sit at indices
     * 19 and 20.
     */
    public static final int SCAN_RECORD_ADDITIONAL_INFORMATION_POSITION = SCAN_RECORD_SERIAL_NUMBER_POSITION + SCAN_RECORD_SERIAL_NUMBER_SIZE;
    public static final int SCAN_RECORD_ADDITIONAL_INFORMATION_SIZE = 2;
}
