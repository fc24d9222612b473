/*
 * Robolectric tests of the launcher's two routes and of first pairing. SplashActivity starts
 * UnpackingActivity until PreferencesManager holds the paired flag, and MainActivity after that.
 * Pairing two unpaired gloves through UnpackingActivity starts MainActivity with the
 * comeFromUnpacking extra, pairs both gloves and leaves the helper connected. Each test gets a
 * fresh GlovePair, and the shared HeatingGlovesManager instance is released after it. nextStarted
 * idles the main looper until the application shadow reports a started activity.
 */
package com.telberia.furyheatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.telberia.stubs.Glove;
import com.telberia.stubs.GlovePair;
import com.telberia.testing.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import app.alarms.PreferencesManager;
import app.core.HeatingGlovesManager;

/**
 * The start: the launcher's two routes, and pairing a new pair of gloves.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application application;
    private GlovePair gloves;

    @Before
    public void setUp() {
        // Loading StandIns runs its static block, which sets the cloud properties; that has to
        // happen before any app class reads them.
        StandIns.install();
        application = RuntimeEnvironment.getApplication();
        gloves = GlovePair.install(application);
    }

    @After
    public void tearDown() {
        // The first test shows that the launcher initializes this instance, so each test releases
        // it.
        HeatingGlovesManager.getInstance().release();
    }

    @Test
    public void launcherOpensPairingUntilPairedThenTheGloves() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // No paired flag is set yet, so the launcher routes to pairing.
        assertEquals(UnpackingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(HeatingGlovesManager.getInstance().isInitialized());

        // Only the stored flag changes between the two launches, and that flips the route.
        PreferencesManager.getInstance(application).setPaired(true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void pairingGivesTheGlovesTheirSidesAndOpensTheGloves() {
        // Both gloves start unpaired, so pairing has to pair them and assign their sides.
        gloves.left().setPaired(false);
        gloves.right().setPaired(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The intent that the splash screen started is the one that opens the pairing screen.
        Robolectric.buildActivity(UnpackingActivity.class, nextStarted()).setup();

        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("comeFromUnpacking", false));
        assertTrue(PreferencesManager.getInstance(application).isPaired());
        assertTrue(gloves.left().isPaired() && gloves.right().isPaired());
        // Checking the sum lets either glove take either side; each must still end up with its
        // own.
        assertEquals(Glove.LEFT + Glove.RIGHT, gloves.left().side() + gloves.right().side());
        assertTrue(HeatingGlovesManager.getInstance().getHelper().isConnected());
    }

    /** Guards a mended break: a system font above 1.1 gave the screen the display's physical dpi as its density. */
    @Test
    public void largeFontKeepsTheScreenDensity() {
        int density = application.getResources().getDisplayMetrics().densityDpi;
        // A physical dpi 1.5 times the density keeps the two values apart, so a density taken from
        // xdpi would show.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setXdpi(density * 1.5f);
        RuntimeEnvironment.setFontScale(1.3f);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A font scale of 1.3 is capped to 1.1.
        assertEquals(1.1f, splash.getResources().getConfiguration().fontScale, 0.001f);
        assertEquals(density, splash.getResources().getConfiguration().densityDpi);
    }

    /** Runs the main looper until an activity is started, for at most 15 s. */
    private Intent nextStarted() {
        long end = System.currentTimeMillis() + 15000;
        Intent next;
        // Returns null if nothing starts within 15 s of wall clock.
        while ((next = shadowOf(application).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return next;
    }
}
