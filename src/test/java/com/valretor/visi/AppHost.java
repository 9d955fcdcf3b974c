/*
 * Shared harness for the Robolectric tests. It starts the BackendServer and points the app's hosts
 * at it, stores a login the way the app does, and opens activities through Robolectric
 * controllers. Tests move time forward with waitFor, which idles the main looper between checks,
 * and read the screen through texts, alert and next. server is the one shared instance:
 * startServer replaces it and stopServer clears it, so signIn and every server lookup need
 * startServer first.
 */
package com.valretor.visi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Hosts;
import standin.backend.BackendServer;

/** Does the host's part for tests and the start: the stand-in backend, the main looper, started screens. */
public final class AppHost {
    public static BackendServer server;

    private AppHost() {
    }

    /** Starts a fresh stand-in backend on a free loopback port and points the app's hosts at it. */
    public static BackendServer startServer() throws java.io.IOException {
        // Stopping any earlier instance first means a repeated start never leaves an old server
        // running.
        stopServer();
        server = new BackendServer();
        // Port 0 lets the system pick a free port, and baseUrl() then reports the port it picked.
        server.start(0);
        System.setProperty(Hosts.SETTING, server.baseUrl());
        return server;
    }

    public static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /** A device that has logged in before: the stand-in's login reply stored as LoginActivity stores it. */
    public static void signIn() throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/api/memberapi.php?debug=1&act=login").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write("uname=demo&passwd=demo123".getBytes(StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        // Copies each top-level reply value into the default preferences under its own key, except
        // config. It renames pkey to token, the key the app clears on logout.
        for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("config")) prefs.putString(key.equals("pkey") ? "token" : key, reply.getString(key));
        }
        JSONObject config = reply.getJSONObject("config");
        // Each config entry gets a cfg prefix, so a config key named theme is stored as cfgtheme.
        // A reply without config throws here.
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            prefs.putString("cfg" + key, config.getString(key));
        }
        // commit writes synchronously, so activities launched afterwards already see the login.
        prefs.commit();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds or the time is up; true when it holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // The condition is checked after each looper idle, with 20 ms sleeps between checks, so a
        // 10000 ms limit allows about 500 checks. The deadline is tested only after a failed
        // check, so the condition is always checked at least once.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for a while, as a device does between two taps. */
    public static void settle(long millis) {
        // A condition that never holds makes the wait run for the full time.
        waitFor(() -> false, millis);
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app(), type));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Waits for the next activity the app starts and launches it as the system would. */
    public static Activity next(long millis) throws Exception {
        // The one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // removes the intent from the queue, so each started intent is seen once.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null, millis);
        if (started[0] == null) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        return launch(type, started[0]);
    }

    /** The message of the newest AlertDialog on screen, or null when none shows. */
    public static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts. String.valueOf turns a dialog with no
        // message into the text null.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** Waits for an AlertDialog with this message and presses the given button (AlertDialog.BUTTON_...). */
    public static void answer(String message, int button) {
        if (!waitFor(() -> message.equals(alert()), 10000)) throw new AssertionError("no dialog \"" + message + "\", last: " + alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The settle lets the button's handler run on the looper before the test goes on.
        settle(50);
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view leaves out its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Visits children depth-first by child index, which gives layout order.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
