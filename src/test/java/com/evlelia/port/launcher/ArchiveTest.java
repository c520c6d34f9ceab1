/*
 * Exercises the launcher's own ZIP reader and the install helpers built on it, using archives
 * written with java.util.zip. zip() makes entries with known contents, poke() damages one byte of
 * a central directory record, and open() reads a file through Zip. Errors come out as Failure with
 * a numeric code: 4 for the unreadable archives here and 11 for a cancelled job. Further tests
 * cover choosing an archive's game root, picking unused target folders, undoing an unfinished
 * install and mapping document-tree URIs to paths.
 */
package com.evlelia.port.launcher;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Environment;
import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * All tests share the app's cache folder, each with its own file or folder names in it.
     */
    final File tmp = RuntimeEnvironment.getApplication().getCacheDir();

    /** Each entry holds its name 100 times; a name starting with "=" is stored, the others deflated. */
    static File zip(File file, String... names) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                // Every "=" is removed, not only a leading one; "=s.txt" becomes entry s.txt,
                // stored, with 500 bytes, "s.txt" written 100 times.
                String plain = name.replace("=", "");
                byte[] data = plain.repeat(100).getBytes();
                ZipEntry entry = new ZipEntry(plain);
                // STORED entries need their size and CRC set before putNextEntry, since the local
                // header carries them; deflated entries get theirs after the data.
                if (name.startsWith("=")) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        return file;
    }

    /** Flips bits of one byte of the n-th central directory record. */
    static void poke(File file, int nth, int offset, int value) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Scans for the central header signature PK 1 2; because of &&, nth counts down only on a
        // match, and the loop has no end bound, so nth must be below the record count. In a
        // central header, offset 8 is the low byte of the flags, 10 of the method, and 16 of the
        // CRC-32.
        for (int at = 0; ; at++) {
            if (bytes[at] == 'P' && bytes[at + 1] == 'K' && bytes[at + 2] == 1 && bytes[at + 3] == 2 && nth-- == 0) {
                bytes[at + offset] ^= (byte) value;
                Files.write(file.toPath(), bytes);
                return;
            }
        }
    }

    static Zip open(File file) throws Exception {
        return new Zip(new RandomAccessFile(file, "r").getChannel());
    }

    @Test
    public void zipReadsStoredAndDeflatedAndRefusesTheRest() throws Exception {
        // s.txt is stored and d.txt deflated; each must read back as its name 100 times, with the
        // CRC in the directory matching the bytes read.
        File file = zip(new File(tmp, "a.zip"), "=s.txt", "d.txt");
        try (Zip zip = open(file)) {
            for (Zip.Entry entry : zip.entries) {
                byte[] data = zip.open(entry).readAllBytes();
                CRC32 crc = new CRC32();
                crc.update(data);
                assertEquals(entry.name.repeat(100), new String(data));
                assertEquals(crc.getValue(), entry.crc);
            }
        }
        // XOR 12 on the stored entry's method 0 gives method 12; XOR 1 on the second record's
        // flags sets bit 0. The directory still parses, but each entry fails to open with code 4.
        poke(file, 0, 10, 12); // method 12, bzip2
        poke(file, 1, 8, 1); // the encrypted flag
        try (Zip zip = open(file)) {
            for (Zip.Entry entry : zip.entries) {
                assertEquals(4, assertThrows(Failure.class, () -> zip.open(entry)).code);
            }
        }
        // 300 zero bytes hold no end-of-central-directory record, so the constructor itself fails
        // with code 4.
        Files.write(file.toPath(), new byte[300]);
        assertEquals(4, assertThrows(Failure.class, () -> open(file)).code);
    }

    @Test
    public void planFindsTheShallowestCompleteRootWhateverTheCase() throws Exception {
        // x/ holds only the executable, so it is no complete root; Games/AC/ holds all three
        // needed files, with the executable in lower case, plus an extra file e.
        File file = zip(new File(tmp, "b.zip"), "x/Binaries/Win32/BatmanAC.exe", "=Games/AC/binaries/win32/batmanac.exe",
            "Games/AC/BmGame/Config/DefaultEngine.ini", "Games/AC/BmGame/CookedPCConsole/Startup.upk", "Games/AC/e");
        try (Zip zip = open(file)) {
            List<Install.ArchivePart> plan = Install.plan(zip, Spec.get(RuntimeEnvironment.getApplication()));
            assertEquals(1, plan.size());
            assertEquals("Games/AC/", plan.get(0).root);
            // size counts every entry under the root: paths of 36, 40, 43 and 10 characters, each
            // written 100 times, give 12900. compressed counts only the deflated entries, so the
            // stored executable's 3600 bytes drop out, leaving 9300.
            assertEquals(100 * (36 + 40 + 43 + 10), plan.get(0).size);
            assertEquals(100 * (40 + 43 + 10), plan.get(0).compressed);
        }
    }

    @Test
    public void targetAndDistinctNeverHandOutAUsedFolder() throws Exception {
        new File(tmp, "A").mkdirs();
        new File(tmp, ".A-2.partial").mkdirs();
        // A is taken and A-2 is held by its .A-2.partial folder, so the next free name is A-3.
        assertEquals(new File(tmp, "A-3"), Install.target(tmp, "A"));

        Spec.Part fixed = new Spec.Part(new JSONObject("{id:'f',fixed:true}"));
        Spec.Part loose = new Spec.Part(new JSONObject("{id:'l'}"));
        File a = new File(tmp, "A");
        List<Install.ArchivePart> plan = List.of(new Install.ArchivePart(null, loose, "1/", 0, 0),
            new Install.ArchivePart(null, fixed, "2/", 0, 0), new Install.ArchivePart(null, loose, "3/", 0, 0));
        // The fixed part keeps the folder it asks for, while the two loose parts that also ask for
        // A get A-3 and A-4, in plan order.
        assertEquals(List.of(new File(tmp, "A-3"), a, new File(tmp, "A-4")), Install.distinct(plan, List.of(a, a, a)));
    }

    @Test
    public void recoverUndoesAnUnfinishedTargetOnly() throws Exception {
        File target = new File(tmp, "T");
        Files.createDirectories(new File(tmp, ".T.old/old").toPath());
        Files.createDirectories(new File(tmp, ".T.partial/half").toPath());
        // The unfinished .T.partial is deleted and .T.old becomes T again, so T lists only old; a
        // second call finds nothing to undo and returns false.
        assertTrue(Install.recover(target));
        assertArrayEquals(new String[] {"old"}, target.list());
        assertFalse(new File(tmp, ".T.partial").exists());
        assertFalse(Install.recover(target));
    }

    @Test
    public void treePath() {
        String tree = "content://com.android.externalstorage.documents/tree/";
        File root = Environment.getExternalStorageDirectory();
        // primary maps to external storage, with the path taken from the tree id or, after
        // /document/, from the document id; another volume id maps under /storage; any other
        // authority gives null.
        assertEquals(new File(root, "Games/AC"), Storage.treePath(Uri.parse(tree + "primary%3AGames%2FAC")));
        assertEquals(new File(root, "G"), Storage.treePath(Uri.parse(tree + "primary%3A/document/primary%3AG")));
        assertEquals(new File("/storage/1A2B-3C4D/G"), Storage.treePath(Uri.parse(tree + "1A2B-3C4D%3AG")));
        assertNull(Storage.treePath(Uri.parse("content://com.android.providers.downloads.documents/tree/downloads")));
    }

    @Test
    public void checkStopsACancelledJobWithCode11() throws Exception {
        Work.Job job = new Work.Job("t", tmp) {
            @Override
            void work() throws Exception {
                check();
            }
        };
        // check() throws only once cancelled is set: the first work() passes, the second ends with
        // code 11.
        job.work();
        job.cancelled = true;
        assertEquals(11, assertThrows(Failure.class, job::work).code);
    }
}
