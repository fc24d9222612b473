/*
 * Drives the firmware update screen for a pair of gloves. Each glove that needs an update is
 * flashed, the progress of both sides is averaged into one bar, and failed or dropped updates are
 * restarted on a new thread. Once both sides are done, a background thread waits on the semaphore
 * until configureHeating has rewritten the heat settings and device ids. That thread then switches
 * heating off and opens MainActivity. onStart decides per side whether to update the glove or
 * count it as done at once.
 */
package com.telberia.furyheatsystem;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.bugsnag.android.Bugsnag;
import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.enums.UpdateError;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.device.features.process.errors.DeviceConnectionError;
import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.features.process.listener.ActionListener;
import com.telberia.device.model.device.DeviceId;

import app.core.FirmwareUpdateListener2;

import java.util.concurrent.Semaphore;

public class UpdateActivity extends BaseActivity {
    /**
     * Starts at -1 so two releases are needed before the single acquire in onUpdateDone can pass.
     * Permits come only from the callbacks below, on done or on error, or from the no-device-id
     * branch of configureHeating.
     */
    private Semaphore lock = new Semaphore(-1);
    /**
     * Supplies the second permit once writing the device ids with setConfig has ended.
     */
    private ActionListener configListener = new ActionListener() {

        @Override
        public void onDeviceError(DeviceError e) {
            Bugsnag.notify(new Error(e.toString()));
            Log.e(tag, "Couldn't set heat config after update");
            lock.release();
        }

        @Override
        public void onDone() {
            Log.d(tag, "Releasing");
            lock.release();

        }
    };

    /**
     * Supplies the first permit once writing the heat settings has ended.
     */
    private ActionListener heatConfigListener = new ActionListener() {

        @Override
        public void onDeviceError(DeviceError e) {
            Bugsnag.notify(new Error(e.toString()));
            Log.e(tag, "Couldn't set heat config after update");
            lock.release();
        }

        @Override
        public void onDone() {
            Log.d(tag, "Releasing");
            lock.release();
        }
    };
    private ProgressBar progressBar;
    private TextView updateText;
    private LottieAnimationView rotatingScan;
    private LottieAnimationView validLeftAnimation;
    private LottieAnimationView validRightAnimation;
    private ImageView leftGlove;
    private ImageView rightGlove;
    private Drawable leftGloveOn;
    private Drawable rightGloveOn;
    private Drawable leftGloveOff;
    private Drawable rightGloveOff;
    private double leftProgress;
    private double rightProgress;
    /**
     * Both must be true before the finishing thread starts; a glove that needs no update is marked
     * done right away by onStart.
     */
    private boolean leftDone, rightDone;
    /**
     * Captured in onStart, onRequiresUpdate or onConnected; configureHeating calls setConfig only
     * when both are known.
     */
    private DeviceId leftDeviceId, rightDeviceId;


    /**
     * Sends the three heat values taken from the left glove's state, then writes both device ids.
     */
    private void configureHeating(final PairOrientation orientation) {
        int[] heatSettings = getLeftGloveState().getHeatSettings();
        gloveHelper.setHeatConfig(heatSettings[0], heatSettings[1], heatSettings[2], heatConfigListener);

        // The semaphore arithmetic is -1 + 1 (heat config) + 1 (setConfig, or the direct release
        // below) = 1 permit, which the single acquire in onUpdateDone consumes. Releasing directly
        // when an id is missing keeps the waiting thread from blocking forever.
        if (leftDeviceId != null && rightDeviceId != null) {
            gloveHelper.setConfig(leftDeviceId, rightDeviceId, configListener);

        } else {
            lock.release();
        }
    }


    /**
     * Starts the update again for one side on its own thread, with a fresh FirmwareUpdateListener2
     * bound to that side.
     */
    private void retryUpdate(final PairOrientation orientation) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                gloveHelper.updateDevice(orientation, new FirmwareUpdateListener2(UpdateActivity.this, orientation));
            }
        }).start();
    }

    /**
     * A connection drop during flashing is reported to Bugsnag and handled like an update error:
     * that side's update is restarted.
     */
    public void onConnectionError(PairOrientation orientation, DeviceConnectionError e) {
        Bugsnag.notify(new Error(e.toString()));
        Log.e(tag, "onDeviceError: " + e);
        retryUpdate(orientation);
    }

    /**
     * Called once per side, either from the update listener or directly from onStart. Views and
     * done flags are updated on the main thread.
     */
    public void onUpdateDone(final PairOrientation orientation) {
        Log.d(tag, "OnDone update for orientation " + orientation);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (orientation == PairOrientation.LEFT) {
                    leftDone = true;
                    leftProgress = 1.00;
                    leftGlove.setImageDrawable(leftGloveOn);
                    validLeftAnimation.playAnimation();
                    animateGloveGrowShrink(leftGlove);
                } else {
                    rightDone = true;
                    rightProgress = 1.00;
                    rightGlove.setImageDrawable(rightGloveOn);
                    validRightAnimation.playAnimation();
                    animateGloveGrowShrink(rightGlove);
                }

                // Only the call that completes the second side enters here.
                if (leftDone && rightDone) {
                    Log.d(tag, "OnDone updating both gloves");
                    rotatingScan.setProgress(0);
                    rotatingScan.cancelAnimation();
                    cleanupOnDestroy = false;
                    stopConnectionOnPause = false;
                    // Runs on its own thread because acquire blocks until configureHeating has
                    // released its permits, which would otherwise freeze the UI.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                lock.acquire();
                            } catch (InterruptedException e) {
                                Bugsnag.notify(new Exception("An error occured during reconfigurations"));
                            } finally {
                                gloveHelper.setHeatLevel(HeatLevel.OFF, new ActionListener() {
                                    @Override
                                    public void onDeviceError(DeviceError e) {
                                    }

                                    @Override
                                    public void onDone() {
                                    }
                                });
                                Intent intent = new Intent(UpdateActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        }
                    }).start();


                }
            }
        });


    }

    public void onUpdateProgress(PairOrientation orientation, int current, int total, double progress) {
        if (orientation == PairOrientation.LEFT) {
            leftProgress = progress;
        } else {
            rightProgress = progress;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Averages both sides as a percentage. For example, left 0.5 and right 0.2 give
                // round(70) / 2 = 35. The long division truncates, so 0.5 and 0.21 give 71 / 2 =
                // 35 as well. A side marked done counts as 1.00, contributing 50.
                progressBar.setProgress((int) (Math.round((leftProgress + rightProgress) * 100) / 2));
                updateText.setText(String.format(getResources().getString(R.string.progress_text), progressBar.getProgress()));
            }
        });

    }

    public void onUpdateError(PairOrientation orientation, UpdateError e) {
        Log.e(tag, "onUpdateError: " + e);
        retryUpdate(orientation);
    }

    /**
     * Scales the view to 115% over 200 ms and reverses once, so it pulses back to its normal size
     * after 400 ms in total.
     */
    public void animateGloveGrowShrink(View view) {
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1.15f);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1.15f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleXHolder, scaleYHolder);
        animator.setDuration(200);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(1);
        animator.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // Keeps the screen on while the update runs, so the display does not go to sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressBar = findViewById(R.id.upload_progress);

        updateText = findViewById(R.id.update_text);
        leftGlove = findViewById(R.id.left_glove);
        rightGlove = findViewById(R.id.right_glove);
        rotatingScan = findViewById(R.id.rotating_scan);
        validLeftAnimation = findViewById(R.id.valid_glove_left);
        validRightAnimation = findViewById(R.id.valid_glove_right);

        leftGloveOn = ContextCompat.getDrawable(this, R.drawable.left_glove_on);
        rightGloveOn = ContextCompat.getDrawable(this, R.drawable.right_glove_on);
        leftGloveOff = ContextCompat.getDrawable(this, R.drawable.left_glove_off);
        rightGloveOff = ContextCompat.getDrawable(this, R.drawable.right_glove_off);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause runs, so the base class's pause handling already sees both
        // flags as false.
        stopConnectionOnPause = false;
        cleanupOnDestroy = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads both ids up front when already connected, so configureHeating has them even for a
        // glove that is not updated.
        if (gloveHelper.isConnected()) {
            leftDeviceId = gloveHelper.getDeviceId(PairOrientation.LEFT);
            rightDeviceId = gloveHelper.getDeviceId(PairOrientation.RIGHT);
        }

        // Each side either starts its update or is marked done at once. If neither side needs an
        // update, the pair goes straight to the finishing thread, which still waits for
        // configureHeating's permits.
        if (gloveHelper.getGlove(PairOrientation.LEFT).requiresUpdate()) {
            onRequiresUpdate(PairOrientation.LEFT, gloveHelper.getGlove(PairOrientation.LEFT), true);
        } else {
            onUpdateDone(PairOrientation.LEFT);
        }
        if (gloveHelper.getGlove(PairOrientation.RIGHT).requiresUpdate()) {
            onRequiresUpdate(PairOrientation.RIGHT, gloveHelper.getGlove(PairOrientation.RIGHT), true);
        } else {
            onUpdateDone(PairOrientation.RIGHT);
        }


        rotatingScan.playAnimation();


    }

    @Override
    public void onConnected(PairOrientation orientation, BLEHeatingGlove glove, boolean registered) {

        // When the helper is ready the configuration is written at once; otherwise only this
        // side's id is recorded for a later setConfig.
        Log.d(tag, "Locks: " + lock.availablePermits());
        if (gloveHelper.isReady()) {
            configureHeating(orientation);
        } else {
            if (orientation == PairOrientation.LEFT) {
                leftDeviceId = glove.getDeviceId();
            } else {
                rightDeviceId = glove.getDeviceId();
            }
        }
    }

    @Override
    public void onRequiresUpdate(PairOrientation orientation, BLEHeatingGlove glove, boolean possibleUpdate) {

        if (orientation == PairOrientation.LEFT) {

            leftProgress = 0;
            leftDone = false;
            leftDeviceId = glove.getDeviceId();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    leftGlove.setImageDrawable(leftGloveOff);
                }
            });
            gloveHelper.updateDevice(orientation, new FirmwareUpdateListener2(this, orientation));

        }
        if (orientation == PairOrientation.RIGHT) {
            rightProgress = 0;
            rightDone = false;
            rightDeviceId = glove.getDeviceId();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rightGlove.setImageDrawable(rightGloveOff);
                }
            });
            gloveHelper.updateDevice(orientation, new FirmwareUpdateListener2(this, orientation));

        }

    }
}
