/*
 * Defines the callbacks an app implements to follow a firmware update: progress with step numbers,
 * typed errors, and link loss or recovery. The untyped onError and onProgress inherited from
 * DataUpdateListener are final and throw, so subclasses must use the richer versions.
 */
package com.telberia.device.features.process.dataupload;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

public abstract class FirmwareUpdateListener implements DataUpdateListener {

    /**
     * stepProgress covers only the current step, while currentStep and numberOfSteps place that
     * step within the whole update.
     */
    public static class Progress {
        private final double stepProgress;
        private final int currentStep;
        private final int numberOfSteps;

        public Progress(double stepProgress, int currentStep, int numberOfSteps) {
            this.stepProgress = stepProgress;
            this.currentStep = currentStep;
            this.numberOfSteps = numberOfSteps;
        }

        /**
         * Keeps the step position but resets the within-step progress to 0.
         */
        public Progress zeroProgressCopy() {
            return new Progress(0, currentStep, numberOfSteps);
        }

        @Keep
        public int getCurrentStep() { return currentStep; }

        @Keep
        public int getNumberOfSteps() { return numberOfSteps; }

        @Keep
        public double getStepProgress() { return stepProgress; }
    }

    @Keep
    public abstract void onProgress(Progress progress);

    @Keep
    public abstract void onError(@NonNull FirmwareUpdateError firmwareUpdateError);

    @Keep
    public abstract void onLinkBackUp();

    @Keep
    public abstract void onLinkBroken();

    /**
     * Not supported; use {@link #onError(FirmwareUpdateError)}.
     */
    @Keep
    @Override
    public final void onError() {
        // Always throws, so any caller must use the typed overload instead.
        throw new IllegalStateException("Nope");
    }

    /**
     * Not supported; use {@link #onProgress(Progress)}.
     */
    @Keep
    @Override
    public final void onProgress(double progress) {
        throw new IllegalStateException("Nope");
    }

}
