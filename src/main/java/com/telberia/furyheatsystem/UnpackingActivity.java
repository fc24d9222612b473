package com.telberia.furyheatsystem;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.features.process.listener.ActionListener;
import com.telberia.furyheatsystem.stepper.StepProgressBar;
import com.telberia.furyheatsystem.stepper.StepProgressBar2;

import java.util.ArrayList;
import java.util.List;

import app.alarms.PreferencesManager;

/**
 * Pairing. In unpacking mode the scan takes gloves that have no side yet; the first glove to
 * connect becomes the left one, the second the right one. setConfig gives them their sides, the
 * pair is recorded as paired and MainActivity opens as coming from unpacking.
 */
public class UnpackingActivity extends BaseActivity {

    private final List<BLEHeatingGlove> gloves = new ArrayList<>();
    private StepProgressBar steps;
    private StepProgressBar2 pages;
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unpacking);
        steps = findViewById(R.id.unpacking_steps);
        pages = findViewById(R.id.unpacking_pages);
        text = findViewById(R.id.unpacking_text);
        steps.setCurrentStep(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        gloveHelper.enableUnpackingMode(true);
    }

    @Override
    public void onConnected(PairOrientation pairOrientation, BLEHeatingGlove bleHeatingGlove, boolean registered) {
        synchronized (gloves) {
            for (BLEHeatingGlove glove : gloves) {
                if (glove.getDeviceId().equals(bleHeatingGlove.getDeviceId())) {
                    return;
                }
            }
            gloves.add(bleHeatingGlove);
            showStep(gloves.size());
            if (gloves.size() == 2) {
                gloveHelper.setConfig(gloves.get(0).getDeviceId(), gloves.get(1).getDeviceId(), new ActionListener() {
                    @Override
                    public void onDone() {
                        runOnUiThread(() -> openMainActivity());
                    }

                    @Override
                    public void onDeviceError(DeviceError error) {
                        runOnUiThread(() -> text.setText(R.string.unpacking_error));
                    }
                });
            }
        }
    }

    /**
     * A glove that needs an update is paired first; MainActivity then starts the update.
     */
    @Override
    public void onRequiresUpdate(PairOrientation pairOrientation, BLEHeatingGlove bleHeatingGlove, boolean possibleUpdate) {
        onConnected(pairOrientation, bleHeatingGlove, false);
    }

    private void showStep(final int found) {
        runOnUiThread(() -> {
            steps.setCurrentStep(found);
            pages.setCurrentStep(found);
            text.setText(found == 1 ? R.string.unpacking_right : R.string.unpacking_pairing);
        });
    }

    private void openMainActivity() {
        steps.setCurrentStep(3);
        pages.setCurrentStep(3);
        PreferencesManager.getInstance(this).setPaired(true);
        // The connection and the helper go on in MainActivity.
        stopConnectionOnPause = false;
        cleanupOnDestroy = false;
        startActivity(new Intent(this, MainActivity.class).putExtra("comeFromUnpacking", true));
        finish();
    }
}
