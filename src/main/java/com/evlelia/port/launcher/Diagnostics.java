package com.evlelia.port.launcher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

/** The diagnostics report a user can paste into a bug report. */
final class Diagnostics {
    private Diagnostics() {}

    /**
     * Plain text, one item a line. The labels stay English in every language, so whoever gets the
     * report can read it. The launcher passes what it knows; the app and device lines are added here.
     */
    static String report(Context context, String distribution, String gpu, String renderer, String textures,
            String lastError) {
        return "App: " + Updates.installedName(context) + "\n"
            + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
            + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
            + "Distribution: " + distribution + "\n"
            + "GPU: " + gpu + "\n"
            + "Renderer: " + renderer + "\n"
            + "Textures: " + textures + "\n"
            + "Last error: " + (lastError.isEmpty() ? "none" : lastError) + "\n";
    }

    /** Puts the report on the clipboard; false when the clipboard refused it. */
    static boolean copy(Context context, String report) {
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            return false;
        }
        try {
            clipboard.setPrimaryClip(ClipData.newPlainText(Texts.t(context, 180), report));
            return true;
        } catch (RuntimeException refused) {
            return false;
        }
    }
}
