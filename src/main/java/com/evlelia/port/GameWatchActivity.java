/*
 * Runs the game activity under a watcher and decides after it returns whether to show a crash
 * report. A session file in internal storage holds the run's start time in milliseconds. It is
 * deleted whenever a run is closed or reported, so a leftover file at the next start shows that
 * the previous run ended without either. When the game returns with a non-OK result or a nonzero
 * exit code, and again on resume, report gathers evidence. This evidence comes from the crash
 * status file in userdata, the system's process exit records since the start time, and log tails.
 * It then writes a report file and shows a dialog that cannot be dismissed by cancelling. When
 * nothing counts as a crash, close retires the session and reopens the launcher.
 */
package com.evlelia.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.evlelia.port.launcher.Launch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Locale;

import port.app.CrashReport;

/** Starts GameActivity and shows a crash report when it does not end cleanly. */
public final class GameWatchActivity extends Activity {
    /**
     * Request code that links onActivityResult to the game launch.
     */
    private static final int REQUEST_GAME = 1;

    /**
     * Start time of the watched run in milliseconds; exit records older than this are ignored.
     */
    private long started;
    /**
     * Exit code passed back in the result's crash.exitCode extra, 0 when absent.
     */
    private int exitCode;
    /**
     * True once the game activity has returned a result; onResume uses it to schedule a check.
     */
    private boolean returned;
    /**
     * Set before a dialog is shown, so later checks neither show a second dialog nor close the
     * activity.
     */
    private boolean shown;

    private File userdata() { return new File(getExternalFilesDir(null), "userdata"); }

    private File session() {
        return new File(getFilesDir(), "arkham-crash-session.txt");
    }

    /**
     * Picks the Russian text when the crash.language extra, or else the default locale's language,
     * starts with "ru"; otherwise the English text.
     */
    private String say(String en, String ru) {
        String language = getIntent().getStringExtra("crash.language");
        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }
        return language.startsWith("ru") ? ru : en;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // On recreation only the fields are restored; the game is not launched again.
        if (saved != null) {
            started = saved.getLong("started");
            returned = saved.getBoolean("returned");
            exitCode = saved.getInt("exitCode");
            return;
        }

        // A leftover session file means the previous run was never retired.
        try {
            // A nonempty session file holds the start time of a run that was never closed or
            // reported; report(false) shows a dialog only if there is evidence of a crash.
            String stored = CrashReport.tail(session(), 128).trim();
            if (!stored.isEmpty()) {
                started = Long.parseLong(stored);
                if (report(false)) {
                    // When a dialog is shown, started keeps the old run's time and no new game is
                    // launched.
                    return;
                }
            }
            started = System.currentTimeMillis();
            // Records this run's start and empties the crash status file, so old status text
            // cannot be read as a crash of this run.
            CrashReport.write(session(), Long.toString(started));
            CrashReport.write(new File(userdata(), "arkham-crash.txt"), "");
        } catch (IOException | NumberFormatException e) {
            Log.e("Arkham", "crash monitor storage", e);
            started = System.currentTimeMillis();
        }
        Intent direct = new Intent(this, GameActivity.class);
        if (getIntent().getExtras() != null) {
            // All launcher extras are forwarded, plus crash.watched, so the game activity receives
            // the same settings.
            direct.putExtras(getIntent().getExtras());
        }
        direct.putExtra("crash.watched", true);
        startActivityForResult(direct, REQUEST_GAME);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putLong("started", started);
        out.putBoolean("returned", returned);
        out.putInt("exitCode", exitCode);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQUEST_GAME) {
            return;
        }
        returned = true;
        exitCode = data != null ? data.getIntExtra("crash.exitCode", 0) : 0;
        // A RESULT_OK with exit code 0 counts as a clean exit and returns to the launcher at once.
        if (result == RESULT_OK && exitCode == 0) {
            close();
            return;
        }
        // The check runs 600 ms later and is skipped if the activity is already finishing; if
        // nothing is reported, it closes.
        new Handler().postDelayed(() -> {
            if (!isFinishing() && !report(true)) {
                close();
            }
        }, 600);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a resume after the game returned without a dialog; the shown guard and report's
        // early return stop this delayed check from showing a second dialog.
        if (returned && !shown) {
            new Handler().postDelayed(() -> {
                if (!isFinishing() && !shown && !report(true)) {
                    close();
                }
            }, 650);
        }
    }

    /**
     * Scans up to 16 recent exit records for this package across all processes and returns the
     * first record for the main process recorded at or after started, or null.
     */
    private ApplicationExitInfo exitInfo() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(
                getPackageName(), 0, 16)) {
            if (getPackageName().equals(info.getProcessName())
                    && info.getTimestamp() >= started) {
                return info;
            }
        }
        return null;
    }

    /** @return true when a crash dialog is or was already shown. */
    private boolean report(boolean abnormalClose) {
        // A dialog already shown counts as reported, so callers do not close.
        if (shown) {
            return true;
        }
        try {
            String status = CrashReport.tail(new File(userdata(), "arkham-crash.txt"), 8192).trim();
            final ApplicationExitInfo exit = exitInfo();
            // A status text that CrashReport.clean accepts means the game finished normally.
            if (CrashReport.clean(status)) {
                return false;
            }
            // Exits requested by the user or the system, and clean self exits, are no crash.
            if (exit != null && (exit.getReason() == ApplicationExitInfo.REASON_USER_REQUESTED
                    || exit.getReason() == ApplicationExitInfo.REASON_USER_STOPPED
                    || exit.getReason() == ApplicationExitInfo.REASON_PACKAGE_UPDATED
                    || exit.getReason() == ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE
                    || exit.getReason() == ApplicationExitInfo.REASON_EXIT_SELF
                        && exit.getStatus() == 0) && status.isEmpty() && exitCode == 0) {
                // The self-exit case counts only with status 0, because && binds tighter than ||.
                // None of these reasons clears the run if a status text or a nonzero exit code
                // exists.
                return false;
            }
            // For the startup check of a leftover session, there must be a status text or an exit
            // record before anything is reported.
            if (!abnormalClose && status.isEmpty() && exit == null) {
                return false;
            }

            // The summary is, in order of preference, the status text, the exit code, a described
            // exit reason, or a generic localized message.
            String summary = status;
            if (summary.isEmpty()) {
                if (exitCode != 0) {
                    summary = "Game exited with code " + exitCode;
                } else if (exit != null) {
                    // The last argument is true when the Russian texts are in use.
                    summary = CrashReport.exitReason(exit.getReason(), exit.getStatus(),
                            exit.getDescription(), say("en", "ru").equals("ru"));
                } else {
                    summary = say("Game process stopped unexpectedly",
                            "Процесс игры неожиданно завершился");
                }
            }
            summary += exit != null
                    ? "\nAndroid exit reason: " + exit.getReason() + ", status: " + exit.getStatus()
                    : "";

            StringBuilder report = new StringBuilder();
            report.append("Batman: Arkham City crash report\n");
            report.append("Time: ").append(Instant.now()).append('\n');
            report.append("Version: ").append(getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName).append('\n');
            report.append("Device: ").append(Build.MANUFACTURER)
                    .append(' ').append(Build.MODEL).append('\n');
            report.append("Android: ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            report.append("Renderer: ").append(getIntent().getStringExtra("renderer")).append("\n\n");
            report.append(summary);
            if (exit != null) {
                report.append("\nLast PSS (KiB): ").append(exit.getPss())
                        .append("\nLast RSS (KiB): ").append(exit.getRss());
            }

            // Each log contributes at most its last 64 KiB, and a read error is written into the
            // report in place of the log.
            for (String name : new String[] {"arkham.log",
                    "Documents/WB Games/Batman Arkham City GOTY/BmGame/Logs/Launch.log"}) {
                report.append("\n\n--- ").append(name).append(" (tail) ---\n");
                try {
                    report.append(CrashReport.tail(new File(userdata(), name), 65536));
                } catch (IOException e) {
                    report.append(e.toString());
                }
            }
            File crashFile = new File(userdata(), "crashes/arkham-" + System.currentTimeMillis() + ".txt");
            // A native crash record on API 31 or later is saved as a separate protobuf file beside
            // the report. Any other trace is inlined as UTF-8, read in 4 KiB chunks and capped at
            // 128 KiB.
            try (InputStream trace = exit != null ? exit.getTraceInputStream() : null) {
                if (trace != null && exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                        && Build.VERSION.SDK_INT >= 31) {
                    File tombstone = new File(crashFile.getPath() + ".tombstone.pb");
                    if (!tombstone.getParentFile().isDirectory() && !tombstone.getParentFile().mkdirs()) {
                        throw new IOException("Cannot create tombstone directory");
                    }
                    // The timestamped file name keeps the target new; a failure here is caught
                    // below and noted in the report.
                    Files.copy(trace, tombstone.toPath());
                    report.append("\n\nAndroid native tombstone (protobuf): ")
                            .append(tombstone.getAbsolutePath());
                } else if (trace != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    while (bytes.size() < 128 * 1024) {
                        int size = trace.read(buffer, 0,
                                Math.min(buffer.length, 128 * 1024 - bytes.size()));
                        if (size < 0) {
                            break;
                        }
                        bytes.write(buffer, 0, size);
                    }
                    report.append("\n\n--- Android trace ---\n")
                            .append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                report.append("\nAndroid trace: ").append(e);
            }
            String text = report.toString();
            CrashReport.write(crashFile, text);
            // Writing the report retires the session, so a later start does not report this run
            // again.
            if (session().exists() && !session().delete()) {
                Log.w("Arkham", "Cannot retire crash session");
            }

            shown = true;
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(say("The game crashed", "Игра завершилась с ошибкой"))
                    .setMessage(summary + "\n\n" + say("Report saved: ",
                            "Отчёт сохранён: ") + crashFile.getAbsolutePath())
                    .setPositiveButton(say("Copy to clipboard", "Скопировать в буфер обмена"), null)
                    .setNegativeButton(say("Exit", "Выйти"), (d, w) -> finishAndRemoveTask())
                    .setCancelable(false)
                    .create();
            // Replacing the positive button's click listener after showing lets the copy button
            // copy the report without dismissing the dialog.
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v -> {
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText(
                                        "Arkham City crash report", text));
                        Toast.makeText(this, say("Report copied", "Отчёт скопирован"),
                                Toast.LENGTH_SHORT).show();
                    }));
            dialog.show();
            return true;
        } catch (Exception e) {
            Log.e("Arkham", "crash report", e);
            if (abnormalClose) {
                shown = true;
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(say("The game crashed", "Игра завершилась с ошибкой"))
                        .setMessage(e.toString())
                        .setPositiveButton(say("Copy to clipboard", "Скопировать в буфер обмена"), null)
                        .setNegativeButton(say("Exit", "Выйти"), (d, w) -> finishAndRemoveTask())
                        .setCancelable(false)
                        .create();
                dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(v -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("Arkham City crash", e.toString()))));
                dialog.show();
                return true;
            }
            return false;
        }
    }

    /**
     * Retires the session so the next start sees no leftover run, then opens the launcher for the
     * distribution passed in the launcher.distribution extra.
     */
    private void close() {
        if (session().exists() && !session().delete()) {
            Log.w("Arkham", "Cannot retire crash session");
        }
        Launch.openLauncher(this, getIntent().getStringExtra("launcher.distribution"));
        finish();
    }
}
