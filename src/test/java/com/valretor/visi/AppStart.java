/*
 * Launches the app's launcher entry against a fresh local backend, then prints the class and
 * visible texts of the screen it moves to. next waits up to five seconds for the launcher to start
 * that screen, and settle(3000) lets the screen's timers run before its texts are read.
 */
package com.valretor.visi;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: hosts the app in Robolectric as Android would. Starts the stand-in backend on
 * loopback, launches the manifest's launcher entry, lets the splash's timers run and prints the
 * screen that comes up. Run through the README's start command (not part of the test suite).
 * With -Dvisi.token=1 the device holds a stored login first, taken from the stand-in's login.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.startServer();
        // Any non-empty value of visi.token stores a login before launch.
        if (!System.getProperty("visi.token", "").isEmpty()) AppHost.signIn();
        Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        AppHost.launch(launcher, launch);
        Activity screen = AppHost.next(5000);
        AppHost.settle(3000);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : AppHost.texts(screen.getWindow().getDecorView())) System.out.println("  " + text);
        AppHost.stopServer();
    }
}
