package com.evlelia.port.launcher;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The custom Vulkan driver the user installed from a driver package: a zip that holds the driver library
 * (.so) and, optionally, a meta.json naming it ("name") and its library ("libraryName").
 */
final class TurnipDriver {
    /** meta.json is a few hundred bytes; anything far larger is not one. */
    private static final int META_LIMIT = 64 * 1024;

    private TurnipDriver() {
    }

    /** The installed driver library, or null for the built-in driver. */
    static File chosen(Context c) {
        String library = State.get(c, "choices", "driver.library", "");
        if (library.isEmpty()) {
            return null;
        }
        File file = new File(folder(c), library);
        return file.isFile() ? file : null;
    }

    static String title(Context c) {
        File chosen = chosen(c);
        return State.get(c, "choices", "driver.title", chosen == null ? "" : chosen.getName());
    }

    /**
     * Unpacks the package's libraries into a fresh folder and swaps it in only once a driver library is
     * there, so a bad package leaves the installed driver alone. Returns the driver's name.
     */
    static String install(Context c, Uri uri, File file) throws IOException {
        File staging = new File(c.getFilesDir(), "driver.new");
        Install.delete(staging);
        if (!staging.mkdirs()) {
            throw new Failure(9, staging.getPath());
        }
        String meta = null;
        String first = null;
        InputStream raw = file != null ? new FileInputStream(file) : c.getContentResolver().openInputStream(uri);
        if (raw == null) {
            throw new Failure(5, String.valueOf(uri));
        }
        try (ZipInputStream zip = new ZipInputStream(raw)) {
            byte[] buffer = new byte[1 << 16];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Only the last path segment is used, so no entry can point outside the folder.
                String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.equals("meta.json")) {
                    meta = text(zip, buffer);
                } else if (name.endsWith(".so")) {
                    try (OutputStream out = new FileOutputStream(new File(staging, name))) {
                        for (int length; (length = zip.read(buffer)) > 0; ) {
                            out.write(buffer, 0, length);
                        }
                    }
                    if (first == null) {
                        first = name;
                    }
                }
            }
        }
        String library = first;
        String title = "";
        if (meta != null) {
            try {
                JSONObject json = new JSONObject(meta);
                title = json.optString("name", "");
                String named = json.optString("libraryName", "");
                if (!named.isEmpty() && new File(staging, named).isFile()) {
                    library = named;
                }
            } catch (JSONException unreadable) {
                // A broken meta.json only costs the name; the library is still found by its suffix.
            }
        }
        if (library == null) {
            Install.delete(staging);
            throw new IOException(Texts.t(c, 53));
        }
        File folder = folder(c);
        Install.delete(folder);
        if (!staging.renameTo(folder)) {
            throw new Failure(8, folder.getPath());
        }
        String shown = title.isEmpty() ? library : title;
        State.put(c, "choices", "driver.library", library);
        State.put(c, "choices", "driver.title", shown);
        return shown;
    }

    /** Back to the built-in driver. */
    static void reset(Context c) throws IOException {
        State.put(c, "choices", "driver.library", null);
        State.put(c, "choices", "driver.title", null);
        Install.delete(folder(c));
    }

    private static File folder(Context c) {
        return new File(c.getFilesDir(), "driver");
    }

    private static String text(InputStream in, byte[] buffer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int length; bytes.size() < META_LIMIT && (length = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, length);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
