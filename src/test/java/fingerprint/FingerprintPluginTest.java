/*
 * Each test starts a fresh host through ExampleRunner.start and feeds bridge URLs and sensor steps
 * through ExampleRunner.step. It then checks the exact scripts sent to the page, the stored
 * preferences, a toast or the prompt shown. page collects only the scripts produced by the steps
 * of that call, so setup steps earlier in a test do not leak into an assertion. Expected scripts
 * are compared as whole strings, so the order of the keys in the JSON the plug-in sends is part of
 * what is checked.
 */
package fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import device.ShadowSensorPrompt;

import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the plug-in through the example host, as a hosting app does, and reads what reaches the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorPrompt.class)
public class FingerprintPluginTest {
    private static final String AUTH = "gonative://auth";
    /**
     * The callback names s, r, g and d are whatever each URL's callbackFunction says; the script
     * has the form name(json);.
     */
    private static final String STATUS_NO_SECRET = "s({\"hasTouchId\":true,\"hasAndroidFingerprint\":true,\"hasSecret\":false});";
    private static final String STATUS_SECRET = "s({\"hasTouchId\":true,\"hasAndroidFingerprint\":true,\"hasSecret\":true});";
    private static final String SAVED = "r({\"success\":true});";

    /**
     * Used as a helper and not run as a test here: its start and step drive the same host that the
     * command-line runner uses.
     */
    private final ExampleRunner host = new ExampleRunner();

    @Before
    public void start() throws Exception {
        host.start();
    }

    /** Runs the steps and returns the scripts that they made the host run in the page. */
    private List<String> page(String... steps) throws Exception {
        int before = host.activity.scripts.size();
        for (String step : steps) host.step(step);
        // A view over the live list, so it has to be compared before the next step adds to that
        // list.
        return host.activity.scripts.subList(before, host.activity.scripts.size());
    }

    private SharedPreferences stored() {
        // The preferences file in which the plug-in keeps the stored fields.
        return host.activity.getSharedPreferences("gonativeAuthentication", Context.MODE_PRIVATE);
    }

    @Test
    public void keyIsKeptOnResumeAndReplacedWithTheSecretAfterAnEnrollmentChange() throws Exception {
        assertEquals(List.of(SAVED), page(AUTH + "/save?secret=old&callbackFunction=r"));
        // A resume with the enrollment unchanged keeps the key, so the secret is still reported.
        assertEquals(List.of(STATUS_SECRET), page("resume", AUTH + "/status?callbackFunction=s"));

        // After an enrollment change, the next resume leaves no secret behind. A new save followed
        // by a recognised touch then gives back the new secret, which shows that a working key
        // exists again.
        assertEquals(List.of(STATUS_NO_SECRET), page("reenroll", "resume", AUTH + "/status?callbackFunction=s"));
        assertEquals(List.of(SAVED, "g({\"success\":true,\"secret\":\"new\"});"),
                page(AUTH + "/save?secret=new&callbackFunction=r", AUTH + "/get?callbackFunction=g", "touch"));
    }

    @Test
    public void statusReportsEnrollmentAndWhetherASecretIsStored() throws Exception {
        // The same status call gives a different hasSecret before and after the save.
        assertEquals(List.of(STATUS_NO_SECRET, SAVED, STATUS_SECRET), page(AUTH + "/status?callbackFunction=s",
                AUTH + "/save?secret=abc&callbackFunction=r", AUTH + "/status?callbackFunction=s"));
    }

    @Test
    public void saveStoresTheSecretEncrypted() throws Exception {
        assertEquals(List.of(SAVED), page(AUTH + "/save?secret=abc&callbackFunction=r"));
        SharedPreferences stored = stored();
        assertTrue(stored.contains("iv") && stored.contains("encryptedSecretKey"));
        assertEquals(1, stored.getInt("authVersion", 0));
        // The default "abc" makes a missing field fail this check, just as a stored plain-text
        // secret would.
        assertNotEquals("abc", stored.getString("encryptedMessage", "abc"));
    }

    @Test
    public void getShowsThePromptAndGivesTheSecretForARecognisedFinger() throws Exception {
        page(AUTH + "/save?secret=abc&callbackFunction=r");
        // Drains what the save step showed, so the next call to shown reports only the prompt
        // opened by get.
        host.shown();
        // Nothing reaches the page until a finger is presented.
        assertEquals(List.of(), page(AUTH + "/get?callbackFunction=g"));
        assertTrue(host.shown().contains(
                "prompt: Confirm it's you / Touch the fingerprint sensor to unlock your saved secret"));
        assertEquals(List.of("g({\"success\":true,\"secret\":\"abc\"});"), page("touch"));
    }

    @Test
    public void deleteRemovesTheStoredFields() throws Exception {
        assertEquals(List.of(SAVED, "d({\"success\":true});", STATUS_NO_SECRET), page(AUTH + "/save?secret=abc&callbackFunction=r",
                AUTH + "/delete?callbackFunction=d", AUTH + "/status?callbackFunction=s"));
        // Delete leaves the preferences file with no entries at all, not just without the secret.
        assertTrue(stored().getAll().isEmpty());
    }

    @Test
    public void allowListAnswersOnlyMatchingPages() throws Exception {
        // Once a pattern is set, a page that does not match gets no script at all, not even an
        // error callback.
        assertEquals(List.of(), page("allow=https://ok\\.example/.*", "page=https://other.example/",
                AUTH + "/status?callbackFunction=s"));
        assertEquals(List.of(STATUS_NO_SECRET), page("page=https://ok.example/app", AUTH + "/status?callbackFunction=s"));
    }

    @Test
    public void getWithNothingStoredAnswersItemNotFound() throws Exception {
        // With nothing stored, get answers at once with no touch step.
        assertEquals(List.of("g({\"success\":false,\"error\":\"itemNotFound\"});"), page(AUTH + "/get?callbackFunction=g"));
    }

    @Test
    public void cancelAnswersOnlyWhenCallbackOnCancelIsOn() throws Exception {
        page(AUTH + "/save?secret=abc&callbackFunction=r");
        assertEquals(List.of("g({\"success\":false,\"error\":\"userCanceled\"});"),
                page(AUTH + "/get?callbackFunction=g&callbackOnCancel=1", "cancel"));
        // Absent, 0 and false all count as off. The suffix is also the assertion message, so a
        // failure names its case.
        for (String off : Arrays.asList("", "&callbackOnCancel=0", "&callbackOnCancel=false")) {
            assertEquals(off, List.of(), page(AUTH + "/get?callbackFunction=g" + off, "cancel"));
        }
    }

    @Test
    public void unrecognisedFingerLeavesThePromptOpen() throws Exception {
        page(AUTH + "/save?secret=abc&callbackFunction=r");
        // An unrecognised finger sends nothing, and the same prompt takes the next touch.
        assertEquals(List.of(), page(AUTH + "/get?callbackFunction=g", "wrong"));
        assertEquals(List.of("g({\"success\":true,\"secret\":\"abc\"});"), page("touch"));
    }

    @Test
    public void alteredStoredFieldAnswersAuthenticationFailed() throws Exception {
        page(AUTH + "/save?secret=abc&callbackFunction=r");
        String message = stored().getString("encryptedMessage", null);
        // Replaces the first character with one that surely differs and keeps the length, so the
        // stored field no longer matches what was encrypted.
        String altered = (message.charAt(0) == 'A' ? 'B' : 'A') + message.substring(1);
        stored().edit().putString("encryptedMessage", altered).commit();
        assertEquals(List.of("g({\"success\":false,\"error\":\"authenticationFailed\"});"),
                page(AUTH + "/get?callbackFunction=g", "touch"));
    }

    @Test
    public void withoutThePermissionStatusIsFalseAndGetFails() throws Exception {
        page(AUTH + "/save?secret=abc&callbackFunction=r");
        // The permission is taken away after a secret is saved, so hasSecret stays true while both
        // sensor flags turn false, and get answers with a failure at once, with no touch step.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        assertEquals(List.of("s({\"hasTouchId\":false,\"hasAndroidFingerprint\":false,\"hasSecret\":true});",
                        "g({\"success\":false,\"error\":\"authenticationFailed\"});"),
                page(AUTH + "/status?callbackFunction=s", AUTH + "/get?callbackFunction=g"));
    }

    @Test
    public void withNothingEnrolledStatusIsFalseAndAToastSaysSo() throws Exception {
        // The unenroll step makes the biometric manager report that no fingerprint is enrolled.
        assertEquals(List.of("s({\"hasTouchId\":false,\"hasAndroidFingerprint\":false,\"hasSecret\":false});"),
                page("unenroll", AUTH + "/status?callbackFunction=s"));
        assertEquals(host.activity.getString(R.string.fingerprint_unavailable_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWithoutAKeyAnswersGenericError() throws Exception {
        // The key store and the ready flag are static, so a new plug-in would reuse the key made
        // in start. Clearing them and removing the provider leaves it unable to make a key.
        ReflectionHelpers.setStaticField(FingerprintPlugin.class, "keyStore", null);
        ReflectionHelpers.setStaticField(FingerprintPlugin.class, "keyReady", false);
        Security.removeProvider("AndroidKeyStore");
        host.plugin = new FingerprintPlugin();
        host.plugin.initialize(host.activity, true);
        assertEquals(List.of("r({\"success\":false,\"error\":\"genericError\"});"),
                page(AUTH + "/save?secret=abc&callbackFunction=r"));
    }

    @Test
    public void deleteWithNothingStoredAnswersItemNotFound() throws Exception {
        assertEquals(List.of("d({\"success\":false,\"error\":\"itemNotFound\"});"), page(AUTH + "/delete?callbackFunction=d"));
    }

    @Test
    public void nothingIsSentWithoutACallbackName() throws Exception {
        // Without callbackFunction no script is sent, yet the save still stores the secret.
        assertEquals(List.of(), page(AUTH + "/save?secret=abc", AUTH + "/status"));
        assertTrue(stored().contains("encryptedMessage"));
    }

    @Test
    public void otherSchemesAndHostsAreIgnored() throws Exception {
        // Neither a different scheme nor a different host gives any script.
        assertEquals(List.of(), page("https://auth/status?callbackFunction=s", "gonative://other/status?callbackFunction=s"));
    }
}
