/*
 * Collects the library's shared settings as static fields: debug switches, timeouts and intervals,
 * BLE scan-record byte offsets, pairing and pattern ids, field lengths and status codes for the
 * data pull and update protocols, and GATT UUIDs. Only SMARTPHONE_ID is non-final, so it alone can
 * be reassigned at run time. The static final primitives and strings set from constant expressions
 * are compile-time constants that javac copies into every class that reads them, so changing one
 * means rebuilding those classes, not just this one.
 */
package com.telberia.device.properties;

import androidx.annotation.Keep;

import java.util.UUID;

public class Properties {

    // GLOBAL VARIABLE ----------------------------------------------------------------------------

    @Keep
    public static String SMARTPHONE_ID = "";

    public static final String NTP_SERVER_URL = "pool.ntp.org";
    public static final int NTP_REQUEST_TIMEOUT_MS = 5000;

    //  DEBUGGING -------------------------------------------------------
    @Keep
    public static final boolean GLOBAL_DEBUG = false;

    /**
     * These switches are constant false, so any if guarded by one is settled at compile time;
     * turning one on means rebuilding every class that reads it.
     */
    public static final boolean SMARTPHONE_DISABLE_GPS_MOCK_VERIFICATION = false;
    public static final boolean DEVICE_DISABLE_FIRMWARE_AND_BOOTLOADER_CHECK = false;

    public static final boolean DISREGARD_POWER_OFF = false;
    // pairing id
    public static final boolean DISREGARD_PAIRING_ID = false;

    public static final boolean GLOBAL_DEBUG_LOCKING = false;

    public static final boolean STICKY_SERVICE_NOTIFICATION = false;

    public static final boolean FORCE_REQUIRES_FIRMWARE_UPDATE = false;

    public static final boolean FORCE_REQUIRES_BOOTLOADER_UPDATE_AS_WELL = false;

    // DEVICE CONNECTION RELATED -------------------------------------------------------------------

    public static final byte MEMORY_FULL_PERCENTAGE_HEX = 0x64;
    // Tolerance to consider two Record blocks as written in sequence
    public static final int RECORD_BLOCK_TIME_GAP_TOLERANCE = 2;
    // Scan TIME
    public static final int DISCOVERY_TIME = 30_000;
    // END CONNECTION TIMEOUT
    public static final int SCAN_END_CONNECTION_TIMEOUT = 300;
    // ARBITRARY SERVICE TIME
    public static final int CONNECTION_ARBITRARY_SERVICE_DISCOVERY_DELAY = 600;
    // HARD RESET AFTER CONNECTION ATTEMPTS FAILED --> WAITING TIME
    public static final int CONNECTION_HARD_RESET_ARBITRARY_CLOSE_DELAY = 300;
    // HARD RESET AFTER CONNECTION ATTEMPTS FAILED --> WAITING TIME
    public static final int CONNECTION_HARD_RESET_ARBITRARY_CONNECTION_DELAY = 300;

    public static final int AFTER_UPDATE_DELAY = 1_000;

    /**
     * 2_000_000_000 milliseconds is about 23 days.
     */
    public static final long FPS_MAX_DELAY_MS = 2_000_000_000L;

    // MAX FEATURES COMPUTE RETRIES
    public static final int FEATURE_MAX_RETRIES = 7;

    /**
     * The registered variant, 20_000, is 5_000 above the default of 15_000.
     */
    public static final int DEVICE_REGISTRATION_HANGING_DURATION_DEFAULT = 15_000;
    public static final int DEVICE_REGISTRATION_HANGING_DURATION_REGISTERED = 20_000;

    public static final int SCAN_RECORD_SERIAL_NUMBER_POSITION = 33;
    /**
     * DeviceId.getProductId copies this many leading pattern-id bytes.
     */
    public static final int SCAN_RECORD_PRODUCT_ID_SIZE = 2;

    // PATTERN ID
    @Deprecated
    public static final int SCAN_RECORD_PATTERN_ID_POSITION = 5;
    /**
     * A size of 3 matches the pattern-id length that the DeviceId array constructors require.
     */
    @Deprecated
    public static final int SCAN_RECORD_PATTERN_ID_SIZE = 3;

    /**
     * Derived from the product id size, 2 + 6 = 8, so resizing the product id moves this offset
     * too.
     */
    public static final int SCAN_RECORD_COM_ID_POSITION = SCAN_RECORD_PRODUCT_ID_SIZE + 6;
    public static final int SCAN_RECORD_COM_ID_SIZE = 1;

    /**
     * 2 + 7 = 9, so with size 2 the pairing id spans bytes 9 and 10; 9 is also the first entry of
     * SCAN_RECORD_PAIRING_ID_POSITION_ARRAY.
     */
    public static final int SCAN_RECORD_PAIRING_ID_POSITION = SCAN_RECORD_PRODUCT_ID_SIZE + 7;
    public static final int SCAN_RECORD_PAIRING_ID_SIZE = 2;

    /**
     * With the product id size of 2, DeviceId.getHardwareVersion reads pattern byte 1 + 2 - 1 = 2.
     */
    public static final int SCAN_RECORD_HARDWARE_ID_SIZE = 1;
    /**
     * Offset 11 plus size 22 ends at byte 32, just before the serial number at offset 33.
     */
    public static final int SCAN_RECORD_ADDITIONAL_INFORMATION_POSITION = 11;
    public static final int SCAN_RECORD_ADDITIONAL_INFORMATION_SIZE = 22;

    // Photon constants
    public static final int PHOTON_SCAN_RECORD_BOARD_ID_POSITION = 11;
    public static final int PHOTON_SCAN_RECORD_BOARD_ID_SIZE = 16;

    /**
     * Each pairing id is two bytes, matching SCAN_RECORD_PAIRING_ID_SIZE.
     */
    public static final byte[] DEFAULT_PAIRING_ID = new byte[]{(byte) 0x00, (byte) 0x01};
    public static final byte[] OPEN_PAIRING_ID = new byte[]{(byte) 0x00, (byte) 0x00};
    public static final byte[] LOCKED_PAIRING_ID = new byte[]{(byte) 0xFF, (byte) 0xFF};
    public static final byte[] PAIRING_ID_TMP_1 = new byte[]{(byte) 0x30, (byte) 0x0D};
    public static final byte[] PAIRING_ID_TMP_2 = new byte[]{(byte) 0x2D, (byte) 0x68};

    // Generic Pattern ID
    public static final byte[] SHOES_PATTERN_ID = new byte[]{(byte) 0x00, (byte) 0x31};
    /**
     * Like SHOES_PATTERN_ID above, each pattern id here is two bytes, the length set by
     * SCAN_RECORD_PRODUCT_ID_SIZE and the length of what DeviceId.getProductId returns.
     */
    public static final byte[] TRACKER_PATTERN_ID = new byte[]{(byte) 0x00, (byte) 0x30};

    public static final byte[] BAG_PATTERN_ID = new byte[]{(byte) 0x00, (byte) 0x34};
    public static final byte[] GLOVE_PATTERN_ID = new byte[]{(byte) 0x00, (byte) 0x35};
    public static final byte[] HEATING_GLOVE_PATTERN_ID = new byte[]{(byte) 0x00, (byte) 0x36};
    public static final byte[] STUDIO_BOARD_PATTERN_ID = new byte[]{(byte) 0x00, (byte) 0x37};
    public static final byte[] HEATING_BELT_PATTERN_ID = new byte[]{(byte) 0x00, (byte) 0x38};
    public static final byte[] KEEP_ALL_PATTERN_ID = new byte[]{(byte) 0x00, (byte) 0x50};
    public static final byte[] COMPANY_PATTERN_ID = new byte[]{(byte) 0x07, (byte) 0xE1};

    /**
     * Five arrays of four offsets each. The first entries repeat the single-value offsets above
     * (hardware 7, product 5, pairing 9, serial 33, additional 11), while the other entries move
     * the serial to 11 or 13 and the additional data to 19 or 21.
     */
    public static final int[] SCAN_RECORD_HARDWARE_ID_POSITION = new int[]{7, 7, 7, 7};
    public static final int[] SCAN_RECORD_PRODUCT_ID_POSITION = new int[]{5, 5, 9, 9};
    public static final int[] SCAN_RECORD_PAIRING_ID_POSITION_ARRAY = new int[]{9, 9, 11, 11};
    public static final int[] SCAN_RECORD_SERIAL_NUMBER_POSITION_ARRAY = new int[]{33, 11, 13, 13};
    public static final int[] SCAN_RECORD_ADDITIONAL_DATA_POSITION = new int[]{11, 19, 21, 21};

    public static final int SCAN_RECORD_ANCS_BYTE_POSITION = 3;

    // MAX PRODUCERS ALLOWED
    public static final int MAX_PRODUCERS = 100; // MAX BLE PRODUCERS
    // ROOT MILDLY OVER CLOCKED
    public static final int OVERCLOCKED_CONSUMING_RATE_MS = Math.max(10, Properties.CONSUMING_RATE_MS);
    // ROOT MILDLY UNDER CLOCKED
    public static final int CONSUMING_RATE_SLOW = Math.min(2 * Properties.CONSUMING_RATE_MS, 100);
    public static final int ZERO_STREAK_THRESHOLD = 20;
    public static final int CONSUMER_THREAD_INACTIVITY_STREAK_THRESHOLD = 2;

    public static final double USAIN_BOLT_MAX_SPEED = 12.5;

    public static final double CALIBRATION_SAMPLING = 10;

    public static final int MIN_CALIBRATION_RECORDS = 120;
    // MAX TIME IN MS WAITING FOR AN UNLOCK SIGNAL
    public static final int WAIT_FOR_UNLOCK_TIMEOUT = 100;

    public static final long GPS_LOCATION_MIN_ACCURACY = 10;

    @Keep
    public static final int FRIENDLY_NAME_MAX_LENGTH = 11;
    /**
     * OVERCLOCKED_CONSUMING_RATE_MS and CONSUMING_RATE_SLOW read this before its declaration. As a
     * compile-time constant it yields 20 there, not 0, giving max(10, 20) = 20 and min(40, 100) =
     * 40; setting it to 60 would give 60 and 100.
     */
    @Keep
    public static final int CONSUMING_RATE_MS = 20;

    /**
     * Four bytes, the same width as VOID_EPOCH_TIME and as the epoch slot that
     * DeviceMessage.getProcessedData fills.
     */
    public static final int SYNC_TIME_LENGTH = 4;
    public static final byte[] BLANK_PAGE_ID = {0x00, 0x00};
    public static final byte[] VOID_EPOCH_TIME = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    /**
     * As signed Java bytes, 0xFF is -1 and 0x80 is -128, so comparing these with an int value
     * needs (b & 0xFF) on the byte side or a byte cast on the int side.
     */
    public static final byte NO_ID = (byte) (0xFF);

    public static final byte NEXT_ID_START = (byte) (0x80);

    public static final byte TRIGGERED_BY_BUTTON = (byte) (0xFE);
    public static final byte TRIGGERED_BY_DEVICE = (byte) (0xFD);

    /**
     * The same byte as NO_ID and RECOVERY_PATTERN_HEADER, so only the context tells which meaning
     * applies.
     */
    public static final byte NO_ACTION = (byte) (0xFF);

    /**
     * A message id takes byte 0; MESSAGE_LENGTH 19 equals PACKET_HEADER_LENGTH 1 plus
     * MAX_PAYLOAD_LENGTH 18.
     */
    public static final int MESSAGE_ID_POSITION = 0;
    public static final int MESSAGE_ID_LENGTH = 1;
    public static final int MESSAGE_LENGTH = 19;
    public static final int NUMBER_OF_MESSAGES = 1_000;

    public static final int PAGINATED_MESSAGE_PAGE_ID_POSITION = 0;
    public static final int PAGINATED_MESSAGE_PAGE_ID_LENGTH = 2;

    /**
     * Status codes are KO 1, DONE 2 and VALIDATING 3; the ACK codes below reuse them and add ACK
     * 0, and the DATA_UPDATE codes repeat the same values.
     */
    public static final byte DATA_PULL_STATUS_KO = (byte) (0x01);
    public static final byte DATA_PULL_STATUS_VALIDATING = (byte) (0x03);
    public static final byte DATA_PULL_STATUS_DONE = (byte) (0x02);

    // DATA PULL ---------------------------------------------------------------------
    public static final int DATA_PULL_DOWNLOAD_PAGE_ID_POSITION = 0;
    public static final int DATA_PULL_DOWNLOAD_PAGE_ID_LENGTH = 2;

    /**
     * The step timeout of 1_600 is five times the 320 repeat timeout, the same ratio the start
     * timeout of 25_000 has to its 5_000 repeat.
     */
    public static final int DATA_PULL_STEP_PROCESS_TIMEOUT = 1_600;
    public static final int DATA_PULL_VALIDATION_PROCESS_TIMEOUT = 120_000;
    public static final int DATA_PULL_STEP_REPEAT_TIMEOUT = 320;

    public static final int DATA_PULL_START_PROCESS_TIMEOUT = 25_000;
    public static final int DATA_PULL_START_REPEAT_TIMEOUT = 5_000;
    public static final int DATA_PULL_START_DATA_VERSION_LENGTH = 2;

    public static final byte DATA_PULL_ACK_ACK = (byte) (0x00);
    public static final byte DATA_PULL_ACK_KO = (byte) (0x01);
    public static final byte DATA_PULL_ACK_VALIDATING = (byte) (0x03);
    public static final byte DATA_PULL_ACK_DONE = (byte) (0x02);

    /**
     * Data pull start fields: data length is 4 bytes at offset 0, the checksum 4, the page size 2
     * and the data version 2.
     */
    public static final int DATA_PULL_START_DATA_LENGTH_POSITION = 0;
    public static final int DATA_PULL_START_DATA_LENGTH_LENGTH = 4;

    public static final int DATA_PULL_START_CHECKSUM_LENGTH = 4;

    public static final int DATA_PULL_START_PAGE_SIZE_LENGTH = 2;


    /**
     * 10 seconds, twice NTP_REQUEST_TIMEOUT_MS.
     */
    public static final int NTP_REQUEST_INTERVAL_MS = 10_000;

    /**
     * The service, write and read UUIDs differ only in the last hex digit of their first group.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("D973F2E0-B19E-11E2-9E96-0800200C9A66");
    public static final UUID WRITE_UUID = UUID.fromString("D973F2E1-B19E-11E2-9E96-0800200C9A66");
    public static final UUID READ_UUID = UUID.fromString("D973F2E2-B19E-11E2-9E96-0800200C9A66");
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor 0x2902, written to
     * switch notifications or indications on for a characteristic.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte[] DATA_UPDATE_PROGRAM_GO_TO_BOOTLOADER_PASSPHRASE = new byte[]{(byte) 0xDE, (byte) 0xAD, (byte) 0xCA, (byte) 0xFE};

    public static final UUID CLEARED_PLAYER_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * The first two set the high bit 0x80 on the leading byte of HEATING_GLOVE_PATTERN_ID and
     * KEEP_ALL_PATTERN_ID; the shoes value shares neither byte with SHOES_PATTERN_ID.
     */
    public static final byte[] HEATING_GLOVE_PATTERN_ID_TEST_PROD = {(byte) 0x80, (byte) 0x36};
    public static final byte[] KEEP_ALL_PATTERN_ID_TEST_PROD = {(byte) 0x80, (byte) 0x50};
    public static final byte[] SHOES_PATTERN_ID_TEST_PROD = {(byte) 0x84, (byte) 0x08};

    /**
     * WRITING
     */
    public static final int DATA_UPDATE_PROGRAM_TIMEOUT = 30_000;
    public static final int DATA_UPDATE_PROGRAM_GO_TO_BOOTLOADER_TIMEOUT = 5_000;
    public static final int DATA_UPDATE_PROGRAM_GO_TO_BOOTLOADER_MAX_RETRIES = 8;
    public static final byte DATA_UPDATE_PROGRAM_GO_TO_BOOTLOADER_FIRMWARE_UPDATE = (byte) 0x01;
    public static final byte DATA_UPDATE_PROGRAM_GO_TO_BOOTLOADER_BOOTLOADER_UPDATE = (byte) 0x02;
    public static final byte DATA_UPDATE_STATUS_KO = (byte) (0x01);
    public static final byte DATA_UPDATE_STATUS_VALIDATING = (byte) (0x03);
    public static final byte DATA_UPDATE_STATUS_DONE = (byte) (0x02);
    public static final int DATA_UPDATE_VALIDATION_TIMEOUT = 120_000;

    /**
     * Pages of 64 bytes here, against 256 for DATA_UPLOAD_PROGRAM_PAGE_SIZE.
     */
    public static final int DATA_UPDATE_PROGRAM_PAGE_SIZE = 64;
    public static final int DATA_UPDATE_START_PAGE_SIZE_LENGTH = 2;
    public static final int DATA_UPDATE_TRANSFER_PAGE_ID_LENGTH = 2;
    public static final int DATA_UPDATE_START_START_ADDR_LENGTH = 4;
    public static final int DATA_UPDATE_START_STOP_ADDR_LENGTH = 4;
    public static final int DATA_UPDATE_PROGRAM_START_PROGRAM_LENGTH = 4;
    public static final int DATA_UPDATE_PROGRAM_START_CHECKSUM = 4;
    public static final byte DATA_UPDATE_ACK_ACK = (byte) (0x00);
    public static final byte DATA_UPDATE_ACK_KO = (byte) (0x01);
    public static final byte DATA_UPDATE_ACK_VALIDATING = (byte) (0x03);
    public static final byte DATA_UPDATE_ACK_DONE = (byte) (0x02);
    public static final int DATA_UPDATE_STEP_TIMEOUT = 1_600;
    // DATA PUSH --------------------------------------------------------------------
    public static final int DATA_UPLOAD_ADDRESS = 0x89000;
    public static final byte DOWNLOAD_REQUEST_FIRMWARE = (byte) 0x00;
    public static final byte DOWNLOAD_REQUEST_BOOTLOADER_UPDATER = (byte) 0x01;
    public static final byte DOWNLOAD_REQUEST_BOOTLOADER = (byte) 0x02;
    public static final int DEVICE_UNLOCK_RETRY_INTERVAL_MS = 1_500;
    public static final int DATA_UPDATE_PROGRAM_FIRMWARE_UPDATE_MAX_RETRIES = 15;
    public static final int DATA_UPLOAD_PROGRAM_PAGE_SIZE = 256;
    public static final int NUMBER_OF_PACKETS = 1_000;
    /**
     * A 20-byte packet leaves 19 bytes after its 1-byte header, one more than MAX_PAYLOAD_LENGTH
     * of 18.
     */
    public static final int PACKET_LENGTH = 20;
    public static final byte PACKET_ID_START = 0x00;
    public static final int PACKET_HEADER_LENGTH = 1;
    public static final int PACKET_ID_POSITION = 0;
    /**
     * Tied to PAGINATED_MESSAGE_PAGE_ID_LENGTH, so the smallest payload is 2 bytes, room for
     * exactly one page id, and it changes whenever that length does.
     */
    public static final int MIN_PAYLOAD_LENGTH = PAGINATED_MESSAGE_PAGE_ID_LENGTH;
    public static final int MAX_PAYLOAD_LENGTH = 18;
    public static final int PACKET_ID_LENGTH = 1;
    // DATA PUSH --------------------------------------------------------------------
    public static final int CHECKSUM_LENGTH = 4;
    public static final String PACKAGES_FILENAME = "packages.json";
    public static final String BUGSNAG_API_KEY = "YOUR_BUGSNAG_API_KEY";
    /**
     * TIME-RELATED
     */
    public static final int DEFAULT_INTERVAL = 1_000;
    /**
     * 60 * 60 * 1_000 = 3_600_000, one hour in milliseconds and 3_600 times DEFAULT_INTERVAL.
     */
    public static final int DEFAULT_INTERVAL_REFRESH_FROM_CLOUD = 60 * 60 * 1_000;
    public static final int DEVICE_NETWORK_LOCK_VERIFICATION_INTERVAL_MS = 120_000;

    /**
     * Compression patterns start with 0xFE and take 5 bytes, while recovery patterns start with
     * 0xFF and take 23.
     */
    public static final int COMPRESSION_PATTERN_LENGTH = 5;
    public static final byte RECOVERY_PATTERN_HEADER = (byte) 0xFF;
    public static final byte COMPRESSION_PATTERN_HEADER = (byte) 0xFE;
    public static final int RECOVERY_PATTERN_LENGTH = 23;
    public static final int MIN_GPS_SAMPLING = 3;
    public static final int RETRIEVING_RETRY_TIMEOUT = 2_000;
    /**
     * Declared as a byte, so it can hold at most 127.
     */
    public static final byte RETRIEVING_SAMPLING_FREQUENCY = 10;

    /**
     * These checksums are 4 bytes, as are CHECKSUM_LENGTH and DATA_PULL_START_CHECKSUM_LENGTH; the
     * hardware version takes 2.
     */
    public static final int REGISTER_FIRMWARE_CHECKSUM_LENGTH = 4;
    public static final int REGISTER_BOOTLOADER_CHECKSUM_LENGTH = 4;
    public static final int REGISTER_HARDWARE_VERSION_LENGTH = 2;

    public static final int ACTIVITY_MIN_SAMPLE_COUNT = 10;
}
