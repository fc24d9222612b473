package com.telberia.furyheatsystem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telberia.apps_android_furygan_ui.R;
import com.telberia.device.enums.PairOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.glove.setup.DeviceConnectionHandler;

/** The connection dialog, the lost-connection popup and the no-device dialog with its retry. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionScreenTest extends MainScreenTest {

    @Test
    public void connectionDialogShownWhileAGloveReconnects() throws Exception {
        gloves.left().dropLink();
        waitFor(this::connectionDialogShowing);
        assertEquals(activity.getString(R.string.connecting), message((AlertDialog) activity.connectionDialog.getDialog()));
        waitFor(() -> helper().isReady() && !connectionDialogShowing());
    }

    @Test
    public void gloveSwitchedOffShowsTheLostPopupAndReconnectsWhenOn() throws Exception {
        gloves.left().switchOff(0); // battery low
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals(activity.getString(R.string.lost), ((TextView) popup.getContentView().findViewById(R.id.warning_message)).getText().toString());
        waitFor(() -> !popup.isShowing());

        // A glove that switched itself off is let go; the screen connects both again when it comes back to the front.
        gloves.left().switchOn();
        controller.pause().resume();
        waitFor(this::started);
        tap(R.id.upper_arrow, 1);
    }

    /** Guards a mended break: coming back while Bluetooth was off held the UI thread until it was on. */
    @Test
    public void comingBackWithBluetoothOffLeavesTheScreenFree() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        controller.pause();
        waitFor(() -> !helper().isConnected());
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        // Bluetooth comes on by itself at the tests' bound, which frees a resume that waits for it.
        Thread bound = new Thread(() -> {
            try {
                Thread.sleep(20000);
                shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
            } catch (InterruptedException e) {
                // Resumed in time.
            }
        });
        bound.start();
        controller.resume();
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        bound.interrupt();
    }

    @Test
    public void lostGloveShowsTheNoDeviceDialogThatRetries() throws Exception {
        report(() -> new DeviceConnectionHandler(activity).onLost(PairOrientation.LEFT));
        waitFor(() -> activity.noDeviceDialog.getDialog() != null && activity.noDeviceDialog.getDialog().isShowing());
        AlertDialog noDevice = (AlertDialog) activity.noDeviceDialog.getDialog();
        assertEquals(activity.getString(R.string.no_device), message(noDevice));

        noDevice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> helper().isReady());
    }

    /**
     * Hands a report of the device layer to the screen's relay on another thread, as the device
     * layer does: a lost glove is reported only after a long registration wait.
     */
    private static void report(Runnable report) throws InterruptedException {
        Thread thread = new Thread(report);
        thread.start();
        thread.join();
        idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
