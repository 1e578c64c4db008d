/*
 * Boots a Robolectric host activity, installs the in-memory keystore and initialises
 * FingerprintPlugin in it. It then replays the steps in the example.steps system property and
 * prints, after start and after each step, what has newly appeared. main copies its command-line
 * arguments into that property and runs the class with JUnitCore, so the one test method also
 * works as a command-line tool. FingerprintPluginTest calls start, step and shown directly
 * instead. The counters and the remembered prompt make shown report only what is new since its
 * last call, so start must come first and output is read between steps.
 */
package fingerprint;

import android.Manifest;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import config.AppConfig;
import device.AndroidKeyStoreProvider;
import device.ShadowSensorPrompt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots Robolectric, loads the plug-in into an {@link ExampleHost} as a hosting app does, then
 * runs each step of its arguments and prints what reaches the page, the screen and the log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorPrompt.class)
public class ExampleRunner {
    ExampleHost activity;
    FingerprintPlugin plugin;
    private String pageUrl;
    /**
     * Positions already reported in the host's script list, the toast count and the log list.
     * shown advances each one to the end, so every item is printed once.
     */
    private int scriptsShown, toastsShown, logsShown;
    /**
     * The prompt reported last, compared by identity so that a prompt still open is not printed
     * again after every step.
     */
    private BiometricPrompt promptShown;

    public static void main(String[] args) {
        System.setProperty("example.steps", String.join(" ", args));
        Result result = new JUnitCore().run(ExampleRunner.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Exit code 1 when the run failed, after each failure's trace has gone to standard error.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        print();
        // An unset or blank property trims to "", which splits into one empty string; the isEmpty
        // check skips it.
        for (String step : System.getProperty("example.steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            step(step);
            print();
        }
    }

    /** Starts the host with a fingerprint enrolled and the permission granted, as after an install. */
    void start() throws InterruptedException {
        activity = Robolectric.buildActivity(ExampleHost.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // The in-memory provider must be in place before initialize, which queues the plug-in's
        // key generation against it; install also empties any keys left from an earlier start.
        AndroidKeyStoreProvider.install();
        plugin = new FingerprintPlugin();
        plugin.initialize(activity, true);
        awaitKeyWork();
    }

    /** Runs one step; see the README for the steps. */
    void step(String step) throws Exception {
        if (step.startsWith("page=")) {
            // Passed as the page URL with every later bridge URL until another page= step replaces
            // it; before any such step it is null.
            pageUrl = step.substring(5);
        } else if (step.startsWith("allow=")) {
            // Compiled as a regular expression and added to the application-wide config, where it
            // stays for the rest of the run.
            AppConfig.getInstance(activity).authAllowedUrls.add(Pattern.compile(step.substring(6)));
        } else if (step.equals("touch")) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else if (step.equals("wrong")) {
            ShadowBiometricPrompt.failCurrentSessionOnce();
        } else if (step.equals("cancel")) {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                    BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by the user");
        } else if (step.equals("unenroll")) {
            ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class)))
                    .setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        } else if (step.equals("reenroll")) {
            // Only marks the existing keys invalid; the plug-in meets that the next time it
            // initialises a cipher, for example on the resume step.
            AndroidKeyStoreProvider.enrollmentChanged();
        } else if (step.equals("resume")) {
            plugin.onResume(activity);
            // Resume may queue new key work on the same pool, so it is awaited as after start.
            awaitKeyWork();
        } else if (step.contains("://")) {
            Uri uri = Uri.parse(step);
            JSONObject data = new JSONObject();
            for (String name : uri.getQueryParameterNames()) data.put(name, uri.getQueryParameter(name));
            plugin.execute(activity, uri, data, pageUrl);
        } else {
            throw new IllegalArgumentException("Unknown step: " + step);
        }
        // Runs what the step posted to the main thread, such as prompt callbacks and toasts, so
        // that shown sees their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for key generation, which the plug-in queues on AsyncTask's serial pool. */
    private static void awaitKeyWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this countdown runs only after every task
        // queued earlier has finished.
        AsyncTask.execute(done::countDown);
        if (!done.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("Key work did not finish");
        // Delivers what the finished background work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the step before showed: the scripts run, toasts, a prompt that opened and the plug-in's log lines. */
    List<String> shown() {
        List<String> lines = new ArrayList<>();
        for (; scriptsShown < activity.scripts.size(); scriptsShown++) lines.add("js: " + activity.scripts.get(scriptsShown));
        // Toasts are counted, not listed, so the text added is always that of the latest toast.
        for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) lines.add("toast: " + ShadowToast.getTextOfLatestToast());
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null && prompt != promptShown) lines.add("prompt: " + prompt.getTitle() + " / " + prompt.getSubtitle());
        promptShown = prompt;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            // Lines with other tags are passed over, but the counter still moves past them.
            if (item.tag.equals("FingerprintPlugin") || item.tag.equals("BIO")) lines.add("log: " + item.msg);
        }
        return lines;
    }

    private void print() {
        shown().forEach(System.out::println);
    }
}
