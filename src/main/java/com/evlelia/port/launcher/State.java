package com.evlelia.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Named stores of string values, one properties file each in the app's private state folder.
 *
 * <p>Every call reads the file again instead of keeping it in memory, because the game's process
 * writes the launch records too. Calls are synchronized, so an update is one read-edit-save.
 */
final class State {
    /** An edit of one store's values, applied between reading and saving. */
    interface Edit {
        void apply(Properties properties);
    }

    private State() {}

    /** The stored value, or the fallback when the key is absent. */
    static synchronized String get(Context context, String store, String key, String fallback) {
        return load(context, store).getProperty(key, fallback);
    }

    /** Stores one value; null removes the key. */
    static void put(Context context, String store, String key, String value) {
        update(context, store, properties -> {
            if (value == null) {
                properties.remove(key);
            } else {
                properties.setProperty(key, value);
            }
        });
    }

    /** Reads, edits and saves a store as one step; it is on disk when this returns. Returns the new values. */
    static synchronized Properties update(Context context, String store, Edit edit) {
        Properties properties = load(context, store);
        edit.apply(properties);
        save(context, store, properties);
        return properties;
    }

    /** A copy of a whole store; empty when nothing is stored yet. */
    static synchronized Properties read(Context context, String store) {
        return load(context, store);
    }

    /** The store that holds a distribution's last launch record. */
    static String launch(String distributionId) {
        return "launch-" + distributionId;
    }

    static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "state");
        folder.mkdirs();
        return folder;
    }

    private static File file(Context context, String store) {
        return new File(folder(context), store + ".properties");
    }

    private static Properties load(Context context, String store) {
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(file(context, store))) {
            properties.load(input);
        } catch (FileNotFoundException absent) {
            // A store that was never written is empty.
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
        return properties;
    }

    private static void save(Context context, String store, Properties properties) {
        File target = file(context, store);
        File temporary = new File(target.getPath() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                properties.store(output, null);
                // Synced before the rename, so a record survives a crash right after it was written.
                output.getFD().sync();
            }
            // The rename replaces the file at once; a reader never sees half a store.
            if (!temporary.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
        } catch (IOException unwritable) {
            throw new UncheckedIOException(unwritable);
        }
    }
}
