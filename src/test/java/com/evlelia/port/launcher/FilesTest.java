/*
 * Runs the launcher's Files section end to end: each test lays out game folders or ZIP archives in
 * external storage, opens the launcher through Screen, answers its pickers and dialogs, and waits
 * for Work.current to clear before reading the texts on screen. answer() feeds a result to the
 * last activity started for a result and then settles the main thread. All-files access is allowed
 * through the app op before each test, and the tests that need otherwise change it. Every install
 * goes to the same target folder under external storage.
 */
package com.evlelia.port.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/** The files section's jobs, driven through the launcher on game folders and archives made here. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * The three files each game folder and archive here holds, as paths relative to the game root.
     */
    static final String[] NEEDED = {"Binaries/Win32/BatmanAC.exe", "BmGame/Config/DefaultEngine.ini",
        "BmGame/CookedPCConsole/Startup.upk"};
    static final String FOLDER = "Install from folder…", ARCHIVE = "Install from archive…";
    final Context app = RuntimeEnvironment.getApplication();
    final File root = Environment.getExternalStorageDirectory();
    final File target = new File(root, "ArkhamCity");
    LauncherActivity a;

    @Before
    public void access() {
        // All-files access is allowed by default through the app op; access(mode) sets any other
        // mode.
        access(AppOpsManager.MODE_ALLOWED);
    }

    void access(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
            app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    File game(String path) throws Exception {
        for (String name : NEEDED) {
            File file = new File(root, path + "/" + name);
            file.getParentFile().mkdirs();
            // Each file holds its own path, so a folder is complete yet small.
            Files.write(file.toPath(), name.getBytes());
        }
        return new File(root, path);
    }

    void shows(String text) {
        // Texts are joined with |, so a check framed by | on both sides matches one whole text.
        assertTrue(String.join("|", Screen.texts(a)).contains(text));
    }

    static String dialog() {
        return String.join("|", Screen.dialogTexts());
    }

    static void positive() {
        Screen.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the click has run before the next check.
        ShadowLooper.idleMainLooper();
    }

    String known(String permission) {
        PermissionInfo info = new PermissionInfo();
        info.name = "android.permission." + permission;
        // Registers the permission with the package manager, so the launcher sees it as one the
        // platform knows; the full name is returned.
        shadowOf(app.getPackageManager()).addPermissionInfo(info);
        return info.name;
    }

    static void press(String button) {
        Screen.click(Screen.dialog().getWindow().getDecorView(), button);
    }

    /** Answers the picker opened last; null cancels. */
    void answer(Intent result) {
        IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
        // A null result is a cancel; anything else is RESULT_OK with that intent.
        shadowOf(a).receiveResult(opened.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        Screen.settle();
    }

    void pick(String button, File file) {
        Screen.click(a, button);
        // The answer carries the chosen file as a "path" extra.
        answer(new Intent().putExtra("path", file.getPath()));
    }

    static void run(BooleanSupplier until) {
        assertTrue(Screen.await(until));
    }

    static void jobEnds() {
        // A job has ended once Work.current is null again.
        run(() -> Work.current == null);
    }

    @Test
    public void locateFromAFolder() throws Exception {
        ResolveInfo system = new ResolveInfo();
        system.activityInfo = new ActivityInfo();
        // Resolve infos for both document intents make system pickers look installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), system);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), system);
        a = Screen.open(null);
        // The system picker closes at once (no clock moves on), so the built-in one opens; the folder it
        // offers holds no game.
        Screen.find(a.getWindow().getDecorView(), FOLDER).performClick();
        answer(null);
        IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, opened.intent).setup().get();
        Screen.click(picker, "Use this folder");
        shadowOf(a).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screen.settle();
        shows("|No game files were found in this folder.|");

        File source = game("Download/PC/Game");
        Screen.click(a, FOLDER);
        // The tree names Download/PC, one level above the game; the dialog shows the game found
        // inside it as the source.
        answer(new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload%2FPC")));
        assertTrue(dialog().contains(source + " → " + target));
        press("Move");
        jobEnds();
        shows("|The game files are in place.|GAME FILES|");
        assertFalse(source.exists());
        pick(FOLDER, target);
        // Picking the target itself needs no move; the texts then hold "The game files are in
        // place." twice.
        assertEquals(2, Collections.frequency(Screen.texts(a), "The game files are in place."));
    }

    @Test
    public void importFromAnArchive() throws Exception {
        File old = new File(game("ArkhamCity"), "old.txt");
        Files.write(old.toPath(), new byte[1]);
        // The executable is stored and the other two files deflated, all under AC/.
        String[] entries = {"=AC/" + NEEDED[0], "AC/" + NEEDED[1], "AC/" + NEEDED[2]};
        File zip = ArchiveTest.zip(new File(root, "Download/goty.zip"), entries);
        // Flips the low CRC byte of the second entry, so extraction fails on NEEDED[1]'s checksum
        // and the existing target, old.txt included, stays as it was.
        ArchiveTest.poke(zip, 1, 16, 1);
        a = Screen.open(null);
        pick(ARCHIVE, zip);
        assertTrue(dialog().contains("9.9 KB → " + target + "\nFree space: "));
        assertTrue(dialog().contains("\n\nFiles already in the target folder will be replaced."));
        press("Extract");
        jobEnds();
        shows("|The archive is damaged: " + NEEDED[1] + " failed its checksum.|");
        assertTrue(old.exists());

        // Rewriting the same path gives an undamaged archive; extraction then replaces the target,
        // removing old.txt, and offers to delete the archive.
        ArchiveTest.zip(zip, entries);
        pick(ARCHIVE, zip);
        press("Extract");
        jobEnds();
        shows("|The game files are in place.|");
        assertFalse(old.exists());
        assertTrue(dialog().contains(target + ". Delete the archive goty.zip (3.5 KB)?"));
        press("Delete");
        assertFalse(zip.exists());

        pick(ARCHIVE, ArchiveTest.zip(new File(root, "other.zip"), "readme.txt"));
        shows("|The archive contains no recognised game files.|");
        // The archive deleted above is picked again and fails with the general message.
        pick(ARCHIVE, zip);
        shows("|Something went wrong: " + zip);
        File pipe = new File(root, "pipe.zip");
        // mkfifo makes a named pipe, which the launcher cannot read as an archive.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        // Held open for reading and writing, so the launcher's open does not wait for a writer.
        try (RandomAccessFile held = new RandomAccessFile(pipe, "rw")) {
            pick(ARCHIVE, pipe);
        }
        shows("|This archive cannot be read from here;");
    }

    @Test
    public void mountAnArchive() throws Exception {
        File zip = ArchiveTest.zip(new File(root, "goty.zip"), "=" + NEEDED[0], NEEDED[1], NEEDED[2]);
        // Built through a controller so the activity can be recreated; no resolve infos are added
        // here, so the launcher reports that no system picker exists.
        org.robolectric.android.controller.ActivityController<LauncherActivity> launcher =
            Robolectric.buildActivity(LauncherActivity.class).setup();
        a = launcher.get();
        Screen.settle();
        shows("|No system file picker is available.|");
        pick(ARCHIVE, zip);
        // Turning the device hands the opened archive to the new launcher, which asks again.
        AlertDialog asked = Screen.dialog();
        launcher.recreate();
        a = launcher.get();
        Screen.settle();
        assertNotSame(asked, Screen.dialog());
        // 6.3 KB is the two deflated files; Mount extracts only those into a sidecar folder in the
        // launcher's state, so the stored executable's Binaries tree is absent there and the card
        // lists the archive as the game files.
        assertTrue(dialog().contains("extracts only its compressed files (6.3 KB)."));
        press("Mount");
        jobEnds();
        shows("|The game files are in place.|GAME FILES|" + zip + "|");
        File sidecar = new File(State.folder(a), "mount-arkham-game");
        assertTrue(new File(sidecar, NEEDED[2]).isFile());
        assertFalse(new File(sidecar, "Binaries").exists());
    }

    @Test
    public void stopARunningJob() throws Exception {
        String notifications = known("POST_NOTIFICATIONS");
        File source = game("src");
        try (RandomAccessFile big = new RandomAccessFile(new File(source, NEEDED[0]), "rw")) {
            // 1 << 29 bytes, 512 MiB, keeps the copy running long enough to be stopped.
            big.setLength(1 << 29);
        }
        a = Screen.open(null);
        pick(FOLDER, source);
        assertTrue(dialog().contains("allow notifications."));
        positive();
        assertEquals(notifications, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // An empty result for request code 4 lets the job go ahead without notifications.
        a.onRequestPermissionsResult(4, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        shows("|COPYING FILES|");
        shows(" of 3 files · " + NEEDED[0] + "|Stop|");
        Screen.find(a.getWindow().getDecorView(), "Stop").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Stop the running task?|Continue|Stop", dialog());
        // Stop asks for confirmation first; positive() confirms it.
        positive();
        // The job stays current until the launcher handles its end.
        Service service = Robolectric.buildService(Work.WorkService.class, shadowOf(a).getNextStartedService()).create().get();
        service.onStartCommand(null, 0, 1);
        assertEquals("Copying files", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        jobEnds();
        shows("|Stopped.|");
        // A stopped copy leaves no target folder, and the notification question is not asked
        // again.
        assertFalse(target.exists());
        pick(FOLDER, source);
        assertFalse(dialog().contains("notifications"));
    }

    @Test
    public void recoverAnInterruptedImport() throws Exception {
        game(".ArkhamCity.old");
        game(".ArkhamCity.partial");
        // A leftover .old and .partial pair, with the choices store still naming the import
        // target: opening the launcher restores the old folder, removes the partial one and says
        // so.
        State.put(app, "choices", "importing", target.getPath());
        a = Screen.open(null);
        shows("|The game files are in place.|");
        shows("|An interrupted installation was recovered.|");
        assertArrayEquals(new String[] {"ArkhamCity"}, root.list());
    }

    @Test
    public void permissionsComeFirst() throws Exception {
        access(AppOpsManager.MODE_IGNORED);
        game("ArkhamCity");
        String network = known("ACCESS_LOCAL_NETWORK");
        // The local-network requirement is switched on by reflection on the object Spec.get
        // returns, and is put back in finally so that the change ends with this test.
        Field lan = Spec.class.getDeclaredField("localNetwork");
        lan.setAccessible(true);
        lan.set(Spec.get(app), true);
        try {
            a = Screen.open(null);
            shows("to use the game files.|Allow|The game needs access to the local network.|Allow|");
            // Without storage access Play is disabled, and the folder button opens the all-files
            // access settings instead of a picker.
            assertFalse(Screen.find(a.getWindow().getDecorView(), "Play").isEnabled());
            Screen.click(a, FOLDER);
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());

            access(AppOpsManager.MODE_ALLOWED);
            // Resuming makes the launcher check access again.
            new Instrumentation().callActivityOnResume(a);
            Screen.click(a, "Play");
            assertTrue(dialog().startsWith("Local network|The game uses the local network."));
            press("Continue");
            assertEquals(network, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
            // An empty result for request code 4 still lets Play go ahead, and the launcher
            // finishes.
            a.onRequestPermissionsResult(4, new String[0], new int[0]);
            run(a::isFinishing);
            // Explained once: the next play starts at once.
            a = Screen.open(null);
            Screen.click(a, "Play");
            run(a::isFinishing);
        } finally {
            lan.set(Spec.get(app), false);
        }
    }

    @Test
    public void aDisabledPickerIsExplained() throws Exception {
        // A disabled documents UI package makes the launcher explain the disabled picker and open
        // that package's details page in settings.
        PackageInfo documents = new PackageInfo();
        documents.packageName = "com.android.documentsui";
        documents.applicationInfo = new ApplicationInfo();
        documents.applicationInfo.packageName = documents.packageName;
        documents.applicationInfo.enabled = false;
        shadowOf(app.getPackageManager()).installPackage(documents);
        a = Screen.open(null);
        shows("|The system file picker is disabled.|Open settings|");
        Screen.click(a, "Open settings");
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.android.documentsui", settings.getDataString());
    }
}
