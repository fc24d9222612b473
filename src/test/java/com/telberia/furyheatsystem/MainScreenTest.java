package com.telberia.furyheatsystem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.devicemanagement.HeatingGlovesHelper;
import com.telberia.device.features.process.HeatLevel;
import com.telberia.stubs.GlovePair;
import com.telberia.testing.StandIns;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.core.HeatingGlovesManager;

/**
 * Starts MainActivity with the glove-pair stand-in (and the cloud stand-in on this machine) and
 * waits until both gloves are ready. Subclasses drive the screens by their controls.
 */
public abstract class MainScreenTest {
    private static final long TIMEOUT_MS = 20000;

    protected Application app;
    protected GlovePair gloves;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void startMainActivity() throws Exception {
        StandIns.install();
        app = RuntimeEnvironment.getApplication();
        gloves = GlovePair.install(app);
        setUpGloves();
        controller = open(MainActivity.class, startIntent());
        activity = controller.get();
        waitFor(this::started);
        // The first reports of the gloves hold the heat tab's 200 ms input gate; a user taps later.
        settle(500);
    }

    @After
    public void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = opened.get(i);
            Lifecycle.State state = ((androidx.lifecycle.LifecycleOwner) screen.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                screen.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                screen.stop();
            }
            if (state != Lifecycle.State.DESTROYED) {
                screen.destroy();
            }
        }
        HeatingGlovesManager.getInstance().release();
        idle();
    }

    /** Runs before MainActivity starts. */
    protected void setUpGloves() {
    }

    protected Intent startIntent() {
        return new Intent(app, MainActivity.class);
    }

    /** What the setup waits for once MainActivity is up: both gloves ready, and the screen settled. */
    protected boolean started() {
        return helper().isReady() && !connectionDialogShowing();
    }

    protected <A extends Activity> ActivityController<A> open(Class<A> type, Intent intent) {
        ActivityController<A> screen = Robolectric.buildActivity(type, intent);
        opened.add(screen);
        screen.setup();
        idle();
        return screen;
    }

    protected HeatingGlovesHelper helper() {
        return HeatingGlovesManager.getInstance().getHelper();
    }

    /** Whether the heat tab takes a level now: its input gate, shut for 200 ms after each level, is open. */
    protected boolean takesInput() {
        return ReflectionHelpers.<AtomicBoolean>getField(shown(), "inputReady").get();
    }

    /**
     * Taps a heat arrow until the heat tab has taken the level, as a user taps again when a report
     * of the gloves has shut the input gate; then waits until both gloves run the level and the
     * gate opens again.
     */
    protected void tap(int arrow, int level) throws InterruptedException {
        waitFor(() -> {
            if (takesInput() && ReflectionHelpers.getField(shown(), "heatLevel") != HeatLevel.from(level)) {
                click(arrow);
            }
            return gloves.left().heatLevel() == level && gloves.right().heatLevel() == level;
        });
        waitFor(this::takesInput);
    }

    protected boolean connectionDialogShowing() {
        return activity.connectionDialog.getDialog() != null && activity.connectionDialog.getDialog().isShowing();
    }

    /** Runs the main looper, its clock following the real one, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, TIMEOUT_MS);
    }

    /** As waitFor, with a longer bound for what takes longer, such as a firmware update. */
    protected static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** Lets the gloves and the main looper run for a while. */
    protected static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void openTab(int navId) {
        click(navId);
        idle();
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout);
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view under root that shows the given string, such as a button without an id. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the drawable was loaded from the given resource. */
    protected static boolean shows(Drawable drawable, int res) {
        return drawable != null && shadowOf(drawable).getCreatedFromResId() == res;
    }
}
