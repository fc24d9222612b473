package com.telberia.device.devicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telberia.device.GlovePairTest;
import com.telberia.device.ble.permissions.PermissionsManager;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.model.listeners.DeviceScanProcessListener;
import com.telberia.device.utils.networktime.InternetTimeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** How the glove manager reads an advertisement: the 62-byte record's layouts and the checks that keep a glove out. */
public class ScanRecordTest extends GlovePairTest {
    private static final byte[] SERIAL = {0x47, 0x4C, 0x06, 0x00, 0x00, 0x00, 0x20, 0x01};
    // Offsets of each layout (the record's byte 8 minus one); the hardware id is at 7 in all.
    private static final int[] PRODUCT = {5, 5, 9, 9};
    private static final int[] PAIRING = {9, 9, 11, 11};
    private static final int[] SERIAL_AT = {33, 11, 13, 13};
    private static final int[] SIDE = {11, 19, 21, 21};

    private final Map<String, BLEHeatingGlove> discovered = new HashMap<>();
    private BLEHeatingGlovesManager manager;

    @Test
    public void layoutsAndChecks() throws Exception {
        install(1);
        Application app = RuntimeEnvironment.getApplication();
        manager = new BLEHeatingGlovesManager(app, new PermissionsManager(app, quiet), new InternetTimeReader());
        manager.startDeviceScanProcess(new DeviceScanProcessListener<BLEHeatingGlove>() {
            @Override public void onDeviceFound(BLEHeatingGlove device) { discovered.put(device.getMac(), device); }
            @Override public void onScanEnd(boolean manual) {}
        });
        byte[] phone = manager.getPairingId();

        // Layout 0: serial in the scan response at 33; this phone's pairing id.
        assertTrue(discover("AA:00:00:00:00:01", record(0, 0x36, 1, phone, PairOrientation.LEFT)));
        BLEHeatingGlove glove = discovered.get("AA:00:00:00:00:01");
        assertEquals("474c060000002001", glove.getDeviceId().getSerialNumber());
        assertEquals(1, glove.getDeviceId().getHardwareVersion());
        assertEquals(PairOrientation.LEFT, glove.getOrientation());

        // Layout 2 moves product, pairing, serial and side; the open pairing id is taken too.
        assertTrue(discover("AA:00:00:00:00:02", record(2, 0x36, 1, new byte[2], PairOrientation.RIGHT)));
        assertEquals(PairOrientation.RIGHT, discovered.get("AA:00:00:00:00:02").getOrientation());
        assertEquals("474c060000002001", discovered.get("AA:00:00:00:00:02").getDeviceId().getSerialNumber());

        // Paired with another phone: the only refusal reported as false.
        assertFalse(discover("AA:00:00:00:00:03", record(0, 0x36, 1, new byte[]{0x12, 0x34}, PairOrientation.LEFT)));
        // Other product, unsupported hardware, unknown layout, wrong length.
        assertTrue(discover("AA:00:00:00:00:04", record(0, 0x35, 1, phone, PairOrientation.LEFT)));
        assertTrue(discover("AA:00:00:00:00:05", record(0, 0x36, 3, phone, PairOrientation.LEFT)));
        byte[] badLayout = record(0, 0x36, 1, phone, PairOrientation.LEFT);
        badLayout[8] = 5;
        assertTrue(discover("AA:00:00:00:00:06", badLayout));
        assertTrue(discover("AA:00:00:00:00:07", Arrays.copyOf(record(0, 0x36, 1, phone, PairOrientation.LEFT), 61)));
        // A glove without a side is new from the box: taken only in unpacking mode.
        assertTrue(discover("AA:00:00:00:00:08", record(0, 0x36, 1, phone, PairOrientation.UNKNOWN)));
        assertEquals(2, discovered.size());
        manager.enableUnpackingMode(true);
        assertTrue(discover("AA:00:00:00:00:08", record(0, 0x36, 1, phone, PairOrientation.UNKNOWN)));
        assertEquals(PairOrientation.UNKNOWN, discovered.get("AA:00:00:00:00:08").getOrientation());
    }

    @Override
    public void release() {
        if (manager != null) {
            manager.stopDeviceConnectionProcess();
            manager.destroy();
        }
    }

    private boolean discover(String mac, byte[] record) {
        return manager.onDiscoveredDevice("glove", mac, record);
    }

    /** A record of the given layout (0..3), as a glove advertises it. */
    private static byte[] record(int layout, int product, int hardware, byte[] pairing, PairOrientation side) {
        byte[] record = new byte[62];
        record[8] = (byte) (layout + 1);
        record[PRODUCT[layout] + 1] = (byte) product;
        record[7] = (byte) hardware;
        System.arraycopy(pairing, 0, record, PAIRING[layout], 2);
        System.arraycopy(SERIAL, 0, record, SERIAL_AT[layout], 8);
        record[SIDE[layout]] = (byte) side.getIdentifier();
        return record;
    }
}
