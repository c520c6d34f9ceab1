package com.evlelia.port.standin;

import com.evlelia.port.launcher.TextureBackend;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * Stand-in for the native texture converter (spec.textureBackend), which turns the game's DXT textures
 * into ETC2 or ASTC. Real conversion is native work no package does, so this does only the file work:
 * the game's texture caches (*.tfc) are the textures; a "converted" cache is a copy of the original
 * behind a header line naming the format ("STANDIN ETC2" or "STANDIN ASTC"); the original is kept beside
 * it as "<name>.tfc.original" until the originals are removed.
 *
 * A mounted part keeps stored entries inside the archive: the .zmi index (first line "zmi 1", an
 * "archive" line, then path TAB stored(1|0) TAB size TAB dataOffset TAB crc32 hex) sits beside the sidecar folder, the
 * stored caches are read from the archive's descriptor, their converted copies go into the sidecar,
 * and their originals stay in the archive, where they cannot be removed.
 */
public final class TextureConverter implements TextureBackend {
    private static final String SUFFIX = ".tfc";
    private static final String ORIGINAL = ".original";
    private static final String[] HEADERS = {null, "STANDIN ETC2\n", "STANDIN ASTC\n"};

    private final long[] progress = new long[4];
    private volatile boolean cancelled;
    private volatile String message = "";

    public TextureConverter() {
    }

    /** A texture cache stored in the archive: where its bytes are and what they must add up to. */
    private static final class Stored {
        final long size;
        final long offset;
        final long crc;

        Stored(long size, long offset, long crc) {
            this.size = size;
            this.offset = offset;
            this.crc = crc;
        }
    }

    @Override
    public Scan scan(File folder) throws IOException {
        Map<String, Stored> archived = index(new File(folder.getPath() + ".zmi"));
        Scan scan = new Scan();
        for (String path : caches(folder)) {
            File file = new File(folder, path);
            int format = format(file);
            if (format == 0) {
                scan.textures++;
                scan.bytes += file.length();
                continue;
            }
            scan.converted = format;
            scan.convertedBytes += file.length();
            File original = new File(file.getPath() + ORIGINAL);
            if (original.isFile()) {
                scan.removable += original.length();
            } else if (!archived.containsKey(path)) {
                scan.originalsRemoved = true;
            }
        }
        for (Map.Entry<String, Stored> entry : archived.entrySet()) {
            if (!new File(folder, entry.getKey()).exists()) {
                scan.textures++;
                scan.bytes += entry.getValue().size;
            }
        }
        // A folder that is converted reports only that; a partial rest is the converted state too.
        if (scan.converted != 0) {
            scan.textures = 0;
            scan.bytes = 0;
        }
        return scan;
    }

    /** One thread is plenty for copying, so threads is not used. */
    @Override
    public int convert(File folder, int format, int threads, File index, int descriptor) {
        begin();
        List<File> done = new ArrayList<>();
        try {
            if (format != 1 && format != 2) {
                return fail("unknown format " + format);
            }
            Map<String, Stored> archived = index == null ? new LinkedHashMap<>() : index(index);
            List<String> plain = new ArrayList<>();
            long total = 0;
            for (String path : caches(folder)) {
                File file = new File(folder, path);
                if (format(file) == 0) {
                    plain.add(path);
                    total += file.length();
                }
            }
            List<String> inArchive = new ArrayList<>();
            for (Map.Entry<String, Stored> entry : archived.entrySet()) {
                if (!new File(folder, entry.getKey()).exists()) {
                    inArchive.add(entry.getKey());
                    total += entry.getValue().size;
                }
            }
            total(plain.size() + inArchive.size(), total);
            byte[] buffer = new byte[1 << 16];
            for (String path : plain) {
                File file = new File(folder, path);
                File copy = new File(file.getPath() + ".part");
                try (InputStream in = new FileInputStream(file)) {
                    write(in, file.length(), copy, format, buffer, null);
                }
                if (!file.renameTo(new File(file.getPath() + ORIGINAL)) || !copy.renameTo(file)) {
                    throw new IOException("cannot replace " + file);
                }
                done.add(file);
                item();
            }
            if (!inArchive.isEmpty()) {
                // The descriptor is opened anew through /proc, so the caller's stays untouched.
                try (RandomAccessFile archive = new RandomAccessFile("/proc/self/fd/" + descriptor, "r")) {
                    for (String path : inArchive) {
                        Stored stored = archived.get(path);
                        File file = new File(folder, path);
                        File parent = file.getParentFile();
                        if (!parent.isDirectory() && !parent.mkdirs()) {
                            throw new IOException("cannot create " + parent);
                        }
                        archive.seek(stored.offset);
                        File copy = new File(file.getPath() + ".part");
                        CRC32 crc = new CRC32();
                        write(new RandomAccessInput(archive), stored.size, copy, format, buffer, crc);
                        if (crc.getValue() != stored.crc) {
                            copy.delete();
                            throw new IOException("CRC mismatch: " + path);
                        }
                        if (!copy.renameTo(file)) {
                            throw new IOException("cannot write " + file);
                        }
                        done.add(file);
                        item();
                    }
                }
            }
            return 0;
        } catch (IOException | RuntimeException failed) {
            // A stopped or failed conversion is taken back, so the folder is never half converted.
            for (File file : done) {
                File original = new File(file.getPath() + ORIGINAL);
                file.delete();
                original.renameTo(file);
            }
            return fail(failed.getMessage() != null ? failed.getMessage() : failed.toString());
        }
    }

    @Override
    public int undo(File folder) throws IOException {
        begin();
        Map<String, Stored> archived = index(new File(folder.getPath() + ".zmi"));
        List<String> converted = new ArrayList<>();
        long total = 0;
        for (String path : caches(folder)) {
            File file = new File(folder, path);
            if (format(file) != 0) {
                converted.add(path);
                total += file.length();
            }
        }
        total(converted.size(), total);
        for (String path : converted) {
            if (cancelled) {
                return fail("stopped");
            }
            File file = new File(folder, path);
            File original = new File(file.getPath() + ORIGINAL);
            long length = file.length();
            if (original.isFile()) {
                if (!file.delete() || !original.renameTo(file)) {
                    return fail("cannot restore " + file);
                }
            } else if (archived.containsKey(path)) {
                // The original is still in the archive; the copy only has to go.
                if (!file.delete()) {
                    return fail("cannot delete " + file);
                }
            } else {
                return fail("original removed: " + path);
            }
            bytes(length);
            item();
        }
        return 0;
    }

    @Override
    public int removeOriginals(File folder) throws IOException {
        begin();
        List<File> originals = new ArrayList<>();
        long total = 0;
        for (String path : caches(folder)) {
            File original = new File(folder, path + ORIGINAL);
            if (format(new File(folder, path)) != 0 && original.isFile()) {
                originals.add(original);
                total += original.length();
            }
        }
        total(originals.size(), total);
        for (File original : originals) {
            if (cancelled) {
                return fail("stopped");
            }
            long length = original.length();
            if (!original.delete()) {
                return fail("cannot delete " + original);
            }
            bytes(length);
            item();
        }
        return 0;
    }

    @Override
    public long[] progress() {
        synchronized (progress) {
            return progress.clone();
        }
    }

    @Override
    public String message() {
        return message;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    private void begin() {
        cancelled = false;
        message = "";
        synchronized (progress) {
            Arrays.fill(progress, 0);
        }
    }

    private void total(long items, long bytes) {
        synchronized (progress) {
            progress[1] = items;
            progress[3] = bytes;
        }
    }

    private void item() {
        synchronized (progress) {
            progress[0]++;
        }
    }

    private void bytes(long count) {
        synchronized (progress) {
            progress[2] += count;
        }
    }

    private int fail(String text) {
        message = text;
        return 1;
    }

    /** Writes the format's header and then the source's bytes, counting them and stopping when asked. */
    private void write(InputStream in, long size, File copy, int format, byte[] buffer, CRC32 crc)
        throws IOException {
        try (OutputStream out = new FileOutputStream(copy)) {
            out.write(HEADERS[format].getBytes(StandardCharsets.US_ASCII));
            long left = size;
            while (left > 0) {
                if (cancelled) {
                    throw new IOException("stopped");
                }
                int length = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (length < 0) {
                    throw new IOException("file ends early: " + copy.getName());
                }
                out.write(buffer, 0, length);
                if (crc != null) {
                    crc.update(buffer, 0, length);
                }
                left -= length;
                bytes(length);
            }
        } catch (IOException failed) {
            copy.delete();
            throw failed;
        }
    }

    /** The texture caches under the folder, as paths relative to it; converted copies keep the name. */
    private static List<String> caches(File folder) throws IOException {
        if (!folder.isDirectory()) {
            return new ArrayList<>();
        }
        try (Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
            return files.filter(Files::isRegularFile)
                .map(file -> folder.toPath().relativize(file).toString().replace(File.separatorChar, '/'))
                .filter(path -> path.toLowerCase(Locale.ROOT).endsWith(SUFFIX))
                .sorted()
                .collect(Collectors.toList());
        }
    }

    /** 0 for an original cache, else the format its header names. */
    private static int format(File file) throws IOException {
        byte[] head = new byte[HEADERS[1].length()];
        try (InputStream in = new FileInputStream(file)) {
            if (in.readNBytes(head, 0, head.length) < head.length) {
                return 0;
            }
        }
        String text = new String(head, StandardCharsets.US_ASCII);
        return text.equals(HEADERS[1]) ? 1 : text.equals(HEADERS[2]) ? 2 : 0;
    }

    /** The stored texture caches a mount index lists; empty when there is no index. */
    private static Map<String, Stored> index(File index) throws IOException {
        Map<String, Stored> stored = new LinkedHashMap<>();
        if (!index.isFile()) {
            return stored;
        }
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(index), StandardCharsets.UTF_8))) {
            if (!"zmi 1".equals(reader.readLine())) {
                throw new IOException("not a mount index: " + index);
            }
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t");
                if (fields.length < 5) {
                    continue;
                }
                if ("1".equals(fields[1]) && fields[0].toLowerCase(Locale.ROOT).endsWith(SUFFIX)) {
                    try {
                        stored.put(fields[0], new Stored(Long.parseLong(fields[2]), Long.parseLong(fields[3]),
                            Long.parseLong(fields[4], 16)));
                    } catch (NumberFormatException malformed) {
                        throw new IOException("bad index line: " + line);
                    }
                }
            }
        }
        return stored;
    }

    /** Reads a file from where it was last sought to. */
    private static final class RandomAccessInput extends InputStream {
        private final RandomAccessFile file;

        RandomAccessInput(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        public int read() throws IOException {
            return file.read();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return file.read(buffer, offset, length);
        }
    }
}
