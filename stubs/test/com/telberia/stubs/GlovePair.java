/*
 * A stand-in for a pair of heated gloves, for running the app here under Robolectric: it sets up
 * the Bluetooth shadows the app needs (adapter on, BLE feature, permissions, ANDROID_ID) and
 * creates a left and a right Glove, paired with this phone, whose hardware id picks the firmware
 * kind (1: single image, packages.json; 2: dual program, firmwares.json).
 */
package com.telberia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.zip.CRC32;

public class GlovePair {
    private static final byte[] LEFT_SERIAL = {0x47, 0x4C, 0x06, 0x00, 0x00, 0x00, 0x10, 0x01};
    private static final byte[] RIGHT_SERIAL = {0x47, 0x4C, 0x06, 0x00, 0x00, 0x00, 0x10, 0x02};

    private final Glove left;
    private final Glove right;

    private GlovePair(Glove left, Glove right) {
        this.left = left;
        this.right = right;
    }

    public static GlovePair install(Application application) {
        return install(application, 1);
    }

    /** The pair installed last: a new install switches it off, so only one pair is about. */
    private static GlovePair installed;

    public static synchronized GlovePair install(Application application, int hardwareVersion) {
        if (installed != null) {
            installed.left.switchOff();
            installed.right.switchOff();
        }
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        String androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "5a1e0c0ffee0b0a7";
            Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        }
        // The pairing id of the phone the gloves were paired with: low 16 bits of the CRC32 of its ANDROID_ID.
        CRC32 crc = new CRC32();
        crc.update(androidId.getBytes());
        byte[] pairingId = {(byte) (crc.getValue() >> 8), (byte) crc.getValue()};

        installed = new GlovePair(
                new Glove(application, adapter, "C0:FF:EE:06:00:01", LEFT_SERIAL, hardwareVersion, Glove.LEFT, pairingId, RIGHT_SERIAL),
                new Glove(application, adapter, "C0:FF:EE:06:00:02", RIGHT_SERIAL, hardwareVersion, Glove.RIGHT, pairingId, LEFT_SERIAL));
        return installed;
    }

    public Glove left() {
        return left;
    }

    public Glove right() {
        return right;
    }
}
