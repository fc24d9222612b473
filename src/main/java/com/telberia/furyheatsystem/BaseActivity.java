/*
 * Base screen that ties each activity's lifecycle to the shared glove-connection helper kept by
 * HeatingGlovesManager. onStart fetches the helper, initialising it if needed, and registers this
 * activity as the handler for the Bluetooth and glove relays. When Bluetooth reports it is
 * available, onAvailable starts connecting. Once the helper reports the pair connected,
 * onConnected dismisses the connection dialog and checks whether either glove needs an update; if
 * so, it hands off to UpdateActivity and finishes. The two flags cleanupOnDestroy and
 * stopConnectionOnPause decide whether pausing stops the connection and whether destroying
 * releases the manager. Each resume resets both to true, and the update hand-off clears them.
 */
package com.telberia.furyheatsystem;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.devicemanagement.HeatingGlovesHelper;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.GloveState;
import com.telberia.device.features.process.monitoring.HeatingGlovesMonitoringListener;
import app.core.HeatingGlovesManager;
import app.glove.setup.BleAvailabilityRelay;
import app.glove.setup.DeviceConnectionHandler;
import app.glove.setup.HeatingGlovesRelay;
import dialog.ConnectionDialog;
import dialog.NoDeviceDialog;
import app.ui.notification.NotificationPopup;
import app.ui.notification.NotificationType;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseActivity extends BleBaseActivity implements HeatingGlovesMonitoringListener {
    /**
     * Prefix for every log line in this class; subclasses can assign their own.
     */
    protected String tag = BaseActivity.class.getName();
    /**
     * When true, onDestroy releases the shared HeatingGlovesManager.
     */
    protected boolean cleanupOnDestroy = true;
    /**
     * When true, onPause stops the device connection process.
     */
    protected boolean stopConnectionOnPause = true;
    /**
     * Assigned in onStart from the manager; onResume checks it for null before use.
     */
    HeatingGlovesHelper gloveHelper;
    /**
     * Refreshed from the helper on each battery status and when the pair connects.
     */
    boolean superEnabled = false;
    /**
     * One instance of each dialog is kept, so the show and dismiss checks below always inspect the
     * same fragment.
     */
    ConnectionDialog connectionDialog = new ConnectionDialog();
    NoDeviceDialog noDeviceDialog = new NoDeviceDialog();
    /**
     * Guards startRequiredUpdate against concurrent entry.
     */
    private final Lock stateLock = new ReentrantLock();

    /**
     * Returns a new default GloveState when the helper holds no glove for that side; otherwise
     * returns the glove's own state object.
     */
    private GloveState getGloveState(PairOrientation orientation) {
        BLEHeatingGlove glove = gloveHelper.getGlove(orientation);
        if (glove == null) {
            Log.d(tag, "GetGloveState : glove " + orientation + "is null returning default glove state");
            return new GloveState();
        }
        Log.d(tag, "GetGloveState : glove " + orientation + " not null returning its state");
        Log.e(tag, "On getGloveState " + orientation + " got heatLevel " + glove.getGloveState().getHeatLevel());
        return glove.getGloveState();
    }

    public GloveState getLeftGloveState() {
        return getGloveState(PairOrientation.LEFT);
    }

    public GloveState getRightGloveState() {
        return getGloveState(PairOrientation.RIGHT);
    }

    @Override
    public void onBatteryStatus(PairOrientation orientation) {
        Log.d(tag, "Standard : Battery status " + orientation);
        superEnabled = gloveHelper.isSuperEnabled();
    }

    /**
     * Called once per glove. While the helper does not yet report the pair connected, the call
     * only logs. The registered flag is not read here.
     */
    public void onConnected(PairOrientation pairOrientation, BLEHeatingGlove bleHeatingGlove, boolean registered) {
        Log.i(tag, "OnConnected : Standard for device" + bleHeatingGlove.getShortId());
        if (!HeatingGlovesManager.getInstance().getHelper().isConnected()) {
            Log.i(tag, "OnConnected : Waiting for both gloves to be connected");
        } else {
            dismissConnectionDialog();
            // This may start UpdateActivity and finish this screen; superEnabled is still
            // refreshed afterwards.
            startRequiredUpdate();
            superEnabled = gloveHelper.isSuperEnabled();
            Log.e(tag, "StandardActivity - OnConnected to both and super enabled " + superEnabled);
        }
    }

    @Override
    public void onDeviceTimeStateChanged(boolean timeSet) {
        throw new IllegalArgumentException();
    }

    /**
     * When no update is possible, the glove is treated as plainly connected through onConnected.
     * Otherwise startRequiredUpdate runs, which still rechecks the connection and whether either
     * glove needs an update.
     */
    public void onRequiresUpdate(PairOrientation pairOrientation, BLEHeatingGlove bleHeatingGlove, boolean possibleUpdate) {
        Log.i(tag, "OnRequiresUpdate : Standard for device " + bleHeatingGlove.getShortId() + " and update possible " + possibleUpdate);
        if (!possibleUpdate) {
            onConnected(pairOrientation, bleHeatingGlove, false);
            return;
        }
        dismissConnectionDialog();
        startRequiredUpdate();
    }

    /**
     * stateLock serialises concurrent runs of this connected-and-needs-update check. An activity
     * that is finishing, such as one that has already started the update, starts nothing.
     */
    public void startRequiredUpdate() {
        Log.d(tag, "startRequiredUpdate");
        stateLock.lock();
        if (!isFinishing() && gloveHelper.isConnected()) {
            Log.d(tag, "startRequiredUpdate both device connected");
            // Either glove needing an update is enough. Both gloves are dereferenced here, so this
            // expects the helper to hold both once it reports connected.
            if (gloveHelper.getGlove(PairOrientation.LEFT).requiresUpdate() || gloveHelper.getGlove(PairOrientation.RIGHT).requiresUpdate()) {
                stopConnectionOnPause = false;
                startUpdateActivity();
            }
        }
        stateLock.unlock();
    }

    public void startUpdateActivity() {
        Log.d(tag, "StartUpdateActivity");
        stopConnectionOnPause = false;
        cleanupOnDestroy = false;
        // The gloves stay connected across the hand-off, so the update screen's first resume must
        // not restart the connection while its update reboots a glove.
        startActivity(new Intent(this, UpdateActivity.class).putExtra("comeFromSplash", true));
        // Finishing runs onDestroy with cleanupOnDestroy false, so the manager and its connections
        // survive for UpdateActivity.
        finish();
    }

    public void connectToGloves() {
        Log.d(tag, "StandardActivity : connect to gloves");
        // The relay and handler wrap this activity, which onStart has also registered as their
        // static handler.
        gloveHelper.startDeviceConnectionProcess(new HeatingGlovesRelay(this), new DeviceConnectionHandler(this));
    }

    public void onConnecting(PairOrientation pairOrientation) {
        Log.d(tag, "StandardActivity : onConnecting");
    }

    public void onReconnecting(PairOrientation pairOrientation) {
        Log.d(tag, "StandardActivity : OnReconnecting");
    }

    /**
     * Losing either glove stops the whole connection process, not just that side.
     */
    public void onDisconnected(PairOrientation pairOrientation) {
        gloveHelper.stopDeviceConnectionProcess();
        showNoDeviceDialog();
    }

    /**
     * getDialog is null until the fragment has been shown, so it is checked before isShowing.
     */
    void dismissConnectionDialog() {
        if (connectionDialog.getDialog() != null) {
            if (connectionDialog.getDialog().isShowing()) {
                connectionDialog.dismiss();
            }
        }
    }

    public void onNoDeviceFound() {
        Log.d(tag, "StandardActivity : OnNoDeviceFound");
        gloveHelper.stopDeviceConnectionProcess();
        showNoDeviceDialog();
    }

    @Override
    public void onAvailable() {
        super.onAvailable();
        Log.d(tag, "OnAvailable : Standard");
        // This is the deferred connection that onResume skips while the adapter is not on.
        connectToGloves();
    }

    @Override
    public void onLevelStatus(PairOrientation pairOrientation) {
        Log.d(tag, "Standard : onLevelStatus " + pairOrientation);
    }

    @Override
    public void onStatus(PairOrientation pairOrientation) {
        Log.d(tag, "Standard : onStatus " + pairOrientation);
    }

    @Override
    public void onAlarmDisabled() {
        Log.d(tag, "Standard : OnAlarmDisabled");
    }

    @Override
    public void onBatteryLevel(int level, boolean charging) {
        throw new IllegalArgumentException();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "OnCreate standard");
    }

    @Override
    protected void onDestroy() {

        // The breadcrumb records the concrete subclass, not the tag.
        Bugsnag.leaveBreadcrumb("onDestroy" + ": " + getClass().getName());
        Log.d(tag, "OnDestroy");
        // Skipped during the update hand-off, so the gloves stay connected for UpdateActivity.
        if (cleanupOnDestroy)
            HeatingGlovesManager.getInstance().release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped during the update hand-off.
        if (stopConnectionOnPause)
            gloveHelper.stopDeviceConnectionProcess();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are reset on every resume, so a later pause or destroy cleans up again even
        // after an earlier hand-off cleared them.
        this.stopConnectionOnPause = true;
        this.cleanupOnDestroy = true;
        Bugsnag.leaveBreadcrumb("onResume" + ": " + tag);
        // The splash screen has already started connecting, or the gloves came connected to the
        // update screen. The extra is removed, so later resumes from the background take the
        // reconnect path.
        if (!getIntent().getBooleanExtra("comeFromSplash", false)) {
            Log.d(tag, "OnResume : Coming from background, need to reconnect");
            if (gloveHelper != null) {
                if (!gloveHelper.isConnected()) {
                    // While the adapter is not yet on, onAvailable connects once it reports STATE_ON.
                    if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                        connectToGloves();
                    }
                } else {
                    // Already connected, so only the leftover connection dialog is removed.
                    dismissConnectionDialog();
                }
            } else {
                dismissConnectionDialog();
            }
        } else {
            Log.d(tag, "OnResume : Coming from splashscreen, already trying to connect to gloves");
            getIntent().removeExtra("comeFromSplash");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(tag, "OnStart standard");

        // getHelper throws IllegalStateException while the manager is uninitialised. initHelper
        // must make the second call succeed, or the exception escapes onStart.
        try {
            gloveHelper = HeatingGlovesManager.getInstance().getHelper();
        } catch (IllegalStateException ex) {
            Log.d(tag, "Error on helpers, init started");
            initHelper();
            gloveHelper = HeatingGlovesManager.getInstance().getHelper();
        }
        // The handlers are static, so callbacks reach whichever activity started most recently.
        DeviceConnectionHandler.setHandler(this);
        BleAvailabilityRelay.setHandler(this);
        HeatingGlovesRelay.setHandler(this);
    }

    /**
     * Shows the dialog only when the fragment is not visible and its dialog is not already
     * showing. An IllegalStateException from show, as FragmentManager raises after the state is
     * saved, is logged and dropped.
     */
    void showConnectionDialog() {
        try {
            if (!connectionDialog.isVisible()) {
                Log.e(tag, "connectionDialog not visible");
                if (connectionDialog.getDialog() != null) {
                    Log.e(tag, "connectionDialog not null");
                    if (!connectionDialog.getDialog().isShowing()) {
                        Log.e(tag, "connectionDialog not showing");
                        connectionDialog.show(getSupportFragmentManager(), "ConnectionDialog");
                    } else {
                        Log.e(tag, "connectionDialog already showing");
                    }
                } else {
                    Log.e(tag, "connectionDialog is null");
                    connectionDialog.show(getSupportFragmentManager(), "ConnectionDialog");
                }
            } else {
                Log.e(tag, "connectionDialog is visible");
            }
        } catch (IllegalStateException ise) {
            Log.e(tag, "ShowConnectionDialog something went wrong " + ise);
        }
    }

    /**
     * Unlike the connection dialog, a dialog that is showing while its fragment is not visible is
     * dismissed and shown again. A null dialog is simply shown.
     */
    void showNoDeviceDialog() {
        try {
            if (!noDeviceDialog.isVisible()) {
                Log.e(tag, "noDeviceDialog not visible");
                if (noDeviceDialog.getDialog() != null) {
                    Log.e(tag, "noDeviceDialog not null");
                    if (!noDeviceDialog.getDialog().isShowing()) {
                        Log.e(tag, "noDeviceDialog not showing");
                    } else {
                        Log.e(tag, "noDeviceDialog already showing");
                        noDeviceDialog.dismiss();
                    }
                    noDeviceDialog.show(getSupportFragmentManager(), "NoDeviceDialog");
                } else {
                    Log.e(tag, "noDeviceDialog is null");
                    noDeviceDialog.show(getSupportFragmentManager(), "NoDeviceDialog");
                }
            } else {
                Log.e(tag, "noDeviceDialog is visible");
            }
        } catch (IllegalStateException ise) {
            Log.e(tag, "ShowNoDeviceDialog something went wrong " + ise);
        }
    }

    public void onConnectionLost(PairOrientation pairOrientation) {
        // Only warns the user; the connection process is left running, unlike in onDisconnected.
        NotificationPopup.show(this, NotificationType.WARNING, getResources().getString(R.string.lost));
    }
}
