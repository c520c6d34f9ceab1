package com.evlelia.port.launcher;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Finds the files that cleanup categories name below a part's folder, and deletes them. */
final class Cleanup {
    static final class Entry {
        final File file;
        final long size;

        Entry(File file, long size) {
            this.file = file;
            this.size = size;
        }
    }

    /** Files to delete below one root; every entry lies under it. */
    static final class Plan {
        final File root;
        final List<Entry> files = new ArrayList<>();
        long bytes;

        Plan(File root) {
            this.root = root;
        }
    }

    /** Every regular file whose path relative to the root matches a glob of one of the categories. */
    static Plan scan(File root, List<Spec.Category> categories) {
        Plan plan = new Plan(root);
        walk(root, "", categories, plan);
        return plan;
    }

    private static void walk(File folder, String prefix, List<Spec.Category> categories, Plan plan) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            // Links are left alone, so nothing outside the tree is reached.
            if (Files.isSymbolicLink(child.toPath())) {
                continue;
            }
            String relative = prefix + child.getName();
            if (child.isDirectory()) {
                walk(child, relative + "/", categories, plan);
            } else if (child.isFile() && matches(relative, categories)) {
                Entry entry = new Entry(child, child.length());
                plan.files.add(entry);
                plan.bytes += entry.size;
            }
        }
    }

    /** The same test the launcher's per-category counts use, so the totals agree. */
    private static boolean matches(String relative, List<Spec.Category> categories) {
        for (Spec.Category category : categories) {
            for (Glob glob : category.globs) {
                if (glob.matches(relative)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Deletes a plan's files; done counts the bytes freed, so a file that stays is not counted. */
    static final class Job extends Work.Job {
        private final Plan plan;

        Job(Context context, Plan plan) {
            super(74, Texts.t(context, 37), plan.root);
            this.plan = plan;
            total = plan.bytes;
            itemsTotal = plan.files.size();
        }

        @Override
        void work() throws Failure {
            int base = plan.root.getAbsolutePath().length() + 1;
            for (Entry entry : plan.files) {
                check();
                file = entry.file.getAbsolutePath().substring(base);
                if (entry.file.delete()) {
                    done += entry.size;
                    itemsDone++;
                }
            }
        }
    }
}
