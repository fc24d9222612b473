/*
 * Runs the socket probe of NetworkChecker.performInternetCheck on a background thread and passes
 * its boolean result to the stored callback when it finishes.
 */
package com.telberia.cloud.webAPIWrapper.utils;

import android.os.AsyncTask;

class CheckInternet extends AsyncTask<Void, Void, Boolean> {
    private InternetCallback callback;

    CheckInternet(InternetCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return NetworkChecker.performInternetCheck();
    }

    @Override
    protected void onPostExecute(Boolean hasInternet) {
        callback.onComplete(hasInternet);
    }
}
