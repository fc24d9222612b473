/* Stand-in for the Bugsnag crash reporter's configuration (see Bugsnag). */
package com.bugsnag.android;

public class Configuration {
    private final String apiKey;
    private String appVersion;

    public Configuration(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Sets the app version reported with each error. */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
