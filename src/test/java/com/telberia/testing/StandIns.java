package com.telberia.testing;

import com.telberia.stubs.CloudServer;
import com.telberia.stubs.NtpServer;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One cloud and one NTP stand-in for the test run, set as the app's settings before the app's
 * classes read them (they read them once, when loaded). Call install() before using app classes.
 */
public final class StandIns {
    public static final CloudServer cloud;
    public static final NtpServer ntp;

    static {
        try {
            cloud = new CloudServer(0).start();
            ntp = new NtpServer(0).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("cloud.domain", cloud.getBaseUrl());
        System.setProperty("cloud.probe.host", "127.0.0.1");
        System.setProperty("cloud.probe.port", String.valueOf(cloud.getPort()));
        System.setProperty("ntp.server", "127.0.0.1");
        System.setProperty("ntp.port", String.valueOf(ntp.getPort()));
    }

    private StandIns() {
    }

    public static void install() {
    }
}
