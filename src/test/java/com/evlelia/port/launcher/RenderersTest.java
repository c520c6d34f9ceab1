/*
 * Robolectric tests for the renderer choice. They cover the Display section's list of modes, Play
 * waiting for the driver probe, installing and removing a custom Turnip driver, and the rules in
 * Renderers.effective and Renderers.evaluate. A GLES20 shadow makes every test's GL driver report
 * an Adreno GPU with S3TC textures. Before each test, Vulkan 1.3 is added as a system feature and
 * empty game files are created under ArkhamCity in external storage. Helpers build driver
 * archives, hand them to the launcher through its picker, and press Play.
 */
package com.evlelia.port.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.opengl.GLES20;
import android.os.Environment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

/** The renderer section, the driver probe and the custom driver, on an Adreno GPU with Vulkan 1.3. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderersTest.Adreno.class)
public class RenderersTest {
    /**
     * Vulkan's packed version form, major << 22 | minor << 12 | patch: 4194304 + 12288 = 4206592,
     * shown as "1.3.0".
     */
    static final int V13 = 1 << 22 | 3 << 12;
    /**
     * Answered for every query other than renderer and vendor, so the extension list holds S3TC
     * and the report says "GLES DXT=true".
     */
    static final String S3TC = "GL_EXT_texture_compression_s3tc";
    final Application app = RuntimeEnvironment.getApplication();

    /** What the GL driver of an Adreno GPU answers. */
    @Implements(GLES20.class)
    public static class Adreno {
        @Implementation
        protected static String glGetString(int name) {
            return name == GLES20.GL_RENDERER ? "Adreno (TM) 650" : name == GLES20.GL_VENDOR ? "Qualcomm" : S3TC;
        }
    }

    @Before
    public void device() throws IOException {
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = "android.hardware.vulkan.version";
        vulkan.version = V13;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(vulkan);
        // Empty files under ArkhamCity that the launcher takes for an installed game in these
        // tests.
        for (String name : new String[] {"Binaries/Win32/BatmanAC.exe", "BmGame/Config/DefaultEngine.ini",
                "BmGame/CookedPCConsole/Startup.upk", "BmGame/CookedPCConsole/Textures.tfc"}) {
            File file = new File(Environment.getExternalStorageDirectory(), "ArkhamCity/" + name);
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
        }
    }

    /**
     * Joins the screen's texts with bars, so a check can match neighbouring texts in order by
     * writing "|a|b|".
     */
    static String shown(Activity a) {
        return String.join("|", Screen.texts(a));
    }

    /**
     * Each call overwrites the same cache file. A .json entry gets a driver name, and any other
     * entry gets nine zero bytes.
     */
    File zip(String... entries) throws IOException {
        File file = new File(app.getCacheDir(), "driver.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.endsWith(".json") ? "{\"name\":\"Turnip 24\"}".getBytes() : new byte[9]);
            }
        }
        return file;
    }

    void pickDriver(Activity a, File zip) {
        Screen.click(a, "Install driver…");
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers the driver picker with the archive's path in the "path" extra, then lets the
        // install finish.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("path", zip.getPath()));
        Screen.settle();
    }

    static Intent play(Activity a) {
        Screen.click(a, "Game");
        Screen.click(a, "Play");
        // Null when Play started no activity.
        return shadowOf(a).getNextStartedActivity();
    }

    static LauncherActivity display() {
        LauncherActivity a = Screen.open(null);
        Screen.click(a, "Display");
        return a;
    }

    @Test
    public void sectionListsTheModesForThisGpu() {
        LauncherActivity a = display();
        // Each mode shows its title and description. Vulkan notes the DXT textures, and Turnip
        // shows why it is unavailable.
        assertTrue(shown(a), shown(a).contains("|RENDERER|OpenGL ES · recommended|Works on most devices.|Vulkan|"
            + "Vulkan with the device's own driver.\nCannot use the game's DXT textures until they are converted"
            + "|Vulkan (Turnip)|Unavailable: No custom driver installed|"));
        // The row holding the Turnip title does not take clicks, so an unavailable mode cannot be
        // chosen.
        assertFalse(((android.view.View) Screen.find(a.getWindow().getDecorView(), "Vulkan (Turnip)").getParent()).isClickable());
        // The Vulkan version from V13 is shown decoded as 1.3.0.
        assertTrue(shown(a).contains("|GPU: Adreno (TM) 650 · Vulkan 1.3.0\n"));
    }

    @Test
    public void chosenModeIsKeptAndStarted() {
        LauncherActivity a = display();
        Screen.click(a, "Vulkan");
        assertTrue(shown(a).contains("|Vulkan is not verified on this device; OpenGL ES is recommended.|"));
        // The choice survives reopening and reaches the game as the "renderer" extra.
        assertEquals("vulkan", play(Screen.open(null)).getStringExtra("renderer"));
    }

    @Test
    public void playWaitsForTheProbeWhoseReportFeedsTheTextureBadge() {
        LauncherActivity a = display();
        Screen.click(a, "Vulkan");
        Screen.click(a, "Game");
        Screen.click(a, "▸ TEXTURES");
        assertTrue(shown(a).contains("|Needs conversion|"));
        assertTrue(shown(a).contains("|This renderer cannot use the game's DXT textures directly; converting them helps.|"));
        // A system update asks the drivers again; the probe cannot store its answers while State is held.
        ShadowBuild.setFingerprint("after-update");
        synchronized (State.class) {
            // The fingerprint changed, so regaining focus starts a new probe. That probe stays
            // blocked while this block holds State.
            a.onWindowFocusChanged(true);
            Screen.click(a, "Play");
            Screen.settle();
            // Play waits for the probe instead of starting the game, and the texture badge falls
            // back to "Unknown".
            assertTrue(shown(a).contains("|Checking the graphics driver…|"));
            assertTrue(shown(a).contains("|Unknown|"));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        // Once State is released the probe finishes, and the waiting Play starts the game with the
        // chosen renderer.
        Screen.settle();
        assertEquals("vulkan", shadowOf(a).getNextStartedActivity().getStringExtra("renderer"));
    }

    @Test
    public void customDriverIsInstalledPassedOnAndRemoved() throws IOException {
        LauncherActivity a = display();
        pickDriver(a, zip("notes.txt"));
        // An archive without a .so file is refused, and the section shows why.
        assertTrue(shown(a).contains("|The driver could not be installed: The archive holds no driver library (.so)|"));
        pickDriver(a, zip("meta.json", "lib/libvulkan_freedreno.so"));
        // The library is kept under the app's files in driver/, by its own file name.
        File driver = new File(app.getFilesDir(), "driver/libvulkan_freedreno.so");
        assertTrue(driver.isFile());
        // Installing also reruns the probe, whose report gains a turnip.bc entry.
        assertEquals("111", Probe.report(a).get("turnip.bc"));
        Screen.click(a, "Vulkan (Turnip)");
        // The driver's name comes from the "name" field in the archive's meta.json.
        assertTrue(shown(a), shown(a).contains("|Custom driver: Turnip 24|"));
        assertFalse(shown(a).contains("not verified"));
        Intent game = play(a);
        assertTrue(shown(a).contains("|DXT supported|"));
        assertEquals("turnip", game.getStringExtra("renderer"));
        // The game gets the installed library's path in the "turnip.driver" extra.
        assertEquals(driver.getPath(), game.getStringExtra("turnip.driver"));
        a = display();
        Screen.click(a, "Remove driver");
        assertFalse(driver.exists());
        // Removing the driver deletes the file and drops the probe's Turnip entry.
        assertNull(Probe.report(a).get("turnip.bc"));
        // The chosen mode can no longer start: the section names the fallback and why.
        assertTrue(shown(a).contains("|Custom driver: none (built-in)|"));
        assertTrue(shown(a).contains("|Vulkan (Turnip) cannot be used (No custom driver installed). "
            + "OpenGL ES will be used instead.|"));
    }

    @Test
    public void diagnosticsCarryGpuAndEffectiveRenderer() {
        LauncherActivity a = display();
        Screen.click(a, "Vulkan");
        Screen.click(a, "Diagnostics");
        Screen.click(a, "Copy diagnostics");
        String report = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report, report.contains("\nGPU: Adreno (TM) 650 (Qualcomm); GLES DXT=true; Vulkan=1.3.0\nRenderer: vulkan\n"));
    }

    /**
     * A status with an empty reason, for testing effective alone.
     */
    Renderers.Status status(String id, boolean available, boolean verified) {
        return new Renderers.Status(Spec.get(app).mode(id), available, verified, "");
    }

    @Test
    public void effectiveKeepsTheChoiceElseDefaultElseFirstAvailable() {
        List<Renderers.Status> s = List.of(status("gl", true, false), status("vulkan", true, true),
            status("turnip", false, false));
        // When the third argument is available it is kept. When turnip is unavailable, the first
        // argument gl is used. When both are turnip, gl is the first available status. When no
        // status is available, turnip is still returned.
        assertEquals("vulkan", Renderers.effective("gl", s, "vulkan", true));
        assertEquals("gl", Renderers.effective("gl", s, "gl", false));
        assertEquals("gl", Renderers.effective("gl", s, "turnip", true));
        assertEquals("gl", Renderers.effective("turnip", s, "turnip", false));
        assertEquals("turnip", Renderers.effective("gl", List.of(status("turnip", false, false)), "turnip", true));
    }

    String judge(boolean probed, String extensions, String renderer, int vulkan, boolean converted) throws Exception {
        // Gpu's constructor is not public, so reflection builds one from the probed flag,
        // extensions, renderer name, an empty string and a Vulkan version.
        Constructor<Gpu> make = Gpu.class.getDeclaredConstructor(boolean.class, String.class, String.class,
            String.class, int.class);
        make.setAccessible(true);
        Spec spec = Spec.get(app);
        StringBuilder out = new StringBuilder();
        for (Renderers.Status s : Renderers.evaluate(app, spec, spec.distributions.get(0),
                make.newInstance(probed, extensions, renderer, "", vulkan), converted)) {
            // Each mode becomes its id, + or - for available, + or - for verified, and its reason,
            // so one string compares the whole evaluation.
            out.append(s.mode.id).append(s.available ? '+' : '-').append(s.verified ? '+' : '-').append(s.reason).append('|');
        }
        return out.toString();
    }

    @Test
    public void evaluateJudgesEachModeKind() throws Exception {
        Spec spec = Spec.get(app);
        Probe.start(app, spec);
        Screen.await(() -> !Probe.running(app));
        String unknown = Texts.t(app, 49), dxt = Texts.t(app, 50), noVulkan = Texts.t(app, 46);
        // Unprobed, with Vulkan 0: only gl is available, unverified for an unknown reason, and
        // both Vulkan modes lack Vulkan.
        assertEquals("gl+-" + unknown + "|vulkan--" + noVulkan + "|turnip--" + noVulkan + "|",
            judge(false, "", "", 0, false));
        // A Mali GPU without S3TC: gl and vulkan are available but unverified because of the DXT
        // textures. Turnip is unavailable with its own reason.
        assertEquals("gl+-" + dxt + "|vulkan+-" + dxt + "|turnip--" + Texts.t(app, 47) + "|",
            judge(true, "", "Mali-G78", V13, false));
        // With S3TC and converted textures, gl and vulkan are verified with empty reasons. Turnip
        // still cannot be used.
        assertEquals("gl++|vulkan++|turnip--" + Texts.t(app, 51) + "|",
            judge(true, S3TC, "Adreno (TM) 650", V13, true));
    }

    @Test
    public void refusedDriverPackageKeepsTheInstalledDriver() throws Exception {
        // First installs a valid driver, which the refused package below must leave in place.
        TurnipDriver.install(app, null, zip("lib/libvulkan_freedreno.so"));
        try {
            TurnipDriver.install(app, null, zip("meta.json", "notes.txt"));
            fail();
        } catch (IOException refused) {
            assertEquals(Texts.t(app, 53), refused.getMessage());
        }
        assertEquals("libvulkan_freedreno.so", TurnipDriver.chosen(app).getName());
        // The refused install leaves no driver.new folder behind.
        assertFalse(new File(app.getFilesDir(), "driver.new").exists());
    }
}
