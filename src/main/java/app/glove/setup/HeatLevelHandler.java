/*
 * Reports the outcome of one heat-level change to the main activity kept in a static field: an
 * error passes both the starting and target levels, completion passes only the target. Because the
 * activity is static, constructing any handler or calling setActivity redirects reports from every
 * handler, and after clearActivity all of them drop their reports.
 */
package app.glove.setup;

import android.util.Log;

import com.telberia.device.features.process.HeatLevel;
import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.features.process.listener.ActionListener;
import com.telberia.furyheatsystem.MainActivity;

public class HeatLevelHandler implements ActionListener {

    private static final String tag = HeatLevelHandler.class.getName();

    private static MainActivity mainActivity;
    private HeatLevel fromLevel;
    private HeatLevel toLevel;


    public HeatLevelHandler(HeatLevel fromLevel, HeatLevel toLevel, MainActivity mainActivity) {
        this.fromLevel = fromLevel;
        this.toLevel = toLevel;
        HeatLevelHandler.mainActivity = mainActivity;
    }

    public static void setActivity(MainActivity mainActivity) {
        HeatLevelHandler.mainActivity = mainActivity;
    }

    public static void clearActivity() {
        HeatLevelHandler.mainActivity = null;
    }

    @Override
    public void onDeviceError(DeviceError deviceError) {
        if (mainActivity != null) {

            mainActivity.onHeatLevelError(fromLevel, toLevel, deviceError);
        }
    }

    @Override
    public void onDone() {
        Log.d(tag, "HeatLevelHandler on done");
        if (mainActivity != null) {
            mainActivity.onHeatLevelApplied(toLevel);
        }
    }
}
