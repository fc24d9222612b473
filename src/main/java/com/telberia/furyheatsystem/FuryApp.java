/*
 * Starts Bugsnag error reporting when the application process is created, before any activity
 * runs.
 */
package com.telberia.furyheatsystem;

import android.app.Application;

import com.bugsnag.android.Bugsnag;

public class FuryApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Bugsnag.start(this);
    }
}
