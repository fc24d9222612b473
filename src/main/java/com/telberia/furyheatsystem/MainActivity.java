/*
 * Hosts the main screen: a four-tab bottom bar that swaps fragments, a power button, and the
 * handling of glove status callbacks from BaseActivity. Heat-level changes go to gloveHelper with
 * a HeatLevelHandler. The outcome comes back through onHeatLevelApplied or onHeatLevelError, which
 * update both glove states, the power button and the active fragment. Status callbacks keep the
 * two gloves at the same heat level by pushing one glove's level to the other. currentTab,
 * activeFragment and powerOn are shared state that every tab switch and callback reads or updates.
 */
package com.telberia.furyheatsystem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.os.ConfigurationCompat;

import alarm.Alarm;
import app.alarms.PreferencesManager;
import app.glove.setup.HeatLevelHandler;
import tutorial.GloveFragment;

import com.bugsnag.android.Bugsnag;
import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.devicemanagement.BLEHeatingGlove;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.GloveState;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.features.process.listener.ActionListener;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BaseActivity {
    public final static String LOG_TAG = MainActivity.class.getName();

    BaseFragment activeFragment;
    FragmentSwitcher fragmentNavigator;
    Dialog dialog;

    /**
     * Tab index: 0 my gloves, 1 notifications, 2 programming, 3 settings. The same indices are
     * used by updateNavIcon and by the onAlarmDisabled check.
     */
    private int currentTab = 0;
    /**
     * Mirrors what the power button shows; it is changed only through setPowerState, and
     * onPowerPressed reads it to decide which way to toggle.
     */
    private boolean powerOn = false;
    boolean paired = true;
    private PreferencesManager timerManager;

    private PairOrientation pendingOrientation = null;
    /**
     * Starts false. The first ready status only sets it; the next ready status does the level
     * comparison in onStatus.
     */
    private AtomicBoolean bothGlovesReady = new AtomicBoolean(false);

    private ImageView
            navMyGloves,
            navNotification,
            navProgramming,
            navSettings;
    private AppCompatButton powerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "OnCreate main");
        setContentView(R.layout.activity_main);

        fragmentNavigator = new FragmentSwitcher();

        navMyGloves = findViewById(R.id.nav_my_gloves);
        navNotification = findViewById(R.id.nav_notification);
        navProgramming = findViewById(R.id.nav_programmation);
        navSettings = findViewById(R.id.nav_settings);

        powerButton = findViewById(R.id.power_btn);

        navMyGloves.setOnClickListener(this::onMyGlovesClick);
        navNotification.setOnClickListener(this::onNotificationClick);
        navProgramming.setOnClickListener(this::onProgrammationClick);
        navSettings.setOnClickListener(this::onSettingsClick);

        // Opens the first tab at startup. currentTab is already 0, so its icon is switched off and
        // then on again.
        switchFragment(0, MyGlovesFragment.class);

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        timerManager = PreferencesManager.getInstance(this);
        // timerManager must be assigned before this call, because the timer icon depends on
        // whether alarms are active.
        updateTimerIcon(false);
    }

    public void onClickCloseTutorial(View view) {
        switchFragment(2, ProgrammationFragment.class);
    }

    private void onMyGlovesClick(View view) {
        switchFragment(0, MyGlovesFragment.class);
    }

    private void onNotificationClick(View view) {
        switchFragment(1, NotificationFragment.class);
    }

    private void onProgrammationClick(View view) {
        switchFragment(2, ProgrammationFragment.class);
    }

    private void onSettingsClick(View view) {
        switchFragment(3, SettingsFragment.class);
    }

    private void updatePowerButton(boolean powerState) {
        powerButton.setBackground(getDrawable(powerState ? R.drawable.ic_power : R.drawable.ic_power_off));
    }

    /**
     * Indices outside 0 to 3 change nothing. Index 2 uses updateTimerIcon because that icon also
     * shows whether any alarm is active.
     */
    private void updateNavIcon(int index, boolean isClicked) {
        if(index == 0) {
            navMyGloves.setImageResource(isClicked ? R.drawable.ic_menu_item1_on : R.drawable.ic_menu_item1_off);
        } else if(index == 1) {
            navNotification.setImageResource(isClicked ? R.drawable.ic_menu_item2_on : R.drawable.ic_menu_item2_off);
        } else if(index == 2) {
            updateTimerIcon(isClicked);
        } else if(index == 3) {
            navSettings.setImageResource(isClicked ? R.drawable.ic_menu_item4_on : R.drawable.ic_menu_item4_off);
        }
    }

    /**
     * Stores the new level in the chosen glove's local state before sending it. Only that side's
     * previous level goes to the handler that reports the outcome.
     */
    private void applyHeatLevel(PairOrientation pairOrientation, HeatLevel heatLevelToSet) {
        GloveState gloveState = pairOrientation == PairOrientation.LEFT ? getLeftGloveState() : getRightGloveState();
        HeatLevel previousLevel = gloveState.getHeatLevel();

        gloveState.setHeatLevel(heatLevelToSet);
        gloveHelper.setHeatLevel(heatLevelToSet, new HeatLevelHandler(previousLevel, heatLevelToSet, this));
    }

    /**
     * The old tab's icon is switched off before currentTab changes; otherwise the previous tab
     * would stay highlighted.
     */
    private void switchFragment(int tabIndex, Class fragmentClass) {
        updateNavIcon(currentTab, false);
        currentTab = tabIndex;
        updateNavIcon(currentTab, true);

        activeFragment = fragmentNavigator.show(this, fragmentClass, R.id.main_fragment_layout);
    }

    /**
     * Rolls both gloves back to the level they had before the request. The fragment and power
     * button are then set to match, so the screen shows the device's actual state again.
     */
    public void onHeatLevelError(HeatLevel previousLevel, HeatLevel heatLevelToSet, DeviceError err) {
        Bugsnag.notify(new Error(err.toString()));
        Log.e(LOG_TAG, "Couldn't set heat level " + heatLevelToSet.toString());
        getLeftGloveState().setHeatLevel(previousLevel);
        getRightGloveState().setHeatLevel(previousLevel);

        activeFragment.onHeatLevelSelected(previousLevel);
        setPowerState(previousLevel != HeatLevel.OFF);
    }

    /**
     * Both glove states take the confirmed level. For example, HIGH turns the power button on and
     * OFF turns it off.
     */
    public void onHeatLevelApplied(HeatLevel heatLevel) {
        getLeftGloveState().setHeatLevel(heatLevel);
        getRightGloveState().setHeatLevel(heatLevel);
        setPowerState(heatLevel != HeatLevel.OFF);
        activeFragment.onHeatLevelSelected(heatLevel);
    }

    public void openDealersPage() {
        // Only the first locale of the configuration decides. English picks the English dealers
        // page; any other language picks the other page.
        String language = ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0).getLanguage();
        Uri webpage = language.equals(Locale.ENGLISH.getLanguage()) ? Uri.parse("https://www.brand.example/en-GB/Dealers.aspx") : Uri.parse("https://www.brand.example/Revendeurs.aspx");

        startActivity(new Intent(Intent.ACTION_VIEW, webpage));
    }

    /**
     * Schedules BOOST to start when the alarm fires, for five minutes (1000 × 60 × 5 = 300000 ms).
     * The delay is the alarm time minus now; an alarm ten minutes ahead gives 600000 ms.
     */
    public void setBoostAlarm(Alarm nextAlarm) {
        long boostDurationMillis = 1000L * 60 * 5;
        long delayMillis = nextAlarm.getCalendar().getTimeInMillis() - System.currentTimeMillis();

        gloveHelper.setHeatLevelTimed(HeatLevel.BOOST, delayMillis, (int) boostDurationMillis, new ActionListener() {
            @Override
            public void onDeviceError(DeviceError deviceError) {
                Log.e(LOG_TAG, "action on alarm triggered error");
            }

            @Override
            public void onDone() {
                Log.i(LOG_TAG, "OnDone sending heat level timed in " + delayMillis + " millis");
            }
        });
    }

    /**
     * A timed request with OFF, zero delay and zero duration, used to cancel a scheduled timed
     * heat.
     */
    public void cancelTimedHeat() {
        gloveHelper.setHeatLevelTimed(HeatLevel.OFF, 0, 0, new ActionListener() {
            @Override
            public void onDeviceError(DeviceError deviceError) {
                Log.e(LOG_TAG, "action on alarm triggered error");
            }

            @Override
            public void onDone() {
            }
        });
    }

    /**
     * Callbacks may come from a non-UI thread, so the button redraw goes through runOnUiThread;
     * the flag itself is set at once.
     */
    public void setPowerState(boolean powerState) {
        powerOn = powerState;
        runOnUiThread(()->updatePowerButton(powerState));
    }

    /**
     * The left glove's current level is passed as the previous level for both gloves.
     */
    public void setHeatLevelFromPowerButton(HeatLevel heatLevel) {
        gloveHelper.setHeatLevel(heatLevel, new HeatLevelHandler(getLeftGloveState().getHeatLevel(), heatLevel, this));
    }

    /**
     * Picks one of four icons from two conditions: whether the tab is selected, and whether
     * timerManager has active alarms.
     */
    public void updateTimerIcon(boolean isClicked) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isClicked) {
                    if (timerManager.hasActiveAlarms()) {
                        navProgramming.setImageDrawable(getDrawable(R.drawable.ic_timer_on_active));
                    } else {
                        navProgramming.setImageDrawable(getDrawable(R.drawable.ic_timer_on));
                    }
                } else {
                    if (timerManager.hasActiveAlarms()) {
                        navProgramming.setImageDrawable(getDrawable(R.drawable.ic_timer_off_active));
                    } else {
                        navProgramming.setImageDrawable(getDrawable(R.drawable.ic_timer_off));
                    }
                }
            }
        });
    }

    /**
     * config needs at least three entries; the first three are passed in order and logged on
     * failure.
     */
    public void setHeatConfig(int[] config) {
        gloveHelper.setHeatConfig(config[0], config[1], config[2], new ActionListener() {
            @Override
            public void onDeviceError(DeviceError deviceError) {
                Bugsnag.notify(new Error(deviceError.toString()));
                Log.e(LOG_TAG, "Couldn't set left heat config " + config[0] + " " + config[1] + " " + config[2]);
            }

            @Override
            public void onDone() {
                Log.d(LOG_TAG, "HeatConf set");
            }
        });
    }

    /**
     * On a touch down outside the focused text field, clears its focus and hides the keyboard. The
     * event is always passed on to super, so the touch still reaches the view under it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            if(getCurrentFocus() instanceof EditText) {
                View w = getCurrentFocus();
                Rect r = new Rect();
                w.getGlobalVisibleRect(r);
                if (!r.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    w.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(w.getWindowToken(), 0);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Clears the programming alarms, then redraws the timer icon with its current selection. The
     * programming screen is refreshed only when it is the one on display.
     */
    @Override
    public void onAlarmDisabled() {
        Log.d(LOG_TAG, "OnAlarmDisabled");
        timerManager.clearProgrammationAlarms();
        updateTimerIcon(currentTab == 2);

        if(currentTab == 2 && activeFragment instanceof ProgrammationFragment) {
            ProgrammationFragment programmationFragment = (ProgrammationFragment) activeFragment;
            programmationFragment.refreshUi();
        }
    }

    /**
     * superEnabled is inherited from BaseActivity and sets whether the fragment is marked active
     * or inactive before it is told which glove reported.
     */
    @Override
    public void onBatteryStatus(PairOrientation pairOrientation) {
        super.onBatteryStatus(pairOrientation);

        if(activeFragment != null) {
            if(superEnabled) {
                activeFragment.onActive();
            } else activeFragment.onInactive();
            activeFragment.onOrientationSelected(pairOrientation);
        }
    }

    /**
     * Copies the level reported by one glove to the other glove, so both end up at the same level.
     */
    @Override
    public void onLevelStatus(PairOrientation pairOrientation) {
        super.onLevelStatus(pairOrientation);

        GloveState gloveState = pairOrientation == PairOrientation.LEFT ? getLeftGloveState() : getRightGloveState();

        HeatLevel heatLevel = gloveState.getHeatLevel();
        Log.w(LOG_TAG, "onlevel "+heatLevel);

        setPowerState(heatLevel != HeatLevel.OFF);

        if(pairOrientation == PairOrientation.LEFT) { applyHeatLevel(PairOrientation.RIGHT, heatLevel); }
        else { applyHeatLevel(PairOrientation.LEFT, heatLevel); }

        // Unlike onBatteryStatus, this call does not check activeFragment for null.
        activeFragment.onHeatLevelSelected(heatLevel);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PreferencesManager.getInstance(this.getApplicationContext()).setAppCameBack(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HeatLevelHandler.clearActivity();
    }

    /**
     * Toggles between OFF and HIGH. The fragment and power button change at once, before the
     * gloves answer. If the request fails, onHeatLevelError rolls them back.
     */
    public void onPowerPressed(View view) {
        if(powerOn) {
            HeatLevel heatLevelOff = HeatLevel.OFF;
            setHeatLevelFromPowerButton(heatLevelOff);
            activeFragment.onHeatLevelSelected(heatLevelOff);
            setPowerState(false);
        } else {
            HeatLevel heatLevelOn = HeatLevel.HIGH;
            setHeatLevelFromPowerButton(heatLevelOn);
            activeFragment.onHeatLevelSelected(heatLevelOn);
            setPowerState(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reconnects only when a helper exists but is not connected, and shows the connection
        // dialog while connecting.
        if(gloveHelper != null && !gloveHelper.isConnected()) {
            connectToGloves();
            showConnectionDialog();
        }

        // Registers this activity as the target for HeatLevelHandler results; onDestroy clears it
        // again.
        HeatLevelHandler.setActivity(this);

        // Only an arrival from pairing sets the extra. It is removed so later resumes skip this.
        if (getIntent().getBooleanExtra("comeFromUnpacking", false)) {
            getIntent().removeExtra("comeFromUnpacking");
            gloveHelper.enableUnpackingMode(false);
            gloveHelper.setHeatLevel(HeatLevel.HIGH, new HeatLevelHandler(getLeftGloveState().getHeatLevel(), HeatLevel.HIGH, this));
        }

        startRequiredUpdate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "OnStart main");
    }

    @Override
    public void onDisconnected(PairOrientation pairOrientation) {
        super.onDisconnected(pairOrientation);
    }

    @Override
    public void onConnectionLost(PairOrientation pairOrientation) {
        super.onConnectionLost(pairOrientation);
    }

    /**
     * Keeps the two gloves in line and then updates the power button and the active fragment from
     * the reporting glove.
     */
    @Override
    public void onStatus(PairOrientation pairOrientation) {
        super.onStatus(pairOrientation);

        GloveState gloveState = pairOrientation == PairOrientation.LEFT ? getLeftGloveState() : getRightGloveState();
        GloveState otherGloveState = pairOrientation == PairOrientation.LEFT ? getRightGloveState() : getLeftGloveState();

        // Once both gloves reported, push this glove's level to the pair when the levels differ
        if(gloveHelper.isReady()) {
            Log.d(LOG_TAG, "OnStatus helper is ready");
            if (bothGlovesReady.getAndSet(true)) {
                Log.d(LOG_TAG, "OnStatus both ready");
                // No push when the levels already match, or when this glove is at BOOST and the
                // other is OFF. Any other mismatch sends this glove's level.
                if((gloveState.getHeatLevel() == HeatLevel.BOOST && otherGloveState.getHeatLevel() == HeatLevel.OFF) || gloveState.getHeatLevel() == otherGloveState.getHeatLevel()) { }
                else {
                    applyHeatLevel(pairOrientation, gloveState.getHeatLevel());
                    // Resets the flag, so the next two ready statuses compare the levels again.
                    bothGlovesReady.set(false);
                }
            }
        }

        setPowerState(gloveState.getHeatLevel() != HeatLevel.OFF);

        Log.w(LOG_TAG, "OnStatus "+gloveState.getHeatLevel()+" for orientation "+pairOrientation);
        // The fragment is updated when nothing is pending or the other glove is pending. A status
        // from the pending glove itself only clears pendingOrientation.
        if(pendingOrientation == null || (pairOrientation == PairOrientation.LEFT && pendingOrientation == PairOrientation.RIGHT) || (pairOrientation == PairOrientation.RIGHT && pendingOrientation == PairOrientation.LEFT)) {
            if(activeFragment != null) {
                activeFragment.onHeatLevelSelected(gloveState.getHeatLevel());
                activeFragment.onOrientationSelected(pairOrientation);
            } else {
                Log.w(LOG_TAG, "onStatus : activeFragment null, cannot update HeatLevel");
            }
        } else {
            pendingOrientation = null;
        }
    }

    @Override
    public void onConnected(PairOrientation pair, BLEHeatingGlove bleHeatingGlove, boolean registered) {
        Log.i(LOG_TAG, "OnConnected : Main");
        super.onConnected(pair, bleHeatingGlove,registered);

        // Only the log line differs: the left glove arriving while the right is connected, the
        // right arriving while the left is connected, or any other case.
        if(pair == PairOrientation.LEFT && gloveHelper.isConnected(PairOrientation.RIGHT)) {
            Log.d(LOG_TAG, "Main : 1 - OnConnected " + pair + " with heat level "+bleHeatingGlove.getGloveState().getHeatLevel());
        } else if(gloveHelper.isConnected(PairOrientation.LEFT) && pair == PairOrientation.RIGHT) {
            Log.d(LOG_TAG, "Main : 2 - OnConnected " + pair + " with heat level "+bleHeatingGlove.getGloveState().getHeatLevel());
        } else {
            Log.d(LOG_TAG, "Main : 3 - OnConnected " + pair + " with heat level "+bleHeatingGlove.getGloveState().getHeatLevel());
        }
    }

    @Override
    public void onReconnecting(PairOrientation pair) {
        super.onReconnecting(pair);

        Log.d(LOG_TAG, "OnReconnecting Main "+pair);
        activeFragment.onOrientationSelected(pair);

        // runOnUiThread runs the dialog code directly on the UI thread, or posts it there from any
        // other thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConnectionDialog();
            }
        });
    }

    @Override
    public void onNoDeviceFound() {
        super.onNoDeviceFound();
    }

    /**
     * Reuses the one dialog created in onCreate and replaces its content each time. Its button
     * opens the dealers page and its close control dismisses it.
     */
    public void showPopIn(View view) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setContentView(R.layout.cable_pop_in);
                // A transparent window background, so only the layout's own background shows.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                dialog.findViewById(R.id.pop_in_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openDealersPage();
                    }
                });

                dialog.findViewById(R.id.pop_in_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Shows the tutorial but does not assign activeFragment or currentTab, so later callbacks
     * still reach the fragment that was active before.
     */
    public void showTutorial(View view) {
        fragmentNavigator.show(this, GloveFragment.class, R.id.main_fragment_layout);
    }
}
