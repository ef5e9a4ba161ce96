/*
 * Base class for the Robolectric tests of each app. Before every test it reads the per-app configs
 * afresh and writes them to DATA, which the StandIn server (started once per JVM) answers from. A
 * test edits config() and saves it before starting MainActivity, so the app fetches the edited
 * values. The helpers then drive the app: they start MainActivity and wait for its config, click
 * through the share gate, look up views by resource name, and read the intents that Robolectric
 * records in place of starting activities.
 */
package com.almevo;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs an app against the stand-in in stubs/, which serves the configs this test writes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * StandIn is started with this path, and every save() rewrites it, so the server always
     * answers with the latest edits. The path is relative to the working directory.
     */
    static final Path DATA = Path.of("target/standin/test-control.json");

    protected final Class<? extends Activity> main;
    protected final Class<? extends Activity> second;
    /**
     * The package of the main activity, such as com.almevo.film. It keys this app's entry in
     * configs.
     */
    protected final String bundle;
    /**
     * All apps' configs, keyed by package. The object is re-read before each test, so one test's
     * edits never reach the next.
     */
    protected JsonObject configs;

    protected AppTest(Class<? extends Activity> main, Class<? extends Activity> second) {
        this.main = main;
        this.second = second;
        this.bundle = main.getPackage().getName();
    }

    @Before
    public void serveStandInData() throws Exception {
        // The flag is a JVM-wide system property, so later tests and test classes in the same run
        // reuse the server that is already listening.
        if (System.getProperty("standin.started") == null) {
            StandIn.start(Integer.getInteger("http.proxyPort"), DATA.toString());
            System.setProperty("standin.started", "true");
        }
        configs = JsonParser.parseString(Files.readString(Path.of("stubs/standin/control.json"))).getAsJsonObject();
        // Writing the fresh copy at once undoes on disk whatever the previous test saved.
        save();
    }

    protected JsonObject config() {
        return configs.getAsJsonObject(bundle);
    }

    protected String config(String key) {
        // Throws NullPointerException when the key is absent, because JsonObject.get then gives
        // null.
        return config().get(key).getAsString();
    }

    /**
     * The edit reaches the server as soon as this returns. It only affects an activity that starts
     * afterwards, because MainActivity fetches its config when it starts.
     */
    protected void set(String key, String value) throws Exception {
        config().addProperty(key, value);
        save();
    }

    protected void save() throws Exception {
        Files.writeString(DATA, configs.toString());
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Polls for up to ten seconds. Each round runs the tasks pending on the main looper, so
     * results that background threads posted there get delivered. It sleeps 10 ms between rounds
     * so network threads can make progress. When the time runs out, the test fails.
     */
    protected static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** What the stand-in logs of the requests made while action runs. */
    protected static String standInLog(Runnable action) {
        // System.out is process-wide, so anything any thread prints during the action is captured,
        // not only what the server prints.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            // Restored in finally so a failing action still leaves the console working for later
            // tests.
            System.setOut(out);
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    /**
     * The apps look for this package before sharing or opening a card. Without it they show a
     * toast instead (see ShellTest).
     */
    protected static void installQQ() {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app().getPackageManager()).installPackage(qq);
    }

    /**
     * Each call takes one intent off Robolectric's queue of started activities, and gives null
     * when none is left.
     */
    protected static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * The id is looked up by name in the activity's own package, so the same test code works for
     * all three apps despite their separate R classes.
     */
    protected static <V extends View> V view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    protected static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** Starts MainActivity as the launcher would and waits until its config has loaded or failed. */
    protected ActivityController<? extends Activity> startMain() {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main).setup();
        // Returns once no progress dialog is showing, and returns at once if none was ever shown.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return controller;
    }

    /** Shares from the given count up to share_count, then presses share once more: the content screen's intent. */
    protected Intent passShareGate(Activity activity, int shared) {
        // Example: share_count 3 and shared 1 give two clicks (i = 1, 2), each of which must start
        // a chooser. The click after the loop must then open the content screen.
        for (int i = shared; i < Integer.parseInt(config("share_count")); i++) {
            view(activity, "bt_share").performClick();
            assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        }
        view(activity, "bt_share").performClick();
        Intent intent = nextStarted();
        assertEquals(second.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Passes the share gate as a user would and opens the content screen it leads to. */
    protected Activity openContent() {
        installQQ();
        // Passing 0 assumes this test has not shared yet.
        Intent intent = passShareGate(startMain().get(), 0);
        // Robolectric only records startActivity, so the content activity is built here from the
        // recorded intent.
        Activity content = Robolectric.buildActivity(second, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return content;
    }

    protected static void assertStarted(String action, String data) {
        // Runs the main looper first, so a start that a click handler posted has happened before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextStarted();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }
}
