/*
 * Forwards per-side glove monitoring updates (battery status, level status and general status),
 * plus alarm-disabled events, to the activity held in a static field; the battery-level and
 * device-time callbacks do nothing.
 */
package app.glove.setup;

import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.monitoring.HeatingGlovesMonitoringListener;
import com.telberia.furyheatsystem.BaseActivity;

public class HeatingGlovesRelay implements HeatingGlovesMonitoringListener {


    /**
     * Static and shared by every relay; the no-argument constructor keeps whichever activity was
     * set before.
     */
    private static BaseActivity handler;
    private static HeatingGlovesMonitoringListener listener;

    public HeatingGlovesRelay(BaseActivity activity) {
        handler = activity;
    }

    public HeatingGlovesRelay() {
    }

    public static void setHandler(BaseActivity handler) {
        HeatingGlovesRelay.handler = handler;
    }

    @Override
    public void onBatteryLevel(int level, boolean charging) {

    }

    @Override
    public void onBatteryStatus(PairOrientation deviceOrientation) {

        if (handler != null) {
            handler.onBatteryStatus(deviceOrientation);
        }

        if (listener != null) {
            listener.onBatteryStatus(deviceOrientation);
        }
    }

    @Override
    public void onDeviceTimeStateChanged(boolean timeSet) {

    }

    @Override
    public void onLevelStatus(PairOrientation deviceOrientation) {

        if (handler != null) {
            handler.onLevelStatus(deviceOrientation);
        }

        if (listener != null) {
            listener.onLevelStatus(deviceOrientation);
        }
    }


    @Override
    public void onStatus(PairOrientation deviceOrientation) {

        if (handler != null) {
            handler.onStatus(deviceOrientation);
        }

        if (listener != null) {
            listener.onStatus(deviceOrientation);
        }
    }

    @Override
    public void onAlarmDisabled() {

        if (handler != null) {
            handler.onAlarmDisabled();
        }
    }
}
