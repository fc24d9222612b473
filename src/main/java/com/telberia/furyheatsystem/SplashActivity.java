package com.telberia.furyheatsystem;

import android.content.Intent;
import android.os.Bundle;

import com.telberia.apps_android_furygan_ui.R;

import app.alarms.PreferencesManager;
import app.core.HeatingGlovesManager;

/**
 * The app's start. BleBaseActivity's checks get the permissions, Bluetooth and the helper; then
 * the gloves' screen opens when a pair is recorded as paired, else the pairing screen.
 */
public class SplashActivity extends BleBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (HeatingGlovesManager.getInstance().isInitialized()) {
            openNextScreen();
        } else {
            initHelper();
        }
    }

    /**
     * Every path that grants what was missing comes back here, so the next screen opens once the
     * helper exists.
     */
    @Override
    public void initHelper() {
        super.initHelper();
        if (HeatingGlovesManager.getInstance().isInitialized()) {
            openNextScreen();
        }
    }

    private void openNextScreen() {
        if (isFinishing()) {
            return;
        }
        boolean paired = PreferencesManager.getInstance(this).isPaired();
        startActivity(new Intent(this, paired ? MainActivity.class : UnpackingActivity.class));
        finish();
    }
}
