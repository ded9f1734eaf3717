package com.bravonex.testing;

import com.bravonex.stub.server.AppServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the app-server stand-in (stubs/server) once per test JVM, before any test, so that the
 * "app.server" property points the app at it before any app class reads it. Surefire registers
 * it (pom.xml); a test run some other way calls {@link AppServer#start()} itself.
 */
public class AppServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        AppServer.start();
    }
}
