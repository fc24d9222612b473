/*
 * The README's start command, not a test: it starts the app in its host here, Robolectric, from
 * the launcher, with the glove pair, NTP and cloud stand-ins on this machine. It lets the app run
 * for a bounded time, prints what each screen that opens shows and saves a screenshot of it under
 * target/screens, and stops by itself. First run: unpaired gloves, so the pairing screen; then a
 * second start with the pair recorded as paired.
 */
package com.telberia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telberia.furyheatsystem.MainActivity;
import com.telberia.furyheatsystem.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.core.HeatingGlovesManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final long RUN_MILLIS = Long.getLong("run.seconds", 40) * 1000;
    private int screens = 0;

    public static void main(String[] args) throws Exception {
        try (NtpServer ntp = new NtpServer(0).start(); CloudServer cloud = new CloudServer(0).start()) {
            System.setProperty("ntp.server", "127.0.0.1");
            System.setProperty("ntp.port", String.valueOf(ntp.getPort()));
            System.setProperty("cloud.domain", cloud.getBaseUrl());
            System.setProperty("cloud.probe.host", "127.0.0.1");
            System.setProperty("cloud.probe.port", String.valueOf(cloud.getPort()));
            Result result = JUnitCore.runClasses(StartApp.class);
            for (Failure failure : result.getFailures()) {
                System.out.println(failure.getTrace());
            }
            for (CloudServer.Request request : cloud.getRequests()) {
                System.out.println("cloud stand-in received: " + request.method + " " + request.path);
            }
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        GlovePair pair = GlovePair.install(application);
        pair.left().setPaired(false);
        pair.right().setPaired(false);
        pair.left().announceLog(30);
        System.out.println("== First start, gloves not paired");
        start(application);
        System.out.println("== Second start, the pair recorded as paired");
        start(application);
    }

    /** Follows the screens the launcher opens until MainActivity has both gloves, or time is up. */
    private void start(Application application) throws Exception {
        ActivityController<? extends Activity> current = open(Robolectric.buildActivity(SplashActivity.class));
        long deadline = System.currentTimeMillis() + RUN_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(application).getNextStartedActivity();
            if (next != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current.pause();
                ActivityController<? extends Activity> opened = open(Robolectric.buildActivity(type, next));
                // Each screen is destroyed as soon as the next one opens, whether or not it called
                // finish(), unlike Android, which keeps a stopped activity on its back stack until
                // it finishes or the system reclaims it.
                current.stop().destroy();
                current = opened;
            } else if (current.get() instanceof MainActivity && HeatingGlovesManager.getInstance().getHelper().isReady()) {
                settle(3000);
                System.out.println("Both gloves connected and ready.");
                show(current.get());
                break;
            }
            Thread.sleep(50);
        }
        current.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<? extends Activity> open(ActivityController<? extends Activity> controller) throws Exception {
        controller.setup();
        settle(1000);
        show(controller.get());
        return controller;
    }

    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Prints the screen's visible texts and the state of its controls, then saves a screenshot. */
    private void show(Activity activity) {
        String name = activity.getClass().getSimpleName();
        System.out.println("-- Screen " + name);
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("  dialog " + fragment.getClass().getSimpleName() + ":");
                    print(dialog.getWindow().getDecorView(), "    ");
                }
            }
        }
        screenshot(root, String.format("%02d-%s.png", ++screens, name));
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String state = view.isEnabled() ? "" : " (disabled)";
            if (view instanceof CompoundButton) {
                state += ((CompoundButton) view).isChecked() ? " (on)" : " (off)";
            }
            System.out.println(indent + view.getClass().getSimpleName() + id + ": \"" + ((TextView) view).getText() + "\"" + state);
        } else if (view instanceof ProgressBar) {
            System.out.println(indent + view.getClass().getSimpleName() + id + ": " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
        } else if (view instanceof ImageView && !id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + (view.isSelected() ? " (selected)" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }

    private void screenshot(View root, String file) {
        try {
            File folder = new File("target/screens");
            folder.mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(folder, file))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: target/screens/" + file);
        } catch (Throwable e) {
            System.out.println("  no screenshot: " + e);
        }
    }
}
