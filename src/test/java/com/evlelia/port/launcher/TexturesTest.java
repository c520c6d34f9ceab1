/*
 * Checks the launcher's texture section and its Free up space action by pressing the same buttons
 * a user would, over a game folder that each test writes under external storage. setUp grants
 * all-files access and sets the GPU record that decides which conversions are offered. Each test
 * writes its texture caches, opens the screen and expands the section, then waits for the texts it
 * expects. Some tests also feed the jobs files that block them or break them, to reach the stop
 * and failure paths.
 */
package com.evlelia.port.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The texture section and Free up space, driven on the launcher screen over a game folder made here. */
@RunWith(RobolectricTestRunner.class)
public class TexturesTest {
    /**
     * Written into the game folder by open(), and packed under the same paths into the archive in
     * the mount test.
     */
    static final String[] NEEDED = {"Binaries/Win32/BatmanAC.exe", "BmGame/Config/DefaultEngine.ini",
        "BmGame/CookedPCConsole/Startup.upk"};
    File game;
    /**
     * Replaced whenever a test opens the launcher again, so shows() always reads the newest
     * screen.
     */
    LauncherActivity activity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the all-files access app-op to allowed for this app, so the launcher can read and
        // write the game folder under external storage.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
            context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // A GPU with ASTC and without DXT, so both conversions are offered.
        Constructor<Gpu> gpu = Gpu.class.getDeclaredConstructor(boolean.class, String.class, String.class,
            String.class, int.class);
        gpu.setAccessible(true);
        Field known = Gpu.class.getDeclaredField("known");
        known.setAccessible(true);
        // The field is static, so this record outlives the test; setUp sets it again before each
        // test.
        known.set(null, gpu.newInstance(true, "GL_KHR_texture_compression_astc_ldr", "", "", 0));
        game = new File(Environment.getExternalStorageDirectory(), "ArkhamCity");
    }

    /**
     * Fills the file with size zero bytes and creates missing parent folders; an existing file is
     * overwritten.
     */
    static File put(File root, String path, int size) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /**
     * The files are written before the screen opens, so its start-up already sees a game folder.
     */
    void open() throws Exception {
        for (String name : NEEDED) put(game, name, 10);
        activity = Screen.open(null);
        Screen.click(activity, "\u25b8 TEXTURES");
    }

    /**
     * Polls through Screen.await, up to ten seconds of looper clock, because scans and conversions
     * post their results from other threads.
     */
    boolean shows(String text) {
        return Screen.await(() -> Screen.texts(activity).contains(text));
    }

    @Test
    public void scanStatesTheResult() throws Exception {
        File texture = put(game, "BmGame/CookedPCConsole/Textures.tfc", 3000);
        // A four-byte .zmi beside the folder is not a valid mount index, so the scan fails; once
        // it is deleted, Try again succeeds.
        File broken = put(game.getParentFile(), "ArkhamCity.zmi", 4);
        open();
        assertTrue(shows("Texture check failed"));
        broken.delete();
        Screen.click(activity, "Try again");
        assertTrue(shows("Textures not converted"));
        // 3000 bytes is 2.93 KB at 1024 bytes per KB, which the screen shows as 2.9 KB.
        assertTrue(shows("1 textures (2.9 KB)"));
        texture.delete();
        activity = Screen.open(null);
        Screen.click(activity, "\u25b8 TEXTURES");
        assertTrue(shows("No textures need converting."));
    }

    @Test
    public void conversionShowsProgressAndStops() throws Exception {
        File texture = put(game, "BmGame/CookedPCConsole/Textures.tfc", 3000);
        // The converted copy is written through this pipe, so the job waits until the test reads it.
        File pipe = new File(texture.getPath() + ".part");
        // Needs a host with mkfifo. Opening a FIFO for writing blocks until a reader opens it, so
        // the job stalls before it counts any bytes.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        open();
        Screen.click(activity, "Convert to ASTC");
        assertTrue(shows("0 B of 2.9 KB \u00b7 0 of 1 files"));
        // The stop is only requested here; the job notices it once the reader thread below
        // unblocks its write.
        Screen.click(activity, "Stop");
        Screen.click(Screen.dialog().getWindow().getDecorView(), "Stop");
        Thread reader = new Thread(() -> {
            try (FileInputStream in = new FileInputStream(pipe)) {
                in.readAllBytes();
            } catch (Exception ignored) { }
        });
        reader.setDaemon(true);
        // Daemon, so a reader that never sees end of file cannot keep the test JVM alive.
        reader.start();
        assertTrue(shows("Stopped."));
        // The stopped job left the cache as it was, 3000 zero bytes, and its .part FIFO is gone,
        // so the second conversion below can write normally.
        assertArrayEquals(new byte[3000], Files.readAllBytes(texture.toPath()));
        Screen.click(activity, "Convert to ASTC");
        assertTrue(shows("Converted to ASTC (2.9 KB)"));
        assertTrue(shows("Textures converted to ASTC"));
    }

    @Test
    public void undoAndRemoveOriginals() throws Exception {
        File texture = put(game, "BmGame/CookedPCConsole/Textures.tfc", 3000);
        File original = new File(texture.getPath() + ".original");
        open();
        Screen.click(activity, "Convert to ETC2");
        assertTrue(shows("Converted to ETC2 (2.9 KB)"));
        Screen.click(activity, "Undo conversion");
        assertTrue(shows("1 textures (2.9 KB)"));
        assertArrayEquals(new byte[3000], Files.readAllBytes(texture.toPath()));
        Screen.click(activity, "Convert to ETC2");
        // The Convert press settles for 1.5 seconds first, which these 3000 bytes need. This press
        // only opens a confirmation, which is why the original still exists on the next line.
        Screen.click(activity, "Remove originals (2.9 KB)");
        assertTrue(original.isFile());
        Screen.click(Screen.dialog().getWindow().getDecorView(), "Delete");
        assertTrue(shows("The original textures have been removed."));
        assertFalse(original.exists());
        assertFalse(Screen.texts(activity).contains("Undo conversion"));
    }

    @Test
    public void mountedPartConvertsFromTheArchive() throws Exception {
        byte[] data = new byte[5000];
        // Each byte holds its index mod 256, so a shifted or truncated copy fails the comparison
        // at the end.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File archive = new File(game.getParentFile(), "game.zip");
        archive.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (String name : NEEDED) {
                zip.putNextEntry(new ZipEntry("ArkhamCity/" + name));
                zip.write(new byte[10]);
            }
            ZipEntry stored = new ZipEntry("ArkhamCity/BmGame/Stored.tfc");
            // A STORED entry must have its size and CRC set before putNextEntry, or
            // ZipOutputStream rejects it.
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            stored.setCrc(crc.getValue());
            zip.putNextEntry(stored);
            zip.write(data);
        }
        activity = Screen.open(null);
        Screen.click(activity, "Install from archive\u2026");
        // Answers the archive picker's request as if a file had been chosen, passing the archive
        // path in the "path" extra.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
            Activity.RESULT_OK, new Intent().putExtra("path", archive.getPath()));
        Screen.settle();
        Screen.click(Screen.dialog().getWindow().getDecorView(), "Mount");
        Screen.click(activity, "\u25b8 TEXTURES");
        assertTrue(shows("1 textures (4.9 KB)"));
        Screen.click(activity, "Convert to ETC2");
        assertTrue(shows("Converted to ETC2 (4.9 KB)"));
        File copy = new File(State.folder(activity), "mount-arkham-game/BmGame/Stored.tfc");
        byte[] converted = Files.readAllBytes(copy.toPath());
        // Only the last 5000 bytes are compared, because the converted copy starts with a format
        // header whose length the test does not fix.
        assertArrayEquals(data, java.util.Arrays.copyOfRange(converted, converted.length - 5000, converted.length));
    }

    @Test
    public void freeUpSpaceListsAndDeletes() throws Exception {
        put(game, "BmGame/Logs/Launch.log", 500);
        put(game, "crash.dmp", 300);
        put(game, "_CommonRedist/DirectX/DXSETUP.exe", 200);
        open();
        Screen.click(activity, "Free up space");
        String listing = String.join("\n", Screen.dialogTexts());
        // 500 + 300 + 200 bytes make the 1000 B total, and each group shows its own count and
        // size.
        for (String line : new String[] {"3 files (1000 B) will be deleted:", "\u2022 Logs \u2014 1, 500 B",
            "\u2022 Crash dumps \u2014 1, 300 B", "\u2022 Windows installers \u2014 1, 200 B",
            "BmGame/Logs/Launch.log", "crash.dmp", "_CommonRedist/DirectX/DXSETUP.exe"}) {
            assertTrue(line, listing.contains(line));
        }
        Screen.click(Screen.dialog().getWindow().getDecorView(), "Delete");
        assertTrue(shows("Freed 1000 B."));
        assertFalse(new File(game, "crash.dmp").exists());
        // A file the game needs is kept, while the logs, dumps and installers are gone.
        assertTrue(new File(game, NEEDED[0]).exists());
        Screen.click(activity, "Free up space");
        assertTrue(shows("Nothing to delete."));
    }
}
