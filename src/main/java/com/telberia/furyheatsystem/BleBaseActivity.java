/*
 * Base activity that walks the user through the prerequisites for Bluetooth Low Energy before the
 * glove manager's helpers are initialised: runtime permissions, an enabled Bluetooth adapter and
 * enabled location. Before Android 12 the permission is fine location; from Android 12 on it is
 * scan and connect. initHelper is the hub: it asks for missing permissions or calls
 * HeatingGlovesManager.initHelpers, and maps each exception from that call to a recovery step that
 * mostly leads back into initHelper. Permission callbacks, activity results and BLE availability
 * events all feed back into that same cycle. On creation it also caps the system font scale.
 */
package com.telberia.furyheatsystem;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.ble.availability.BLEAvailabilityListener;
import com.telberia.device.ble.exceptions.ScannerException;
import com.telberia.device.ble.exceptions.ble.BLEDisabledException;
import com.telberia.device.ble.exceptions.ble.BLEUnsupportedException;
import com.telberia.device.ble.exceptions.ble.BluetoothManagerInitException;
import com.telberia.device.ble.exceptions.ble.BluetoothUnsupportedException;
import com.telberia.device.ble.exceptions.tracking.GPSDisabledException;
import com.telberia.device.ble.exceptions.tracking.LocationGrantedException;

import java.util.List;

import app.alarms.PreferencesManager;
import app.core.HeatingGlovesManager;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import app.glove.setup.BleAvailabilityRelay;

public abstract class BleBaseActivity extends AppCompatActivity implements BLEAvailabilityListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private static final String TAG = BleBaseActivity.class.getName();

    private static final int LOCATION_PERM_CODE = 100;
    private static final int BLE_PERM_CODE = 101;
    /**
     * Request codes for the two permission flows and the enable-Bluetooth intent; they must stay
     * distinct from each other and from REQUEST_CHECK_SETTINGS, or the callbacks could not tell
     * the flows apart.
     */
    private static final int REQUEST_ENABLE_BT = 102;
    // Request code returned when coming back from the app settings screen
    private static final int REQUEST_CHECK_SETTINGS = AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE;

    /**
     * EasyPermissions reruns this method once LOCATION_PERM_CODE is fully granted. Before Android
     * 12 it requests fine location or, if already held, proceeds to initHelper. From Android 12 on
     * it goes straight to initHelper, which checks the Bluetooth permissions itself.
     */
    @AfterPermissionGranted(LOCATION_PERM_CODE)
    private void requireLocationPermission() {
        Log.d(TAG, "RequireLocationPermission received");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.d(TAG, "RequireLocationPermission requesting permission");
                EasyPermissions.requestPermissions(this, "Location permission is mandatory for Bluetooth Low Energy to work",
                        LOCATION_PERM_CODE, Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                initHelper();
            }
        } else {
            Log.i(TAG, "Permissions granted");
            initHelper();
        }
    }

    /**
     * Reruns automatically once both permissions for BLE_PERM_CODE are granted. It requests
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT together, or proceeds to initHelper when both are held.
     */
    @AfterPermissionGranted(BLE_PERM_CODE)
    @RequiresApi(api = Build.VERSION_CODES.S)
    private void requireBLEScanPermission() {
        Log.d(TAG, "RequireBLEScanPermission received");
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)) {
            Log.d(TAG, "RequireBLEScanPermission requesting permission");
            EasyPermissions.requestPermissions(this, "Bluetooth is mandatory for the App to work",
                    BLE_PERM_CODE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            Log.i(TAG, "Permissions granted");
            initHelper();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "OnRationaleAccepted");
    }

    /**
     * If any permission was denied permanently, only the app settings screen can grant it, so that
     * dialog is shown; its return arrives in onActivityResult as REQUEST_CHECK_SETTINGS. Otherwise
     * the matching request is asked again, so a plain denial loops straight back to the prompt.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "OnPermissionsDenied");
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else if (requestCode == LOCATION_PERM_CODE) {
            requireLocationPermission();
        } else if (requestCode == BLE_PERM_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requireBLEScanPermission();
        }
    }

    /**
     * Any grant retries initHelper, which re-checks what is still missing before initialising the
     * helpers.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "OnPermissionsGranted");
        initHelper();
    }

    /**
     * Declining the rationale dialog releases the glove manager and closes the activity, leaving
     * no path to continue without the permission.
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "OnRationaleDenied");
        HeatingGlovesManager.getInstance().release();
        finish();
    }

    /**
     * Caps the font scale at 1.1, leaving smaller scales untouched. For example, a user setting of
     * 1.3 becomes 1.1, and on a screen with density 3.0 scaledDensity is recomputed as 1.1 × 3.0 =
     * 3.3. The adjusted configuration is then pushed into the base context's resources.
     */
    public void adjustFontScale(Configuration configuration) {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Log.d(TAG, "Font - density : " + metrics.density + " densityDpi : " + metrics.densityDpi + " scaledDensity : " + metrics.scaledDensity);
        if (configuration.fontScale > 1.1) {
            Log.w(TAG, "Font scale (" + configuration.fontScale + ") too big, scaling down...");
            configuration.fontScale = 1.1f;
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            // Keeps the current densityDpi in the configuration, so the update changes only the
            // font scale.
            configuration.densityDpi = getResources().getDisplayMetrics().densityDpi;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
            Log.w(TAG, "Font - New density : " + metrics.density + " densityDpi : " + metrics.densityDpi + " scaledDensity : " + metrics.scaledDensity);
        }
    }

    /**
     * Posted to the UI thread so it can be called from BLE callbacks on other threads. OK hands
     * control to the given listener, Exit closes the activity, and touches outside cannot dismiss
     * it.
     */
    public void showLocationDisabledDialog(final DialogInterface.OnClickListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BleBaseActivity.this, R.style.DialogTheme)
                        .setTitle(getString(R.string.title_location_disabled))
                        .setMessage(R.string.msg_location_disabled)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });

    }

    /**
     * Shown when the device lacks Bluetooth or BLE support. Its only button closes the activity,
     * and touches outside do not dismiss it.
     */
    public void showNoBleDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BleBaseActivity.this, R.style.DialogTheme)
                        .setTitle(getString(R.string.title_no_ble))
                        .setMessage(R.string.msg_no_ble)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });

    }

    /**
     * Shown when the Bluetooth manager failed to initialise. OK closes the activity.
     */
    public void showBleErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BleBaseActivity.this, R.style.DialogTheme)
                        .setTitle(getString(R.string.title_ble_error))
                        .setMessage(getString(R.string.msg_ble_error))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });

    }

    /**
     * Asks the system to turn Bluetooth on, and does nothing if the adapter is already enabled.
     * The user's answer returns in onActivityResult under REQUEST_ENABLE_BT.
     */
    public void enableBluetooth() {
        Log.i(TAG, "EnableBLE in progress");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Entry point of the setup cycle, re-entered after permission grants, returns from settings,
     * Bluetooth enabling and the location dialog. From Android 12 on, both Bluetooth permissions
     * must be held before initHelpers is called. It then passes a BleAvailabilityRelay built
     * around this activity to the manager.
     */
    public void initHelper() {
        try {
            Log.d(TAG, "Initiating helper");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)) {
                    EasyPermissions.requestPermissions(this, "Bluetooth is mandatory for the App to work",
                            BLE_PERM_CODE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
                } else {

                    HeatingGlovesManager.getInstance().initHelpers(getApplicationContext(), new BleAvailabilityRelay(this));
                }
            } else {
                HeatingGlovesManager.getInstance().initHelpers(getApplicationContext(), new BleAvailabilityRelay(this));
            }


        } catch (BLEDisabledException e) {
            // Bluetooth is off: ask to enable it. A RESULT_OK in onActivityResult re-enters
            // initHelper.
            enableBluetooth();
        } catch (BluetoothUnsupportedException | BLEUnsupportedException e) {
            showNoBleDialog();
        } catch (BluetoothManagerInitException e) {
            showBleErrorDialog();
        } catch (LocationGrantedException e) {
            Log.e(TAG, "Missing location permission");
            // Location is not granted: go back through the location permission flow, which ends in
            // initHelper again.
            requireLocationPermission();
        } catch (GPSDisabledException e) {
            // Location services are off. OK simply retries initHelper, so if location is still off
            // the same dialog appears again.
            showLocationDisabledDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    initHelper();
                }

            });
        } catch (ScannerException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the app settings screen re-runs the location check. On Android 12 and
        // later that goes straight to initHelper, which re-checks the Bluetooth permissions.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            Log.d(TAG, "OnActivityResult returned from settings");
            requireLocationPermission();
        }
        if (requestCode == REQUEST_ENABLE_BT) {
            Log.d(TAG, "OnActivityResult bluetooth enabled request");
            // Initialises only when Bluetooth was actually turned on and the manager is not
            // already set up, so a repeated enable result does not initialise twice. Cancelling
            // the request closes the activity.
            if (resultCode == Activity.RESULT_OK && !HeatingGlovesManager.getInstance().isInitialized()) {
                initHelper();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onAvailable() {
        Log.d(TAG, "OnAvailable");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs inside super.onCreate for subclasses, so views a subclass inflates after that call
        // see the capped scale.
        adjustFontScale(getResources().getConfiguration());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "OnRequestPermissionsResult with requestCode " + requestCode);
        // Hands the raw result to EasyPermissions, which dispatches to onPermissionsGranted or
        // onPermissionsDenied and to the matching @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume : Base");

        // Records in the shared preferences that the app came back to the foreground, on every
        // resume.
        PreferencesManager.getInstance(this).setAppCameBack(true);


    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * When BLE becomes unavailable, the user is asked to turn Bluetooth back on; a successful
     * answer leads through onActivityResult to initHelper.
     */
    @Override
    public void onUnavailable() {
        Log.d(TAG, "OnUnavailable");
        enableBluetooth();
    }
}
