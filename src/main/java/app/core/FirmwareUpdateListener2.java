/*
 * Relays firmware update callbacks to the update activity, tagging each with the pair orientation
 * this listener was created for. Error and completion callbacks are logged under the "Update" tag
 * before being forwarded; progress is forwarded without logging.
 */
package app.core;

import android.util.Log;

import com.telberia.device.enums.PairOrientation;
import com.telberia.device.enums.UpdateError;
import com.telberia.device.features.process.errors.DeviceConnectionError;
import com.telberia.device.model.listeners.UpdateDeviceListener;
import com.telberia.furyheatsystem.UpdateActivity;

public class FirmwareUpdateListener2 implements UpdateDeviceListener {
    /**
     * Sent with every callback so the activity can tell which listener reported.
     */
    private PairOrientation orientation;
    private UpdateActivity activity;

    public FirmwareUpdateListener2(UpdateActivity activity, PairOrientation orientation) {
        this.activity = activity;
        this.orientation = orientation;
    }

    @Override
    public void onDeviceError(DeviceConnectionError deviceConnectionError) {
        // The error is logged through its string form, then handed on unchanged.
        Log.e("Update", "onDeviceError: " + deviceConnectionError);
        activity.onConnectionError(orientation, deviceConnectionError);
    }

    @Override
    public void onDone() {
        Log.d("Update", "Update successful");
        activity.onUpdateDone(orientation);
    }

    @Override
    public void onProgress(int step, int steps, double progress) {
        // Step, step count and progress pass through as received; no range is checked here.
        activity.onUpdateProgress(orientation, step, steps, progress);
    }

    @Override
    public void onUpdateError(UpdateError updateError) {
        Log.e("Update", "onUpdateError: " + updateError);
        activity.onUpdateError(orientation, updateError);
    }
}
