package com.evlelia.port.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Where each part's files are, and the jobs that put them there.
 *
 * <p>Every job writes a target through a hidden staging sibling and swaps it in only when complete, keeping the
 * old target as a hidden backup until the swap is done. recover() can therefore undo an interrupted write from
 * the target's path alone.
 */
final class Install {
    private static final String TAG = "Install";
    /** How deep discover() looks below the picked folder. */
    private static final int DEPTH = 4;

    /** A part found in a picked folder. */
    static final class Found {
        final Spec.Distribution distribution;
        final Spec.Part part;
        final File folder;

        Found(Spec.Distribution distribution, Spec.Part part, File folder) {
            this.distribution = distribution;
            this.part = part;
            this.folder = folder;
        }
    }

    /** A folder inside an archive that holds a part; other parts found at the same root are in also. */
    static final class ArchivePart {
        final Spec.Distribution distribution;
        final Spec.Part part;
        /** Entry name prefix of the part's files, "" or ending in '/'. */
        final String root;
        final List<ArchivePart> also = new ArrayList<>();
        /** Bytes of every file under the root, as unpacked. */
        final long size;
        /** Unpacked bytes of the entries under the root that are not stored, which a mount extracts. */
        final long compressed;

        ArchivePart(Spec.Distribution distribution, Spec.Part part, String root, long size, long compressed) {
            this.distribution = distribution;
            this.part = part;
            this.root = root;
            this.size = size;
            this.compressed = compressed;
        }

        /** This part followed by the others found at the same root. */
        List<ArchivePart> served() {
            List<ArchivePart> served = new ArrayList<>();
            served.add(this);
            served.addAll(also);
            return served;
        }
    }

    /** The "choices" key holding the part's folder; the mount origin is under this key + ".mount". */
    static String key(Spec.Distribution distribution, Spec.Part part) {
        return "folder." + distribution.id + "." + part.id;
    }

    /** The archive a mounted part is read from, or "" when the part is not mounted. */
    static String mount(Context context, Spec.Distribution distribution, Spec.Part part) {
        return State.get(context, "choices", key(distribution, part) + ".mount", "");
    }

    /** A fixed part lives in its folder unless mounted, when the record names its sidecar. */
    static File folder(Context context, Spec spec, Spec.Distribution distribution, Spec.Part part) {
        String recorded = State.get(context, "choices", key(distribution, part), "");
        if (!recorded.isEmpty() && (!part.fixed || !mount(context, distribution, part).isEmpty())) {
            return new File(recorded);
        }
        return spec.resolve(context, part.folder);
    }

    /** Uses the folder for a part from now on, which also ends any mount of it. */
    static void choose(Context context, Spec.Distribution distribution, Spec.Part part, File folder) {
        State.update(context, "choices", properties -> {
            properties.setProperty(key(distribution, part), folder.getAbsolutePath());
            properties.remove(key(distribution, part) + ".mount");
        });
    }

    /** Cheap: existence checks only, since it runs on every refresh. */
    static boolean ready(Context context, Spec spec, Spec.Distribution distribution) {
        for (Spec.Part part : distribution.parts) {
            if (!mount(context, distribution, part).isEmpty()) {
                // Stored entries live only in the archive, so a mounted part needs just its index.
                if (!index(context, distribution, part).isFile()) {
                    return false;
                }
            } else if (!missing(part, folder(context, spec, distribution, part)).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The needed names absent from the folder; all of them when the folder does not exist. */
    static List<String> missing(Spec.Part part, File folder) {
        List<String> missing = new ArrayList<>();
        if (!folder.isDirectory()) {
            // Never empty, so a missing folder is never taken for a complete one.
            missing.addAll(part.needed.isEmpty() ? List.of(folder.getName()) : part.needed);
            return missing;
        }
        for (String name : part.needed) {
            if (!new File(folder, name).exists()) {
                missing.add(name);
            }
        }
        return missing;
    }

    static boolean present(Spec.Part part, File folder) {
        return folder.isDirectory() && missing(part, folder).isEmpty();
    }

    /** parent/name when it does not exist yet, otherwise the first free parent/name-2, name-3, ... */
    static File target(File parent, String name) {
        File target = new File(parent, name);
        for (int number = 2; taken(target); number++) {
            target = new File(parent, name + "-" + number);
        }
        return target;
    }

    /** Fixed parts keep their targets; any other target already in the list gets a fresh sibling. */
    static List<File> distinct(List<ArchivePart> plan, List<File> targets) {
        List<File> distinct = new ArrayList<>(targets);
        Set<String> used = new HashSet<>();
        for (int index = 0; index < plan.size(); index++) {
            if (plan.get(index).part.fixed) {
                used.add(targets.get(index).getAbsolutePath());
            }
        }
        for (int index = 0; index < plan.size(); index++) {
            if (plan.get(index).part.fixed) {
                continue;
            }
            File target = targets.get(index);
            if (used.contains(target.getAbsolutePath())) {
                File parent = target.getParentFile();
                String name = target.getName();
                int number = 2;
                do {
                    target = new File(parent, name + "-" + number++);
                } while (used.contains(target.getAbsolutePath()) || taken(target));
            }
            used.add(target.getAbsolutePath());
            distinct.set(index, target);
        }
        return distinct;
    }

    /** Looks for every part below the folder; the shallowest folder holding a part wins. */
    static List<Found> discover(Spec spec, File folder) {
        Map<String, Found> found = new LinkedHashMap<>();
        ArrayDeque<File> level = new ArrayDeque<>(List.of(folder));
        for (int depth = 0; depth <= DEPTH && !level.isEmpty(); depth++) {
            ArrayDeque<File> next = new ArrayDeque<>();
            for (File directory : level) {
                for (Spec.Distribution distribution : spec.distributions) {
                    for (Spec.Part part : distribution.parts) {
                        String key = key(distribution, part);
                        if (!part.needed.isEmpty() && !found.containsKey(key) && present(part, directory)) {
                            found.put(key, new Found(distribution, part, directory));
                        }
                    }
                }
                File[] children = directory.listFiles();
                if (children == null) {
                    continue; // unreadable
                }
                Arrays.sort(children);
                for (File child : children) {
                    // Hidden folders include the staging and backup siblings of the jobs.
                    if (child.isDirectory() && !child.getName().startsWith(".")
                        && !Files.isSymbolicLink(child.toPath())) {
                        next.add(child);
                    }
                }
            }
            level = next;
        }
        return new ArrayList<>(found.values());
    }

    /**
     * The roots inside the archive under which some part's needed files all are, one ArchivePart per root.
     * Names compare without case, since archives come from Windows as often as not.
     */
    static List<ArchivePart> plan(Zip zip, Spec spec) throws IOException {
        Set<String> names = new HashSet<>();
        for (Zip.Entry entry : zip.entries) {
            if (!entry.directory()) {
                names.add(entry.name.toLowerCase(Locale.ROOT));
            }
        }
        Map<String, ArchivePart> roots = new LinkedHashMap<>();
        for (Spec.Distribution distribution : spec.distributions) {
            for (Spec.Part part : distribution.parts) {
                String root = root(zip, names, part);
                if (root == null) {
                    continue;
                }
                ArchivePart found = new ArchivePart(distribution, part, root, bytes(zip, root, false),
                    bytes(zip, root, true));
                ArchivePart first = roots.get(root);
                if (first == null) {
                    roots.put(root, found);
                } else if (part.fixed && !first.part.fixed) {
                    // A fixed part leads, because the default target follows the leading part.
                    found.also.add(first);
                    found.also.addAll(first.also);
                    first.also.clear();
                    roots.put(root, found);
                } else {
                    first.also.add(found);
                }
            }
        }
        return new ArrayList<>(roots.values());
    }

    /** Undoes an interrupted write into the target; true when something was changed. */
    static boolean recover(File target) {
        boolean changed = false;
        try {
            File staging = staging(target);
            if (staging.exists()) {
                delete(staging);
                changed = true;
            }
            File backup = backup(target);
            if (backup.exists()) {
                // Without a target the swap was cut short and the old files come back; with one it completed.
                if (!target.exists()) {
                    if (!backup.renameTo(target)) {
                        throw new Failure(8, backup.getPath());
                    }
                } else {
                    delete(backup);
                }
                changed = true;
            }
        } catch (IOException failed) {
            Log.w(TAG, "recover " + target + ": " + failed);
        }
        return changed;
    }

    /** Deletes a file or folder tree without following links out of it. */
    static void delete(File file) throws IOException {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        if (!file.delete() && file.exists()) {
            throw new Failure(8, file.getPath());
        }
    }

    /** Copies the contents of each source folder into its target, then checks the needed names. */
    static final class CopyJob extends Work.Job {
        private final Context context;
        private final List<File> from;
        private final List<File> to;
        private final List<List<String>> checks;

        CopyJob(Context context, List<File> from, List<File> to, List<List<String>> checks) {
            super(Texts.t(context, 34), to.get(0));
            this.context = context.getApplicationContext();
            this.from = from;
            this.to = to;
            this.checks = checks;
        }

        @Override
        void work() throws IOException {
            List<List<File>> files = list(this, from, to);
            for (int index = 0; index < from.size(); index++) {
                File staging = staging(to.get(index));
                try {
                    copy(this, context, from.get(index), files.get(index), staging);
                    // Checked before the swap, so an incomplete copy never replaces the old files.
                    for (String name : checks.get(index)) {
                        if (!new File(staging, name).exists()) {
                            throw new Failure(2, name);
                        }
                    }
                    replace(staging, to.get(index));
                } catch (IOException | RuntimeException failed) {
                    deleteQuietly(staging);
                    throw failed;
                }
            }
        }
    }

    /** Moves each source folder to its target: a rename on the same volume, otherwise a copy and a delete. */
    static final class MoveJob extends Work.Job {
        private final Context context;
        private final List<File> from;
        private final List<File> to;

        MoveJob(Context context, List<File> from, List<File> to) {
            super(Texts.t(context, 35), to.get(0));
            this.context = context.getApplicationContext();
            this.from = from;
            this.to = to;
        }

        @Override
        void work() throws IOException {
            List<List<File>> files = list(this, from, to);
            for (int index = 0; index < from.size(); index++) {
                File source = from.get(index);
                File target = to.get(index);
                check();
                // A source inside its target would be swapped away with the old target, so it is copied, and
                // it goes with the old target.
                boolean nested = inside(source, target);
                long bytes = 0;
                for (File one : files.get(index)) {
                    bytes += one.length();
                }
                // A rename moves everything at once; the sizes are read before it, while the paths still hold.
                if (!nested && rename(source, target)) {
                    done += bytes;
                    itemsDone += files.get(index).size();
                    continue;
                }
                File staging = staging(target);
                try {
                    copy(this, context, source, files.get(index), staging);
                    replace(staging, target);
                } catch (IOException | RuntimeException failed) {
                    deleteQuietly(staging);
                    throw failed;
                }
                if (!nested) {
                    delete(source);
                }
            }
        }
    }

    /** Extracts each planned root into its target, checking every entry against its CRC. */
    static final class UnpackJob extends Work.Job {
        private final Context context;
        private final Zip zip;
        final List<ArchivePart> plans;
        final List<File> targets;

        UnpackJob(Context context, Zip zip, List<ArchivePart> plans, List<File> targets) {
            super(Texts.t(context, 36), targets.get(0));
            this.context = context.getApplicationContext();
            this.zip = zip;
            this.plans = plans;
            this.targets = targets;
            for (ArchivePart plan : plans) {
                total += plan.size;
                for (Zip.Entry entry : zip.entries) {
                    if (!entry.directory() && entry.name.startsWith(plan.root)) {
                        itemsTotal++;
                    }
                }
            }
        }

        @Override
        void work() throws IOException {
            try {
                byte[] buffer = new byte[1 << 20];
                for (int index = 0; index < plans.size(); index++) {
                    ArchivePart plan = plans.get(index);
                    File target = targets.get(index);
                    File staging = staging(target);
                    try {
                        room(context, target, plan.size);
                        unpack(plan.root, staging, buffer);
                        replace(staging, target);
                    } catch (IOException | RuntimeException failed) {
                        deleteQuietly(staging);
                        throw failed;
                    }
                }
                // Fixed parts now hold their files in their folders, so an earlier mount of them ends.
                for (ArchivePart plan : plans) {
                    for (ArchivePart one : plan.served()) {
                        if (one.part.fixed && !mount(context, one.distribution, one.part).isEmpty()) {
                            unmount(context, one.distribution, one.part);
                        }
                    }
                }
            } finally {
                // The job owns the Zip and closes it whatever the outcome.
                try {
                    zip.close();
                } catch (IOException ignored) { }
            }
        }

        private void unpack(String root, File staging, byte[] buffer) throws IOException {
            if (staging.exists()) {
                delete(staging);
            }
            if (!staging.mkdirs()) {
                throw new Failure(9, staging.getPath());
            }
            for (Zip.Entry entry : zip.entries) {
                if (!entry.name.startsWith(root) || entry.name.length() == root.length()) {
                    continue;
                }
                check();
                String path = entry.name.substring(root.length());
                if (!safe(path)) {
                    throw new Failure(6, entry.name);
                }
                File out = new File(staging, path);
                if (entry.directory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new Failure(9, out.getPath());
                    }
                    continue;
                }
                file = path;
                if (!out.getParentFile().isDirectory() && !out.getParentFile().mkdirs()) {
                    throw new Failure(9, out.getParent());
                }
                CRC32 crc = new CRC32();
                try (InputStream in = zip.open(entry); OutputStream stream = new FileOutputStream(out)) {
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        check();
                        stream.write(buffer, 0, length);
                        crc.update(buffer, 0, length);
                        done += length;
                    }
                }
                if (crc.getValue() != entry.crc) {
                    throw new Failure(7, path);
                }
                itemsDone++;
            }
        }
    }

    /** Whether an entry path stays inside the folder it is extracted to and fits a line of the index. */
    static boolean safe(String path) {
        if (path.isEmpty() || path.startsWith("/") || path.matches("^[A-Za-z]:.*")
            || path.indexOf('\t') >= 0 || path.indexOf('\n') >= 0 || path.indexOf('\r') >= 0
            || path.indexOf('\0') >= 0) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /** Where a mounted part's index lies. */
    static File index(Context context, Spec.Distribution distribution, Spec.Part part) {
        return new File(State.folder(context), "mount-" + distribution.id + "-" + part.id + ".zmi");
    }

    /** Forgets a mount and removes its sidecar and index. */
    private static void unmount(Context context, Spec.Distribution distribution, Spec.Part part) throws IOException {
        State.update(context, "choices", properties -> {
            properties.remove(key(distribution, part));
            properties.remove(key(distribution, part) + ".mount");
        });
        File sidecar = new File(State.folder(context), "mount-" + distribution.id + "-" + part.id);
        if (sidecar.exists()) {
            delete(sidecar);
        }
        File index = index(context, distribution, part);
        if (index.exists()) {
            delete(index);
        }
    }

    /** The shallowest root under which every needed name of the part exists, or null. */
    private static String root(Zip zip, Set<String> names, Spec.Part part) {
        if (part.needed.isEmpty()) {
            return null; // nothing to recognise it by
        }
        String first = part.needed.get(0);
        String best = null;
        for (Zip.Entry entry : zip.entries) {
            int start = entry.name.length() - first.length();
            if (start < 0 || !entry.name.regionMatches(true, start, first, 0, first.length())
                || start > 0 && entry.name.charAt(start - 1) != '/') {
                continue;
            }
            // The root keeps the archive's own case, since entries are matched by prefix later.
            String root = entry.name.substring(0, start);
            if (best != null && depth(root) >= depth(best)) {
                continue;
            }
            boolean complete = true;
            for (String needed : part.needed) {
                complete &= names.contains((root + needed).toLowerCase(Locale.ROOT));
            }
            if (complete) {
                best = root;
            }
        }
        return best;
    }

    private static int depth(String root) {
        return root.length() - root.replace("/", "").length();
    }

    /** Unpacked bytes of the files under the root; only those that are not stored when compressed is set. */
    private static long bytes(Zip zip, String root, boolean compressed) {
        long bytes = 0;
        for (Zip.Entry entry : zip.entries) {
            if (!entry.directory() && entry.name.startsWith(root) && (!compressed || !entry.stored())) {
                bytes += entry.size;
            }
        }
        return bytes;
    }

    private static boolean taken(File target) {
        return target.exists() || staging(target).exists() || backup(target).exists();
    }

    private static File staging(File target) {
        return new File(target.getParentFile(), "." + target.getName() + ".partial");
    }

    private static File backup(File target) {
        return new File(target.getParentFile(), "." + target.getName() + ".old");
    }

    /** Puts a complete staging folder in place of the target; the old target is the backup until then. */
    private static void replace(File staging, File target) throws IOException {
        File backup = backup(target);
        if (backup.exists()) {
            delete(backup);
        }
        if (target.exists() && !target.renameTo(backup)) {
            throw new Failure(8, target.getPath());
        }
        if (!staging.renameTo(target)) {
            backup.renameTo(target);
            throw new Failure(8, target.getPath());
        }
        if (backup.exists()) {
            delete(backup);
        }
    }

    /** Renames the source onto the target; false leaves both as they were. */
    private static boolean rename(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new Failure(9, parent.getPath());
        }
        if (!target.exists()) {
            return source.renameTo(target);
        }
        File backup = backup(target);
        if (backup.exists()) {
            delete(backup);
        }
        if (!target.renameTo(backup)) {
            return false;
        }
        if (!source.renameTo(target)) {
            // Another volume: the old target comes back and the caller copies instead.
            if (!backup.renameTo(target)) {
                throw new Failure(8, target.getPath());
            }
            return false;
        }
        delete(backup);
        return true;
    }

    /**
     * Lists the regular files of every source up front, so the totals are known before copying. Links are not
     * followed, and a target inside its source is refused, since it would be copied into itself.
     */
    private static List<List<File>> list(Work.Job job, List<File> from, List<File> to) throws IOException {
        List<List<File>> lists = new ArrayList<>();
        for (int index = 0; index < from.size(); index++) {
            if (inside(to.get(index), from.get(index))) {
                throw new Failure(8, to.get(index).getPath());
            }
            List<File> files = new ArrayList<>();
            walk(job, from.get(index), files);
            for (File file : files) {
                job.total += file.length();
            }
            job.itemsTotal += files.size();
            lists.add(files);
        }
        return lists;
    }

    private static void walk(Work.Job job, File folder, List<File> files) throws IOException {
        job.check();
        File[] children = folder.listFiles();
        if (children == null) {
            throw new Failure(5, folder.getPath());
        }
        for (File child : children) {
            if (Files.isSymbolicLink(child.toPath())) {
                continue;
            }
            if (child.isDirectory()) {
                walk(job, child, files);
            } else if (child.isFile()) {
                files.add(child);
            }
        }
    }

    /** Copies the listed files of the source into a fresh staging folder, keeping their relative paths. */
    private static void copy(Work.Job job, Context context, File source, List<File> files, File staging)
        throws IOException {
        long bytes = 0;
        for (File one : files) {
            bytes += one.length();
        }
        room(context, staging, bytes);
        if (staging.exists()) {
            delete(staging);
        }
        if (!staging.mkdirs()) {
            throw new Failure(9, staging.getPath());
        }
        byte[] buffer = new byte[1 << 20];
        int base = source.getAbsolutePath().length() + 1;
        for (File one : files) {
            job.check();
            String path = one.getAbsolutePath().substring(base);
            job.file = path;
            File out = new File(staging, path);
            if (!out.getParentFile().isDirectory() && !out.getParentFile().mkdirs()) {
                throw new Failure(9, out.getParent());
            }
            try (InputStream in = new FileInputStream(one); OutputStream stream = new FileOutputStream(out)) {
                int length;
                while ((length = in.read(buffer)) > 0) {
                    job.check();
                    stream.write(buffer, 0, length);
                    job.done += length;
                }
            }
            job.itemsDone++;
        }
    }

    /** Fails up front when the volume cannot take the bytes, rather than part way through. */
    private static void room(Context context, File target, long bytes) throws Failure {
        if (Storage.free(target) < bytes) {
            throw new Failure(1, Texts.size(context, bytes));
        }
    }

    /** Whether the file is the folder or lies below it, comparing canonical paths. */
    private static boolean inside(File file, File folder) throws IOException {
        String path = file.getCanonicalPath();
        String base = folder.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + "/");
    }

    private static void deleteQuietly(File file) {
        try {
            if (file.exists()) {
                delete(file);
            }
        } catch (IOException failed) {
            Log.w(TAG, "delete " + file + ": " + failed);
        }
    }
}
