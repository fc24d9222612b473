/*
 * Shows the glove heat level and lets the user change it from a circular seek bar, two arrow
 * buttons or host-activity callbacks. Each change updates heatLevel and then goes through
 * updateHeatLevelDisplay, which swaps the level label and drives three LED images. Levels below
 * BOOST get a fixed LED pattern, BOOST gets a chase thread and higher levels get a pulse thread,
 * and each thread posts its image changes to the UI thread until it is interrupted. The arrows and
 * seek-bar selections share the inputReady flag, which a cooldown thread sets again after 200 ms,
 * and input that arrives in between is dropped.
 */
package com.telberia.furyheatsystem;

import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.enums.PairOrientation;
import com.telberia.device.features.process.GloveState;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.furyheatsystem.customUI.CircleSeekBar;
import com.telberia.furyheatsystem.customUI.GloveView;

import java.util.concurrent.atomic.AtomicBoolean;

public class MyGlovesFragment extends BaseFragment implements CircleSeekBar.HeatLevelListener {

    private static final String LOG_TAG = MyGlovesFragment.class.getName();

    private GloveView leftGloveView;
    private GloveView rightGloveView;

    private CircleSeekBar heatSeekBar;
    /**
     * Two labels take turns: the hidden one gets the new text and animates in while the shown one
     * animates out, and currentTextIndex marks the one on screen.
     */
    private TextView[] levelTexts = new TextView[2];
    private int currentTextIndex = 0;
    /**
     * Indexed by position in the level's LED config, so no config may be longer than three.
     */
    private ImageView[] ledViews = new ImageView[3];
    private HeatLevel heatLevel = HeatLevel.OFF;
    /**
     * Cleared by the first input that gets through and set again by startClickCooldown, so only
     * one level change is accepted per cooldown.
     */
    private AtomicBoolean inputReady = new AtomicBoolean(true);
    /**
     * The one LED animation thread that may be running, and it is interrupted before any
     * replacement is started so two threads never write the LEDs at once.
     */
    private Thread blinkThread;
    private Animation topEntranceAnim;
    private Animation bottomExitAnim;
    private Animation bottomEntranceAnim;
    private Animation topExitAnim;
    private LinearLayout superBoostLayout;

    // Blinks all LEDs together.
    private Thread createPulseThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // on flips between 1 and 0 on each pass, so every LED in the config shows the same
                // state: all on, then all off 500 ms later, and so on.
                int on = 0;

                while (!Thread.interrupted()) {
                    // heatLevel is read again on each pass, so a level change while the thread
                    // runs changes how many LEDs it drives.
                    int ledCount = heatLevel.getConfig().length;

                    for (int i = 0; i < ledCount; i++) {

                        int finalI = i;
                        int ledState = on;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ledViews[finalI].setImageDrawable(ContextCompat.getDrawable(activity, ledState == 1 ? R.drawable.ic_motif_led_on : R.drawable.ic_motif_led_off));
                            }
                        });
                    }
                    on++;
                    on %= 2;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // An interrupt during sleep clears the interrupted flag, so the loop has
                        // to be left here because the while test would not see it.
                        break;
                    }
                }
            }
        });
    }

    // Lights one LED at a time in turn.
    private Thread createChaseThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // on cycles through 0 to length-1 and only the LED at that index is lit, so with
                // three LEDs the order is 0, 1, 2, 0 with a 250 ms step.
                int on = 0;
                while (!Thread.interrupted()) {
                    int[] ledsState = heatLevel.getConfig();
                    for (int i = 0; i < ledsState.length; i++) {
                        int finalI = i;
                        int finalOn = on;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ledViews[finalI].setImageDrawable(ContextCompat.getDrawable(activity,
                                        finalI == finalOn ? R.drawable.ic_motif_led_on : R.drawable.ic_motif_led_off));
                            }
                        });
                    }
                    on++;
                    on %= ledsState.length;
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
    }

    private void decreaseLevel() {
        // Level 0 is the floor, so pressing down at OFF changes nothing and does not flag the
        // session.
        if (heatLevel.getLevel() == 0)
            return;
        // Steps down by one, updates the seek bar and the activity, then runs the display with
        // top=false so the new label comes in from the bottom.
        heatLevel = HeatLevel.from(heatLevel.getLevel() - 1);
        heatSeekBar.setHeatLevel(heatLevel);
        activity.setHeatLevelFromPowerButton(heatLevel);
        updateHeatLevelDisplay(false);
        appSession.setLevelChanged(true);
    }

    private void increaseLevel() {
        // Without super boost, a press at BOOST shows the pop-in and leaves the level unchanged.
        if (!activity.superEnabled && heatLevel == HeatLevel.BOOST) {
            activity.showPopIn(null);
            return;
        }
        // The result is capped at SUPERBOOST, so a press at SUPERBOOST keeps the level but still
        // runs the seek-bar, activity and display updates.
        heatLevel = HeatLevel.from(Math.min(heatLevel.getLevel() + 1, HeatLevel.SUPERBOOST.getLevel()));
        heatSeekBar.setHeatLevel(heatLevel);
        activity.setHeatLevelFromPowerButton(heatLevel);
        updateHeatLevelDisplay(true);
        appSession.setLevelChanged(true);
    }

    // Re-enables level input after a short delay.
    private void startClickCooldown() {
        // The 200 ms sleep runs off the UI thread, and the finally block sets inputReady again
        // even if the sleep is interrupted, so input can never stay locked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    inputReady.set(true);
                }
            }
        }).start();
    }

    private void animateVisibility(final TextView view, final int visibility) {
        Fade transition = new Fade();
        transition.setDuration(180);
        transition.addTarget(view);
        ViewGroup parent = (ViewGroup) view.getParent();
        // The delayed transition must begin on the parent before the visibility change so that the
        // change is faded over 180 ms and not applied at once.
        TransitionManager.beginDelayedTransition(parent, transition);
        view.setVisibility(visibility);
    }

    private void updateHeatLevelDisplay(final boolean top) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, with index 0 shown, label 1 gets the new text and the seek bar's
                // colour, label 0 animates out, label 1 animates in, and the index becomes 1.
                levelTexts[(currentTextIndex + 1) % 2].setText(heatLevel.toString().toUpperCase());
                levelTexts[(currentTextIndex + 1) % 2].setTextColor(heatSeekBar.getCurrentColor());
                // With top=true the old label leaves through the bottom and the new one comes from
                // the top, and with top=false the reverse happens.
                levelTexts[currentTextIndex].startAnimation(top ? bottomExitAnim : topExitAnim);
                animateVisibility(levelTexts[currentTextIndex], View.GONE);
                levelTexts[(currentTextIndex + 1) % 2].startAnimation(top ? topEntranceAnim : bottomEntranceAnim);
                animateVisibility(levelTexts[(currentTextIndex + 1) % 2], View.VISIBLE);
                currentTextIndex = (currentTextIndex + 1) % 2;

                if (blinkThread != null) {
                    blinkThread.interrupt();
                }
                // Power is reported as on for any level above 0.
                activity.setPowerState(heatLevel.getLevel() > 0);

                // A config entry above 0 means that LED is lit, and the images are set directly
                // because no thread runs below BOOST.
                if (heatLevel.getLevel() < HeatLevel.BOOST.getLevel()) {
                    int[] ledsState = heatLevel.getConfig();
                    for (int i = 0; i < ledsState.length; i++) {
                        if (ledsState[i] > 0)
                            ledViews[i].setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_motif_led_on));
                        else
                            ledViews[i].setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_motif_led_off));
                    }
                } else {
                    if (heatLevel == HeatLevel.BOOST)
                        blinkThread = createChaseThread();
                    else
                        blinkThread = createPulseThread();
                    blinkThread.start();
                }
            }
        });
    }

    @Override
    public void onHeatLevelChanged(HeatLevel level) {
        // Changes from the seek bar are ignored unless the gloves are connected.
        if (activity.gloveHelper.isConnected()) {
            // Without super boost, a SUPERBOOST request is held at BOOST and the pop-in is shown,
            // but the seek bar itself is not moved back here.
            if (!activity.superEnabled && level == HeatLevel.SUPERBOOST) {
                heatLevel = HeatLevel.BOOST;
                updateHeatLevelDisplay(true);
                activity.showPopIn(null);
            } else if (heatLevel != level) {
                // When the new level is equal to or above the old one, the label comes in from the
                // top.
                boolean top = (level.getLevel() - heatLevel.getLevel()) >= 0;
                heatLevel = level;
                updateHeatLevelDisplay(top);
            }
            // The session flag and the activity are updated even when the level did not change.
            appSession.setLevelChanged(true);
            activity.setHeatLevelFromPowerButton(heatLevel);
        }

    }

    @Override
    public void onInactive() {
        Log.d(LOG_TAG, "disable super");
        // May be called when there is no activity or view yet, so each step is guarded, and the
        // overlay is shown while super boost is locked.
        if ( activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (superBoostLayout != null)
                        superBoostLayout.setVisibility(View.VISIBLE);
                }
            });

        // Unlike the overlay, the seek bar is changed on the calling thread.
        if (heatSeekBar != null)
            heatSeekBar.disableSuperBoost();
    }

    @Override
    public void onActive() {
        Log.d(LOG_TAG, "enable super");
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( superBoostLayout != null)
                        superBoostLayout.setVisibility(View.GONE);
                }
            });

        if (heatSeekBar != null)
            heatSeekBar.enableSuperBoost();
    }

    @Override
    public void onOrientationSelected(final PairOrientation orientation) {
        if (activity == null)
            return;
        // The glove state is read on the calling thread, and only the battery view update is
        // posted to the UI thread.
        final GloveState state = orientation == PairOrientation.LEFT ? activity.getLeftGloveState() : activity.getRightGloveState();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (orientation == PairOrientation.LEFT)
                    leftGloveView.updateBattery(state);
                else
                    rightGloveView.updateBattery(state);
            }
        });
    }

    @Override
    public void onHeatLevelSelected(final HeatLevel level) {
        if (activity == null)
            return;
        Log.d(LOG_TAG, "OnUpdateLevel received level " + level);
       // Uses the same inputReady gate as the arrows, so a selection made during an arrow
       // cooldown, or during another selection's cooldown, is dropped.
       if (inputReady.getAndSet(false)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "OnUpdateLevel - CurrentLevel : " + heatLevel + " HeatLevel : " + level);
                    if (heatLevel != level) {
                        // The seek bar is moved and top is worked out from the old heatLevel
                        // before the new level is stored.
                        heatSeekBar.setHeatLevel(level);
                        boolean top = (level.getLevel() - heatLevel.getLevel()) >= 0;
                        heatLevel = level;
                        updateHeatLevelDisplay(top);
                    }
                }
            });
            startClickCooldown();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_gloves, container, false);
        superBoostLayout = v.findViewById(R.id.super_boost_layout);
        // The overlay is shown only while super boost is locked, so a tap on it opens the pop-in.
        superBoostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showPopIn(null);
            }
        });
        heatSeekBar = v.findViewById(R.id.heat_select_circle);
        heatSeekBar.setListener(this);
        leftGloveView = v.findViewById(R.id.left_glove_view);
        rightGloveView = v.findViewById(R.id.right_glove_view);
        v.findViewById(R.id.lower_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputReady.getAndSet(false)) {
                    decreaseLevel();
                    startClickCooldown();
                }
            }
        });
        v.findViewById(R.id.upper_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputReady.getAndSet(false)) {
                    increaseLevel();
                    startClickCooldown();
                }
            }
        });

        ledViews[0] = v.findViewById(R.id.led_one);
        ledViews[1] = v.findViewById(R.id.led_two);
        ledViews[2] = v.findViewById(R.id.led_three);

        levelTexts[0] = v.findViewById(R.id.heat_level_text);
        levelTexts[1] = v.findViewById(R.id.heat_level_text2);

        topEntranceAnim = AnimationUtils.loadAnimation(getContext(), R.anim.heat_top_entrance);
        topEntranceAnim.setDuration(200);
        bottomExitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.heat_bottom_exit);
        bottomExitAnim.setDuration(200);
        bottomEntranceAnim = AnimationUtils.loadAnimation(getContext(), R.anim.heat_bottom_entrance);
        bottomEntranceAnim.setDuration(200);
        topExitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.heat_top_exit);
        topExitAnim.setDuration(200);

        // Both labels are fixed to the measured width of the longest label text so that swapping
        // labels never resizes the layout.
        float width = levelTexts[0].getPaint().measureText("SUPERBOOST", 0, 10);
        ViewGroup.LayoutParams params = levelTexts[0].getLayoutParams();
        params.width = Math.round(width);
        levelTexts[0].setLayoutParams(params);

        params = levelTexts[1].getLayoutParams();
        params.width = Math.round(width);
        levelTexts[1].setLayoutParams(params);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a connection the screen keeps its previous level and LEDs.
        if (activity.gloveHelper.isConnected()) {
            // The level shown is taken from the left glove state only.
            HeatLevel level = activity.getLeftGloveState().getHeatLevel();
            // The activity also refreshes superEnabled on status. onActive runs before setHeatLevel,
            // so the seek bar has super boost enabled before the stored level is applied.
            if (activity.gloveHelper.isSuperEnabled()) {
                activity.superEnabled = true;
                onActive();
            }
            heatSeekBar.setHeatLevel(level);
            heatLevel = level;
            // Runs the full display update, which also restarts any BOOST or SUPERBOOST LED thread
            // that onDestroyView stopped.
            updateHeatLevelDisplay(true);

            leftGloveView.updateBattery(activity.getLeftGloveState());
            rightGloveView.updateBattery(activity.getRightGloveState());
        }
    }

    /**
     * Stops the LED animation with the views it drives; onResume starts it again through
     * updateHeatLevelDisplay.
     */
    @Override
    public void onDestroyView() {
        if (blinkThread != null)
            blinkThread.interrupt();
        super.onDestroyView();
    }
}
