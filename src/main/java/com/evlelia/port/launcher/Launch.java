package com.evlelia.port.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evlelia.port.GameWatchActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import port.app.CrashReport;

/**
 * Starts a distribution through the crash watcher, finds it again while it runs, and keeps the launch
 * record that auto-launch and the failure notes read.
 */
public final class Launch {
    private Launch() {
    }

    /** Brings stored state forward; the launcher's own state has one layout so far, the game's may not. */
    static void migrate(Context c, PortHooks hooks) throws IOException {
        hooks.migrate(c);
    }

    /**
     * Starts the watcher in a task of its own, which starts the game with the same extras. The record is
     * written only once the start went through, so a start that failed is not reported as a failed run.
     */
    static void start(Activity a, Spec.Distribution d, String renderer, PortHooks hooks) {
        Spec spec = Spec.get(a);
        Spec.Part part = d.parts.get(0);
        Intent intent = new Intent(a, GameWatchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("launcher.distribution", d.id);
        if (renderer != null) {
            intent.putExtra("renderer", renderer);
        }
        intent.putExtra("crash.language", language(a));
        intent.putExtra("intro",
            "1".equals(State.get(a, "choices", "intro." + d.id, d.introDefault ? "1" : "0")));
        intent.putExtra("game.folder", Install.folder(a, spec, d, part).getAbsolutePath());
        String mounted = Install.mount(a, d, part);
        if (!mounted.isEmpty()) {
            intent.putExtra("game.mount", mounted);
            intent.putExtra("game.index", Install.index(a, d, part).getAbsolutePath());
        }
        Spec.Mode mode = spec.mode(renderer);
        File driver = TurnipDriver.chosen(a);
        if (mode != null && "turnip".equals(mode.kind) && driver != null) {
            intent.putExtra("turnip.driver", driver.getAbsolutePath());
        }
        for (Spec.Option option : spec.options(d.id)) {
            intent.putExtra("option." + option.key, option(a, option));
        }
        a.startActivity(intent);
        String build = build(a);
        long started = System.currentTimeMillis();
        State.update(a, State.launch(d.id), record -> {
            record.clear();
            record.setProperty("build", build);
            record.setProperty("renderer", renderer == null ? "" : renderer);
            record.setProperty("started", Long.toString(started));
        });
        State.put(a, "choices", "last", d.id);
    }

    /** The game of this distribution has a live task; only the last started distribution can have one. */
    static boolean running(Context c, Spec.Distribution d) {
        return d.id.equals(State.get(c, "choices", "last", "")) && gameTask(c) != null;
    }

    static void resume(Context c, Spec.Distribution d) {
        ActivityManager.AppTask task = running(c, d) ? gameTask(c) : null;
        if (task != null) {
            task.moveToFront();
        }
    }

    /** The watcher is where every start goes, so the start is possible when it resolves. */
    static boolean present(Context c, Spec.Distribution d) {
        return new Intent(c, GameWatchActivity.class).resolveActivity(c.getPackageManager()) != null;
    }

    /** Version code and install time, so every installed build differs from the one before. */
    static String build(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return info.getLongVersionCode() + "-" + info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException unknown) {
            return "";
        }
    }

    /** Why the game declined the last start, as the game side wrote it. */
    static String refusal(Context c, Spec.Distribution d) {
        String refusal = State.get(c, State.launch(d.id), "refusal", "");
        return refusal.isEmpty() ? null : refusal;
    }

    /**
     * Android's record of how the game process ended after the last start. The game runs in the app's
     * default process, so its records carry the package name.
     */
    static String lastExit(Context c, Spec.Distribution d) {
        long started;
        try {
            started = Long.parseLong(State.get(c, State.launch(d.id), "started", ""));
        } catch (NumberFormatException never) {
            return null;
        }
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(c.getPackageName(), 0, 16)) {
            if (c.getPackageName().equals(info.getProcessName()) && info.getTimestamp() >= started) {
                return CrashReport.exitReason(info.getReason(), info.getStatus(), info.getDescription(),
                    language(c).startsWith("ru"));
            }
        }
        return null;
    }

    static String option(Context c, Spec.Option o) {
        return State.get(c, "choices", "option." + o.key, o.value);
    }

    /** Called by the game side once the engine runs: the start of this build worked. */
    public static void reached(Context c, String distributionId) {
        State.put(c, State.launch(distributionId), "reached", "1");
    }

    /**
     * Opens the launcher after the game ended. It is shown rather than auto-launching again, and it
     * selects the distribution that ran.
     */
    public static void openLauncher(Context c, String distributionId) {
        Intent intent = new Intent(c, LauncherActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(LauncherActivity.EXTRA_SHOW, true);
        if (distributionId != null) {
            intent.putExtra("launcher.distribution", distributionId);
        }
        c.startActivity(intent);
    }

    /** The language the launcher shows, which the crash report follows. */
    private static String language(Context c) {
        String chosen = State.get(c, "choices", "language", "");
        return chosen.isEmpty() ? Locale.getDefault().getLanguage() : chosen;
    }

    /** The task whose root is the watcher; it lives exactly as long as the game does. */
    private static ActivityManager.AppTask gameTask(Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName watcher = new ComponentName(c, GameWatchActivity.class);
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            try {
                if (watcher.equals(task.getTaskInfo().baseActivity)) {
                    return task;
                }
            } catch (IllegalArgumentException gone) {
                // The task ended between listing and asking.
            }
        }
        return null;
    }
}
