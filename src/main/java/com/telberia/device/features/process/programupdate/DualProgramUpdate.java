/*
 * Runs two program updates side by side and reports them to one UpdateDeviceListener as a single
 * update. The constructor gives each ProgramUpdate its own handler and calls execute on both. The
 * handlers forward completion, errors and progress back here. Progress is the mean of the two
 * sides. The listener gets onDone or onUpdateError after the second report, through the shared
 * once flag.
 */
package com.telberia.device.features.process.programupdate;

import android.util.Log;

import androidx.annotation.NonNull;

import com.telberia.device.enums.UpdateError;
import com.telberia.device.features.process.dataupload.FirmwareUpdateError;
import com.telberia.device.features.process.dataupload.FirmwareUpdateListener;
import com.telberia.device.model.listeners.UpdateDeviceListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class DualProgramUpdate {

    private static final String TAG = DualProgramUpdate.class.getSimpleName();

    /**
     * Latest step progress of each side, kept so every progress report can send the mean of both.
     */
    private double progress1 = 0f;
    private double progress2 = 0f;
    private ProgramUpdate programUpdate1;
    private ProgramUpdate programUpdate2;
    private UpdateDeviceListener updateDeviceListener;
    /**
     * Last error reported by either side; if both fail, the later one is what resolve reports.
     */
    private UpdateError error;
    private AtomicBoolean once;

    public DualProgramUpdate(ProgramUpdate programUpdate1, ProgramUpdate programUpdate2, UpdateDeviceListener updateDeviceListener) {
        this.programUpdate1 = programUpdate1;
        this.programUpdate2 = programUpdate2;
        this.updateDeviceListener = updateDeviceListener;
        once = new AtomicBoolean(false);

        start();
    }

    /**
     * Runs on the second report only, so error already holds whatever either side stored; one
     * failed side is enough for onUpdateError.
     */
    private void resolve() {
        if (error != null) {
            updateDeviceListener.onUpdateError(error);
        } else {
            updateDeviceListener.onDone();
        }
    }

    private void start() {
        programUpdate1.setFirmwareUpdateListener(new ProgramUpdateHandler(this, true));
        programUpdate2.setFirmwareUpdateListener(new ProgramUpdateHandler(this, false));
        programUpdate1.execute();
        programUpdate2.execute();
    }

    private class ProgramUpdateHandler extends FirmwareUpdateListener {

        private DualProgramUpdate dualProgramUpdate;
        /**
         * True for the handler given to programUpdate1, so onProgress knows which slot to update.
         */
        private boolean isFirst;
        // Each side reports once, so the two reports that resolve come from both sides.
        private final AtomicBoolean reported = new AtomicBoolean(false);

        ProgramUpdateHandler(DualProgramUpdate dualProgramUpdate, boolean isFirst) {
            this.dualProgramUpdate = dualProgramUpdate;
            this.isFirst = isFirst;
        }

        @Override
        public void onCompleted() {
            if (!reported.getAndSet(true))
                dualProgramUpdate.onCompleted();
        }

        @Override
        public void onError(@NonNull FirmwareUpdateError error) {
            if (reported.getAndSet(true))
                return;
            // A lost connection is reported as UNEXPECTED_ERROR; every other firmware error is
            // mapped by UpdateError.fromFirmwareUpdateError.
            if (error == FirmwareUpdateError.CONNECTION_LOST) {
                dualProgramUpdate.onError(UpdateError.UNEXPECTED_ERROR);
            } else {
                dualProgramUpdate.onError(UpdateError.fromFirmwareUpdateError(error));
            }
        }

        @Override
        public void onProgress(Progress progress) {
            dualProgramUpdate.onProgress(isFirst, progress.getStepProgress());
        }

        @Override
        public void onLinkBroken() {
        }

        @Override
        public void onLinkBackUp() {
        }
    }

    public void onCompleted() {
        // getAndSet returns the earlier value, so the first side to finish only flips the flag and
        // the other side resolves.
        if (once.getAndSet(true)) {
            resolve();
        }
    }

    public void onError(UpdateError error) {
        Log.e(TAG, "Dual program update error " + error.toString());
        // The error is stored before the flag flips, so when this is the second report resolve
        // sees it.
        this.error = error;
        if (once.getAndSet(true)) {
            resolve();
        }
    }

    public void onProgress(boolean isFirst, double progress) {
        if (isFirst) {
            progress1 = progress;
        } else {
            progress2 = progress;
        }

        // Example: sides at 0.5 and 0.25 give 0.375; the first two arguments are passed as 1 and
        // 1.
        updateDeviceListener.onProgress(1, 1, (progress1 + progress2)/2f);
    }
}
