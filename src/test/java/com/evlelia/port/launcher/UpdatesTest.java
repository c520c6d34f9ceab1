/*
 * Checks the update flow against a ReleaseServer on a temporary folder, which the app reaches
 * through the port.updates.url system property. Each test writes release records as <code>.json
 * files. The server reads the folder at every request and answers with the record that has the
 * highest versionCode, so a record written during a test changes the next check's answer. Results
 * are read from the start-up update card and from About, mostly by waiting for a text to appear.
 */
package com.evlelia.port.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import com.evlelia.port.standin.ReleaseServer;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Updates against the stand-in release server on 127.0.0.1, through the launcher's update card and About. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The text shown for a versionCode 2 record, named 1.1, while 1.0 is installed.
     */
    static final String OFFER = "Update available: 1.1 (installed: 1.0)";
    File releases;
    ReleaseServer server;

    @Before
    public void serve() throws Exception {
        releases = Files.createTempDirectory("releases").toFile();
        // Port 0 takes any free port. The property is set before any launcher opens, so every
        // check in the test reaches this server.
        server = ReleaseServer.start(releases, 0);
        System.setProperty("port.updates.url", server.url());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Example: release(2, "") writes 2.json holding {"versionCode":2,"versionName":"1.1"}. The
     * more argument is appended raw, so it must start with a comma.
     */
    void release(int code, String more) throws Exception {
        Files.writeString(new File(releases, code + ".json").toPath(),
            "{\"versionCode\":" + code + ",\"versionName\":\"1." + (code - 1) + "\"" + more + "}");
    }

    /**
     * Reads the screen once without waiting; callers wrap it in Screen.await when the text comes
     * from a background check.
     */
    static boolean shows(LauncherActivity a, String text) {
        return Screen.texts(a).contains(text);
    }

    @Test
    public void automaticCheckAtStartShowsTheNewerRelease() throws Exception {
        release(2, "");
        LauncherActivity a = Screen.open(null);
        assertTrue(Screen.await(() -> shows(a, OFFER)));
        Screen.click(a, "About");
        assertTrue(shows(a, OFFER));
    }

    @Test
    public void checkOnAboutShowsCheckingThenTheResultOrTheFailure() throws Exception {
        LauncherActivity a = Screen.open(null);
        Screen.click(a, "About");
        // Version 1.0 is what is installed, so this record is not newer and should give the
        // latest-version answer.
        release(1, "");
        assertTrue(Screen.await(() -> shows(a, "Check for updates")));
        // Pressed directly instead of through Screen.click, which would settle afterwards, so the
        // "Checking…" text can still be read before the answer arrives.
        Screen.find(a.getWindow().getDecorView(), "Check for updates").performClick();
        assertTrue(shows(a, "Checking…"));
        assertTrue(Screen.await(() -> shows(a, "You have the latest version.")));
        assertFalse(shows(a, OFFER));

        // A server stopped at once leaves a URL where nothing listens, so the next check fails.
        ReleaseServer gone = ReleaseServer.start(releases, 0);
        gone.stop();
        System.setProperty("port.updates.url", gone.url());
        Screen.click(a, "Check for updates");
        assertTrue(Screen.await(() -> Screen.texts(a).stream().anyMatch(t -> t.startsWith("Update check failed: "))));
        System.setProperty("port.updates.url", server.url());
        release(2, "");
        Screen.click(a, "Try again");
        assertTrue(Screen.await(() -> shows(a, OFFER)));
    }

    @Test
    public void offerDownloadsShowsNotesSkipsAndWarnsOfAnotherSigner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signingInfo = new SigningInfo();
        // Signature parses its string as hex, so the installed certificate is the two bytes also
        // hashed below. The record's signer does not match their hash, which brings up the
        // warning.
        shadowOf(installed.signingInfo).setSignatures(new Signature[] {new Signature("cafe")});
        String apk = "http://127.0.0.1/port.apk";
        release(2, ",\"apkUrl\":\"" + apk + "\",\"size\":1300000,\"notes\":\"## Fixes\\n**Less** lag\",\"signer\":\"00ff\"");
        LauncherActivity a = Screen.open(null);
        String warning = "This update is signed by someone else and cannot be installed over this version.";
        assertTrue(Screen.await(() -> shows(a, warning)));

        // The size 1300000 is about 1.24 MB, shown as 1.2 MB.
        Screen.click(a, "Download · 1.2 MB");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(apk, browser.getDataString());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // With activity checking on, an intent that no activity resolves throws, so the second
        // press takes the path that shows the link as text.
        shadowOf(app).checkActivities(true);
        Screen.click(a, "Download · 1.2 MB");
        assertTrue(shows(a, apk));

        Screen.click(a, "What's new");
        // The notes' Markdown heading and bold markers are removed in the shown text.
        assertTrue(Screen.dialogTexts().contains("Fixes\nLess lag"));
        Screen.dialog().dismiss();

        Screen.click(a, "Skip this version");
        assertFalse(shows(a, OFFER));
        LauncherActivity again = Screen.open(null);
        Screen.click(again, "About");
        assertFalse(shows(again, OFFER));

        // Matches the installed signature's SHA-256, so release 3 comes without the warning. The
        // 1.1 skip does not hide 1.2.
        String signer = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(new byte[] {(byte) 0xca, (byte) 0xfe}));
        release(3, ",\"signer\":\"" + signer + "\"");
        Screen.click(again, "Check for updates");
        assertTrue(Screen.await(() -> shows(again, "Update available: 1.2 (installed: 1.0)")));
        assertFalse(shows(again, warning));
    }

    @Test
    public void toggleKeepsItsValueAndVersionLineShowsTheInstalledVersion() {
        LauncherActivity a = Screen.open(null);
        Screen.click(a, "About");
        // Two texts on About read exactly "Version 1.0".
        assertEquals(2, Screen.texts(a).stream().filter("Version 1.0"::equals).count());
        Screen.click(a, "Check for updates automatically");
        LauncherActivity again = Screen.open(null);
        Screen.click(again, "About");
        assertFalse(again.getWindow().getDecorView().findViewWithTag("Check for updates automatically")
            .createAccessibilityNodeInfo().isChecked());
    }

    /**
     * The folder holds no record, so the server answers 404. The failed check still counts as
     * done: due turns false after it.
     */
    @Test
    public void dueAfterTheIntervalOnlyAndFailuresAreReadable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Updates.due(app));
        try {
            Updates.check(app);
            fail();
        } catch (java.io.IOException none) {
            assertEquals("The update server answered with code 404", none.getMessage());
        }
        assertFalse(Updates.due(app));
        // Moves the last check 25 hours back, which is past the interval because due turns true
        // again.
        State.put(app, "updates", "checked", Long.toString(System.currentTimeMillis() - 25L * 3600 * 1000));
        assertTrue(Updates.due(app));
        // With automatic checks turned off, due stays false even though the interval has passed.
        State.put(app, "choices", "updates.auto", "0");
        assertFalse(Updates.due(app));
    }
}
