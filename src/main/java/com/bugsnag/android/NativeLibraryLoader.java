package com.bugsnag.android;

import report.ReportType;

import java.util.concurrent.atomic.AtomicBoolean;

class NativeLibraryLoader {

    private final AtomicBoolean loadAttempted = new AtomicBoolean();
    private boolean loaded = false;

    boolean isLoaded() {
        return loaded;
    }

    void loadLibrary(final String library,
                     final Client client,
                     final OnErrorCallback callback) {
        // Only the first call ever tries to load; later calls return at once, even if that first
        // attempt failed, so a failed load is reported once and never retried.
        if (!loadAttempted.getAndSet(true)) {
            try {
                System.loadLibrary(library);
                loaded = true;
            } catch (UnsatisfiedLinkError exc) {
                client.notify(exc, callback);
            }
        }
    }

    /**
     * Loads the library on the IO task thread and waits for it to finish.
     *
     * @return whether the library is loaded, or false if the task could not complete
     */
    boolean loadLibraryAndWait(final String library,
                               final Client client,
                               final OnErrorCallback callback) {
        try {
            client.bgTaskService.submitTask(ReportType.IO, new Runnable() {
                @Override
                public void run() {
                    NativeLibraryLoader.this.loadLibrary(library, client, callback);
                }
            }).get();
            // get() blocks until the task has run, so the attempt is finished before loaded is
            // read; a rejected submit or an interrupted or failed wait returns false.
            return loaded;
        } catch (Throwable exc) {
            return false;
        }
    }

}
