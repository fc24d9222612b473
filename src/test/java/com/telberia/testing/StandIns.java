package com.telberia.testing;

import com.telberia.stubs.CloudServer;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One cloud stand-in for the test run, set as the app's settings before the app's classes read
 * them (they read them once, when loaded). Call install() before using app classes. Network time
 * stays at the closed local port the pom gives, but in the test of network time.
 */
public final class StandIns {
    public static final CloudServer cloud;

    static {
        try {
            cloud = new CloudServer(0).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("cloud.domain", cloud.getBaseUrl());
        System.setProperty("cloud.probe.host", "127.0.0.1");
        System.setProperty("cloud.probe.port", String.valueOf(cloud.getPort()));
    }

    private StandIns() {
    }

    public static void install() {
    }
}
