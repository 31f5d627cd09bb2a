package com.bratador.wccptms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.bratador.wccptms.util.Api;
import com.bratador.wccptms.util.Config;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/** Runs the stand-in server and waits for the app's requests to come back. */
public final class AppTestSupport {
    public static final String ACCOUNT = "13800000001";
    public static final String PASSWORD = "123456";

    /**
     * The list is static and outlives a test, so closeMains must run after every test that calls
     * main.
     */
    private static final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    private AppTestSupport() {
    }

    /** Sets up the main screen and keeps it for closeMains. */
    public static MainActivity main(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mains.add(controller);
        return controller.get();
    }

    /** Pauses, stops and destroys each main screen set up since the last call, so no tab polls on after its test. */
    public static void closeMains() {
        for (ActivityController<MainActivity> controller : mains) controller.pause().stop().destroy();
        mains.clear();
    }

    /**
     * Sets up a main screen whose requests wait in the given executor, closes it while its loading
     * dialog shows, checks that the dialog closed with it, then lets the replies come back.
     */
    public static void leaveBeforeReplies(Intent intent, PausedExecutorService requests) {
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The latest dialog is taken to be the loading dialog shown during setup.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        left.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // Replies are released only after destroy, and waitUntil then runs the main looper so
        // their callbacks run against the closed screen.
        requests.runAll();
        waitUntil(() -> true);
    }

    /** The stand-in server, with its data as in the data file. */
    public static BackendServer server() throws Exception {
        BackendServer server = BackendServer.start();
        // The server is reset every time, so data changed by an earlier test is gone.
        server.reset();
        return server;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 10 000 ms of wall-clock time. Each pass runs the main looper and then
        // sleeps 10 ms so replies from other threads can land.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs whatever the last step queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class name of the activity that the given one started last, or null. */
    public static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Signs the parent in through Api and keeps the reply as LoginActivity does. */
    public static void signIn() {
        final boolean[] done = {false};
        Api.Login(ACCOUNT, PASSWORD, (success, msg, data) -> {
            // The reply is saved to Config.APP_CONTEXT, since no activity exists here.
            Config.Save(Config.APP_CONTEXT, (JSONObject) data);
            done[0] = true;
        });
        waitUntil(() -> done[0]);
    }
}
