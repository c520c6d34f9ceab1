package com.evlelia.port.launcher;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Storage permissions, the app's own folders, free space, and turning picker results into files. */
final class Storage {
    static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";

    static boolean allFiles(Context context) {
        // The app op behind Environment.isExternalStorageManager(), asked directly: that call needs a
        // mounted primary volume, and the op answers without one.
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        int mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            context.getApplicationInfo().uid, context.getPackageName());
        return mode == AppOpsManager.MODE_DEFAULT
            ? granted(context, "android.permission.MANAGE_EXTERNAL_STORAGE") : mode == AppOpsManager.MODE_ALLOWED;
    }

    /** Whether the file lies where the app may write without any permission. */
    static boolean own(Context context, File file) {
        List<File> roots = new ArrayList<>(Arrays.asList(context.getDataDir(), context.getFilesDir(),
            context.getCacheDir()));
        // The app-specific folders on every volume: Android/data, Android/obb and Android/media.
        for (File files : context.getExternalFilesDirs(null)) {
            if (files != null) {
                roots.add(files.getParentFile());
            }
        }
        roots.addAll(Arrays.asList(context.getObbDirs()));
        roots.addAll(Arrays.asList(context.getExternalMediaDirs()));
        String path = canonical(file);
        for (File root : roots) {
            if (root == null) {
                continue;
            }
            String base = canonical(root);
            if (path.equals(base) || path.startsWith(base + "/")) {
                return true;
            }
        }
        return false;
    }

    /** Opens the all-files access screen for this app; its result arrives under the given code. */
    static void requestAllFiles(Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), requestCode);
        } catch (ActivityNotFoundException missing) {
            // Some devices only have the list of all apps.
            try {
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                    requestCode);
            } catch (ActivityNotFoundException alsoMissing) {
                // Nothing to open; the permission card stays.
            }
        }
    }

    static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the platform defines the permission at all. */
    static boolean known(Context context, String permission) {
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
            return true;
        } catch (PackageManager.NameNotFoundException unknown) {
            return false;
        }
    }

    /** The folder behind a tree picked from the external storage provider, or null for other providers. */
    static File treePath(Uri treeUri) {
        if (!EXTERNAL_STORAGE.equals(treeUri.getAuthority())) {
            return null;
        }
        // tree/<id>, tree/<id>/document/<id> or document/<id>: the last document id names the folder.
        List<String> segments = treeUri.getPathSegments();
        String id = segments.size() >= 4 && "document".equals(segments.get(2)) ? segments.get(3)
            : segments.size() >= 2 ? segments.get(1) : null;
        if (id == null || id.indexOf(':') < 0) {
            return null;
        }
        String volume = id.substring(0, id.indexOf(':'));
        String relative = id.substring(id.indexOf(':') + 1);
        File root = "primary".equals(volume) ? Environment.getExternalStorageDirectory()
            : new File("/storage", volume);
        return relative.isEmpty() ? root : new File(root, relative);
    }

    /** Pipes and sockets cannot seek; the descriptor stays open and in place. */
    static boolean seekable(ParcelFileDescriptor descriptor) {
        try {
            // The stream does not own the descriptor, so it is not closed here.
            new FileInputStream(descriptor.getFileDescriptor()).getChannel().position();
            return true;
        } catch (IOException | RuntimeException unseekable) {
            return false;
        }
    }

    /** The plain file behind a descriptor, only when it can be opened again by its path. */
    static File fileOf(Uri uri, ParcelFileDescriptor descriptor) {
        try {
            File file = "file".equals(uri.getScheme()) ? new File(uri.getPath())
                : Files.readSymbolicLink(Paths.get("/proc/self/fd/" + descriptor.getFd())).toFile();
            return file.isFile() && file.canRead() ? file : null;
        } catch (IOException | RuntimeException unknown) {
            return null;
        }
    }

    /** Usable bytes on the volume of the file, or of its nearest existing folder. */
    static long free(File file) {
        File existing = file.getAbsoluteFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return existing != null ? existing.getUsableSpace() : 0;
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException unresolved) {
            return file.getAbsolutePath();
        }
    }
}
