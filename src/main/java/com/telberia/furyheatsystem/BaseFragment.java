/*
 * Base for screens hosted by MainActivity. On attach it takes the host as MainActivity and fetches
 * the shared preferences manager. Once its view exists, it calls onActive or onInactive depending
 * on the activity's superEnabled flag. Subclasses must also handle orientation and heat level
 * choices.
 */
package com.telberia.furyheatsystem;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.HeatLevel;

import app.alarms.PreferencesManager;

public abstract class BaseFragment extends Fragment {
    protected MainActivity activity;
    protected PreferencesManager appSession;

    public void onInactive() {

    }

    public void onActive() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the fragment is attached to any activity other than
        // MainActivity.
        activity = (MainActivity) context;
        appSession = PreferencesManager.getInstance(context);
    }

    public abstract void onOrientationSelected(PairOrientation pairOrientation);

    public abstract void onHeatLevelSelected(HeatLevel level);

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (activity.superEnabled) {
            onActive();
        } else {
            onInactive();
        }
    }
}
