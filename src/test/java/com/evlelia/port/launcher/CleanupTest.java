/*
 * Builds a small game tree of three 100-byte files and checks which of them Cleanup.scan plans to
 * delete under the spec's categories, along with cases of Glob matching and a Cleanup.Job
 * cancelled before it starts.
 */
package com.evlelia.port.launcher;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under Free up space: the spec's patterns, plans that stay under their root, a stopped job. */
@RunWith(RobolectricTestRunner.class)
public class CleanupTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void globsOfTheSpec() {
        // ** matches any number of folders, zero included, and case is ignored; the pattern must
        // match up to the end, so .bak fails.
        assertTrue(new Glob("**/*.log").matches("Launch.log"));
        assertTrue(new Glob("**/*.log").matches("BmGame/Logs/LAUNCH.LOG"));
        assertFalse(new Glob("**/*.log").matches("Launch.log.bak"));
        assertTrue(new Glob("**/vcredist*.exe").matches("Redist/vcredist_x64.exe"));
        // * stays within one path segment, and a pattern without a leading ** is anchored at the
        // start of the path.
        assertFalse(new Glob("**/vcredist*.exe").matches("vcredist/setup.exe"));
        assertTrue(new Glob("_CommonRedist/**").matches("_CommonRedist/DirectX/DXSETUP.exe"));
        assertFalse(new Glob("_CommonRedist/**").matches("Game/_CommonRedist/a.exe"));
    }

    File game() throws Exception {
        File root = new File(context.getCacheDir(), "game");
        // Of these, keep.txt is the one the scan below leaves out of the plan.
        for (String name : new String[] {"Logs/a.log", "crash.dmp", "keep.txt"}) {
            File file = new File(root, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[100]);
        }
        return root;
    }

    @Test
    public void scanKeepsEveryEntryUnderItsRoot() throws Exception {
        game();
        File outside = new File(context.getCacheDir(), "outside");
        outside.mkdirs();
        Files.write(new File(outside, "b.log").toPath(), new byte[7]);
        // game/link points out of the root at b.log, and the root is reached through outside/..,
        // so the scan must neither follow the link nor lose the root's prefix; 200 bytes is the
        // two 100-byte files.
        Files.createSymbolicLink(new File(context.getCacheDir(), "game/link").toPath(), outside.toPath());
        File root = new File(context.getCacheDir(), "outside/../game");
        Cleanup.Plan plan = Cleanup.scan(root, Spec.get(context).categories);
        List<String> relative = new ArrayList<>();
        for (Cleanup.Entry entry : plan.files) {
            assertTrue(entry.file.getAbsolutePath().startsWith(root.getAbsolutePath() + "/"));
            relative.add(entry.file.getAbsolutePath().substring(root.getAbsolutePath().length() + 1));
        }
        assertEquals(List.of("Logs/a.log", "crash.dmp"), relative);
        assertEquals(200, plan.bytes);
    }

    @Test
    public void stoppedJobEndsAsStopped() throws Exception {
        File root = game();
        Cleanup.Plan plan = Cleanup.scan(root, Spec.get(context).categories);
        Cleanup.Job job = new Cleanup.Job(context, plan);
        // Cancelled before work, the job fails with code 11, deletes nothing and counts no items
        // done.
        job.cancelled = true;
        assertEquals(11, assertThrows(Failure.class, job::work).code);
        assertTrue(new File(root, "crash.dmp").exists());
        assertEquals(0, job.itemsDone);
    }
}
