/*
 * Settings screen that edits three heat levels through low, medium and high vertical seek bars
 * wrapped by SuperBoostSliders, and shows whether super boost is on. Each slider change, and every
 * pause, saves the levels to appSession and pushes them to the activity's heat configuration, in
 * that order. onResume reads the saved levels back into the sliders. onActive and onInactive
 * switch super boost on the UI thread, hiding or showing an overlay that opens the pop-in when
 * tapped. Orientation and heat-level selection are ignored.
 */
package com.telberia.furyheatsystem;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.furyheatsystem.seekbar.VerticalSeekBar;
import superboost.SuperBoostSliders;

public class SettingsFragment extends BaseFragment {
    private static final String logTag = SettingsFragment.class.getName();
    /**
     * Created in onCreateView; every callback that uses it expects the view to exist already.
     */
    private SuperBoostSliders barController;
    /**
     * Overlay shown while super boost is inactive; tapping it calls showPopIn.
     */
    private LinearLayout superBoostLayout;
    private View superBoostBar;

    @Override
    public void onOrientationSelected(PairOrientation selected) {

    }

    @Override
    public void onHeatLevelSelected(HeatLevel heatLevel) {

    }

    /**
     * Posted to the UI thread because it changes views.
     */
    @Override
    public void onInactive() {
        Log.d(logTag, "disable super");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                barController.disableSuperBoost();
                superBoostBar.setBackground(activity.getDrawable(R.color.super_boost_power_disabled));
                superBoostLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onActive() {
        Log.d(logTag, "enable super");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                barController.enableSuperBoost();
                superBoostBar.setBackground(activity.getDrawable(R.color.super_boost_power));
                // INVISIBLE hides the overlay but keeps its place in the layout.
                superBoostLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        superBoostLayout = root.findViewById(R.id.super_boost_layout);
        superBoostLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showPopIn(null);
            }
        });

        VerticalSeekBar lowPowerSeekbar = root.findViewById(R.id.bar_low);
        VerticalSeekBar mediumPowerSeekbar = root.findViewById(R.id.bar_medium);
        VerticalSeekBar highPowerSeekbar = root.findViewById(R.id.bar_high);
        superBoostBar = root.findViewById(R.id.super_boost_bar);

        // The seek bars are passed in low, medium, high order.
        barController = new SuperBoostSliders(lowPowerSeekbar, mediumPowerSeekbar, highPowerSeekbar);

        barController.setOnSettingsChangedListener(new SuperBoostSliders.SliderChangeListener() {
            @Override
            public void onSettingsChanged() {
                Log.d(logTag, "OnSettingsChanged");
                // The levels are persisted first, then sent to the activity.
                appSession.saveLevels(barController.getLevels());
                activity.setHeatConfig(barController.getLevels());
            }
        });

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves again on pause, so the levels are stored even without a change callback.
        appSession.saveLevels(barController.getLevels());
        activity.setHeatConfig(barController.getLevels());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read now and applied later on the UI thread; at least three values are expected, indexed
        // 0 to 2.
        final int[] sliderValues = appSession.getSavedLevels();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                barController.setLevels(sliderValues[0], sliderValues[1], sliderValues[2]);
            }
        });
    }
}
