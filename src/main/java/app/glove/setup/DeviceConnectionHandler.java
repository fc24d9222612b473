/*
 * Relays connection-process events for each glove side to one activity held in a static field,
 * logging each event first; while the field is null the activity is not told. The interface
 * callbacks that receive a generic BLEDevice cast it to a heating glove and delegate to
 * notifyConnected or handleRequiresUpdate. When an update is reported as impossible, a blocking
 * dialog is posted to the UI thread, and the activity is still told about the update requirement;
 * the dialog's only button finishes the activity.
 */
package app.glove.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.devicemanagement.BLEDevice;
import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.enums.PowerOffReason;
import com.telberia.device.model.device.OrientedDeviceConnectionProcessListener;
import com.telberia.furyheatsystem.BaseActivity;

public class DeviceConnectionHandler implements OrientedDeviceConnectionProcessListener {

    private static final String tag = DeviceConnectionHandler.class.getName();


    /**
     * Static, so every instance, including those built with the no-argument constructor, reports
     * to the activity set most recently by a constructor or setHandler.
     */
    private static BaseActivity handler;
    /**
     * The instance itself is the monitor guarding dialog, so runnables posted by the same instance
     * check and create it one at a time.
     */
    private final Object lock = this;
    /**
     * Set once shown and never reset to null here, so each instance shows the incompatibility
     * dialog at most once.
     */
    private AlertDialog dialog;


    public DeviceConnectionHandler(BaseActivity mainActivity) {
        handler = mainActivity;
    }

    /**
     * without any live context
     */
    public DeviceConnectionHandler() {
    }

    public static void setHandler(BaseActivity handler) {
        DeviceConnectionHandler.handler = handler;
    }

    public void notifyConnected(PairOrientation orientation, BLEHeatingGlove heatingGlove, boolean registered) {
        Log.i(tag, "OnConnected " + orientation + " " + heatingGlove.getDeviceId());
        if (handler != null) {
            handler.onConnected(orientation, heatingGlove, registered);
        }
    }


    public void handleRequiresUpdate(PairOrientation orientation, BLEHeatingGlove heatingGlove, boolean canBeUpdated) {

        Log.i(tag, orientation + " connected " + heatingGlove.getDeviceId());
        Log.i(tag, orientation + " " + "onRequiresUpdate. Possible? " + canBeUpdated);
        if (handler != null) {
            // Only the not-updatable case posts the dialog; handler.onRequiresUpdate below runs in
            // both cases on the calling thread, without waiting for the posted runnable.
            if (!canBeUpdated) {
                handler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // A repeated report while a dialog already exists returns without
                            // stacking a second one.
                            if (dialog != null) {
                                return;
                            }
                            // Not cancelable, so Disconnect, which finishes the activity, is the
                            // only way to dismiss it.
                            dialog = new AlertDialog.Builder(handler, R.style.DialogTheme)
                                    .setTitle("Update not possible")
                                    .setMessage("The device's firmware is not recognized. Most likely, it has a newer version which is not compatible with this App. You may need to update the App.")
                                    .setNegativeButton("Disconnect", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handler.finish();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setCancelable(false)
                                    .show();
                        }

                    }
                });
            }

            handler.onRequiresUpdate(orientation, heatingGlove, canBeUpdated);
        }

    }

    @Override
    public void onDeviceShutDown(PairOrientation orientation, PowerOffReason reason) {

        Log.w(tag, orientation + " onDeviceShutDown with reason " + reason);
        if (handler != null) {
            // A shutdown reaches the activity as a lost connection for that side; the power-off
            // reason goes only to the log.
            handler.onConnectionLost(orientation);
        }
    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onLost(PairOrientation orientation) {

        Log.i(tag, orientation + " onLost");

        if (handler != null) {
            // A lost device is reported to the activity as a disconnection.
            handler.onDisconnected(orientation);
        }
    }

    @Override
    public void onNoDeviceFound() {
        Log.i(tag, " onNoDeviceFound");
        if (handler != null) {
            handler.onNoDeviceFound();
        }
    }


    @Override
    public void onReconnecting(PairOrientation orientation) {
        Log.i(tag, orientation + " onReconnecting");
        if (handler != null) {
            handler.onReconnecting(orientation);
        }
    }


    @Override
    public void onRequiresUpdate(PairOrientation orientation, BLEDevice device, boolean canBeUpdated) {
        // Throws ClassCastException if the device is not a BLEHeatingGlove.
        handleRequiresUpdate(orientation, (BLEHeatingGlove) device, canBeUpdated);
    }

    @Override
    public void onConnected(PairOrientation orientation, BLEDevice device, boolean registered) {
        // Same cast rule as onRequiresUpdate.
        notifyConnected(orientation, (BLEHeatingGlove) device, registered);

    }

    @Override
    public void onConnecting(PairOrientation orientation) {
        Log.i(tag, orientation + " is connecting...");
        if (handler != null) {
            handler.onConnecting(orientation);
        }
    }
}
