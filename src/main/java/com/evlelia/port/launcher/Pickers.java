package com.evlelia.port.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;

/**
 * Opens the system document picker, or the built-in picker when the system one is unusable or keeps closing at
 * once. The built-in picker answers with an absolute "path" extra instead of a URI.
 */
final class Pickers {
    /** Kinds as the launcher passes them: a folder, or an archive file. */
    static final int FOLDER = 1;
    static final int ARCHIVE = 2;
    /** A system picker that closes sooner than this without a result did not really open. */
    private static final long INSTANT_MS = 1000;
    /** After this many instant cancels in this process, the built-in picker is opened first. */
    private static final int INSTANT_LIMIT = 2;
    /** The packages that provide the system document picker. */
    private static final String[] SYSTEM = {"com.android.documentsui", "com.google.android.documentsui"};

    /** The package state() found disabled, kept for disabledPackage(), which has no Context. */
    private static String disabled;
    /** When the last system picker was opened; 0 once judged or when the built-in one was opened. */
    private static long opened;
    private static int instantCancels;

    /** 0: the system picker is usable; 1: it is disabled; 2: it is missing. */
    static int state(Context context) {
        PackageManager manager = context.getPackageManager();
        disabled = null;
        if (manager.resolveActivity(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 0) != null
            && manager.resolveActivity(archive(), 0) != null) {
            return 0;
        }
        for (String name : SYSTEM) {
            try {
                ApplicationInfo info = manager.getApplicationInfo(name, PackageManager.MATCH_DISABLED_COMPONENTS);
                if (!info.enabled) {
                    disabled = name;
                    return 1;
                }
            } catch (PackageManager.NameNotFoundException absent) {
                // Not installed under this name.
            }
        }
        return 2;
    }

    static String disabledPackage() {
        return disabled;
    }

    /** The system screen where the package can be enabled again. */
    static void openSettings(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            // No settings screen to open; the explanation stays.
        }
    }

    /** Must agree with pick(), since the launcher asks for all-files access on its answer. */
    static boolean preferBuiltIn(Context context) {
        return state(context) != 0 || instantCancels >= INSTANT_LIMIT;
    }

    /** Opens a picker for the request code; false when none could be opened. */
    static boolean pick(Activity activity, int kind, int request, File initial, boolean fallback) {
        boolean builtIn = fallback || preferBuiltIn(activity);
        Intent intent;
        if (builtIn) {
            intent = new Intent(activity, PickerActivity.class).putExtra("kind", kind);
            if (initial != null) {
                intent.putExtra("initial", initial.getAbsolutePath());
            }
        } else if (kind == FOLDER) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            Uri start = document(initial);
            if (start != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, start);
            }
        } else {
            intent = archive();
        }
        try {
            activity.startActivityForResult(intent, request);
        } catch (ActivityNotFoundException | SecurityException missing) {
            return false;
        }
        opened = builtIn ? 0 : SystemClock.elapsedRealtime();
        return true;
    }

    /** Whether the picker just closed came from pick() a moment ago; answers once per pick. */
    static boolean instantCancel() {
        long at = opened;
        opened = 0;
        if (at == 0 || SystemClock.elapsedRealtime() - at > INSTANT_MS) {
            return false;
        }
        instantCancels++;
        return true;
    }

    static void resetInstantCancels() {
        instantCancels = 0;
        opened = 0;
    }

    private static Intent archive() {
        // Providers do not agree on the type of a zip, so the common ones are all offered.
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES,
                new String[] {"application/zip", "application/x-zip-compressed", "application/octet-stream"});
    }

    /** The external storage document for a folder on primary storage, or null. */
    private static Uri document(File folder) {
        if (folder == null) {
            return null;
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = folder.getAbsolutePath();
        if (!path.equals(root) && !path.startsWith(root + "/")) {
            return null;
        }
        return DocumentsContract.buildDocumentUri(Storage.EXTERNAL_STORAGE,
            "primary:" + (path.equals(root) ? "" : path.substring(root.length() + 1)));
    }
}
