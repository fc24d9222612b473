/*
 * Runs two ackable features together and reports to one listener after both have called back. The
 * first callback only sets a shared flag; the second finds the flag set and resolves. An error
 * from either feature is stored, and if one was stored the combined result is onDeviceError,
 * otherwise onDone. The constructor starts both features at once.
 */
package com.telberia.device.features.process;

import android.util.Log;

import com.telberia.device.features.process.ackable.AckableFeature;
import com.telberia.device.features.process.errors.DeviceError;
import com.telberia.device.features.process.listener.ActionListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class DualDeviceFeature {

    private final static String TAG = DualDeviceFeature.class.getSimpleName();

    private AckableFeature feature1;
    private AckableFeature feature2;

    private ActionListener actionListener;
    private AtomicBoolean once;
    private DeviceError error;


    public DualDeviceFeature(AckableFeature feature1, AckableFeature feature2, ActionListener actionListener) {
        this.feature1 = feature1;
        this.feature2 = feature2;
        this.actionListener = actionListener;

        this.once = new AtomicBoolean(false);

        start();
    }

    private void onDone() {
        // getAndSet returns false on the first callback and true on the second, so resolve runs on
        // the second.
        if (once.getAndSet(true)) {
            resolve();
        }
    }

    private void onError(DeviceError error) {

        Log.e(TAG, "onDeviceError " + error.toString());

        // A later error replaces an earlier one, so when both features fail, the second error is
        // reported.
        this.error = error;

        if (once.getAndSet(true)) {
            resolve();
        }
    }

    private void resolve() {
        // For example, if feature1 fails and feature2 finishes, the listener gets feature1's error
        // even though the last callback was onDone.
        if (error != null) actionListener.onDeviceError(error);
        else actionListener.onDone();
    }

    private void start() {
        // Both listeners are set before either execute call, so no early callback is lost.
        feature1.setActionListener(new ActionListener() {
            @Override
            public void onDone() {
                DualDeviceFeature.this.onDone();
            }

            @Override
            public void onDeviceError(DeviceError error) {
                DualDeviceFeature.this.onError(error);
            }
        });
        feature2.setActionListener(new ActionListener() {
            @Override
            public void onDone() {
                DualDeviceFeature.this.onDone();
            }

            @Override
            public void onDeviceError(DeviceError error) {
                DualDeviceFeature.this.onError(error);
            }
        });

        feature1.execute();
        feature2.execute();
    }
}
