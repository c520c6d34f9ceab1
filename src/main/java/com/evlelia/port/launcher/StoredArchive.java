package com.evlelia.port.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A mounted part: stored entries are read in place from the archive, the others are extracted into a sidecar.
 *
 * <p>The index (.zmi) is UTF-8 text: the line "zmi 1"; the line "archive" TAB archive length TAB fingerprint
 * in hex, so a reader can tell that the archive is still the one indexed; then one line per file,
 * path TAB stored(1|0) TAB size TAB data offset in the archive (-1 when not stored) TAB crc32 in hex.
 */
final class StoredArchive {
    /** One file of the part, with its path relative to the part's root. */
    static final class Item {
        final String path;
        final Zip.Entry entry;
        /** Where a stored entry's bytes begin in the archive; -1 for an entry extracted to the sidecar. */
        final long offset;

        Item(String path, Zip.Entry entry, long offset) {
            this.path = path;
            this.entry = entry;
            this.offset = offset;
        }

        boolean stored() {
            return offset >= 0;
        }
    }

    static final class Plan {
        final List<Item> items;

        Plan(List<Item> items) {
            this.items = items;
        }
    }

    /**
     * Every file under the root. Unreadable entries and unsafe names are refused here, before anything is
     * extracted, and so is an archive that lacks a needed file.
     */
    static Plan plan(Zip zip, String root, List<String> needed) throws IOException {
        List<Item> items = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        for (Zip.Entry entry : zip.entries) {
            if (entry.directory() || !entry.name.startsWith(root)) {
                continue;
            }
            String path = entry.name.substring(root.length());
            if (!Install.safe(path)) {
                throw new Failure(6, entry.name);
            }
            Zip.readable(entry);
            items.add(new Item(path, entry, entry.stored() ? zip.dataOffset(entry) : -1));
            paths.add(path.toLowerCase(Locale.ROOT));
        }
        for (String name : needed) {
            if (!paths.contains(name.toLowerCase(Locale.ROOT))) {
                throw new Failure(2, name);
            }
        }
        return new Plan(items);
    }

    /**
     * Writes the index through a temporary file, so a crash never leaves half an index. Stored extents are
     * checked against the archive length, since a reader trusts them.
     */
    static void writeIndex(Plan plan, long archiveLength, long fingerprint, File index) throws IOException {
        StringBuilder text = new StringBuilder("zmi 1\n").append("archive\t").append(archiveLength).append('\t')
            .append(Long.toHexString(fingerprint)).append('\n');
        for (Item item : plan.items) {
            if (item.stored() && item.offset + item.entry.size > archiveLength) {
                throw new Failure(4, item.path);
            }
            text.append(item.path).append('\t').append(item.stored() ? 1 : 0).append('\t').append(item.entry.size)
                .append('\t').append(item.offset).append('\t').append(Long.toHexString(item.entry.crc)).append('\n');
        }
        File parent = index.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new Failure(9, parent.getPath());
        }
        File temporary = new File(parent, index.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(index)) {
            temporary.delete();
            throw new Failure(8, index.getPath());
        }
    }

    /** CRC-32 of the central directory, which a reader holding the archive can compute again. */
    static long fingerprint(Zip zip) {
        return zip.directoryCrc;
    }
}
