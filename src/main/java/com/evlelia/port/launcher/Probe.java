package com.evlelia.port.launcher;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Asks the Vulkan drivers what they can do: the stock one, and the custom Turnip driver when one is
 * installed. The answers are kept per driver as "stock.<key>" and "turnip.<key>"; "<driver>.bc" is "111"
 * when BC1/BC2/BC3 (DXT1/3/5) textures can be sampled, and "<driver>.error" says why a driver gave no
 * answer.
 */
final class Probe {
    private static final String TAG = "Probe";
    /** The probe's report, with "for" naming the drivers and build it was made for. */
    private static final String STORE = "probe";
    /** Play waits for a running probe, so a driver that hangs is given up on after this long. */
    private static final long TIMEOUT_MS = 15000;

    /** False when the library with the native side is missing: no probe, no report. */
    private static final boolean available;

    static {
        boolean loaded;
        try {
            System.loadLibrary("arkham");
            loaded = true;
        } catch (UnsatisfiedLinkError missing) {
            Log.w(TAG, "probe unavailable: " + missing);
            loaded = false;
        }
        available = loaded;
    }

    private static Thread thread;
    private static long deadline;
    /** What the current report was made for; a different identity means probing again. */
    private static String reportFor;
    private static volatile Map<String, String> report;

    private Probe() {
    }

    /** Returns a "key=value" line per answer; a null path asks the stock driver. */
    static native String nativeProbe(String driverPath);

    /**
     * Probes in the background unless the report already fits the drivers, the build and the system.
     * A probe that ended with the process (a driver that crashed it) is not repeated: its drivers count
     * as failed.
     */
    static synchronized void start(Context c, Spec spec) {
        if (!available || thread != null && thread.isAlive() || !vulkanModes(spec)) {
            return;
        }
        File driver = turnipMode(spec) == null ? null : TurnipDriver.chosen(c);
        String identity = Launch.build(c) + "|" + Build.FINGERPRINT + "|"
            + (driver == null ? "" : driver.getAbsolutePath() + ":" + driver.length() + ":" + driver.lastModified());
        if (identity.equals(reportFor)) {
            return;
        }
        Properties stored = State.read(c, STORE);
        if (identity.equals(stored.getProperty("for"))) {
            if (!"1".equals(stored.getProperty("done"))) {
                String lost = Texts.t(c, 60);
                State.update(c, STORE, record -> {
                    giveUp(record, "stock", lost);
                    if (driver != null) {
                        giveUp(record, "turnip", lost);
                    }
                    record.setProperty("done", "1");
                });
                stored = State.read(c, STORE);
            }
            keep(identity, stored);
            return;
        }
        report = null;
        reportFor = identity;
        State.update(c, STORE, record -> {
            record.clear();
            record.setProperty("for", identity);
        });
        Context app = c.getApplicationContext();
        String silent = Texts.t(c, 58);
        deadline = System.currentTimeMillis() + TIMEOUT_MS;
        thread = new Thread(() -> {
            // Each driver's answers are stored as they come, so a crash in the next one spares them.
            Map<String, String> answers = new HashMap<>();
            ask(answers, "stock", null, silent);
            State.update(app, STORE, record -> record.putAll(answers));
            if (driver != null) {
                ask(answers, "turnip", driver.getAbsolutePath(), silent);
            }
            State.update(app, STORE, record -> {
                record.putAll(answers);
                record.setProperty("done", "1");
            });
            // The report is complete before the thread ends, so whoever sees running() turn false
            // reads the final answers.
            report = Collections.unmodifiableMap(answers);
        }, "driver-probe");
        thread.start();
    }

    /** True while a probe runs and has not yet run out of time. */
    static synchronized boolean running(Context c) {
        return thread != null && thread.isAlive() && System.currentTimeMillis() < deadline;
    }

    /** The answers for the current drivers, or null while there are none. */
    static Map<String, String> report(Context c) {
        return report;
    }

    /** The mode that runs on the custom Turnip driver, if any distribution offers one. */
    static Spec.Mode turnipMode(Spec spec) {
        for (Spec.Distribution distribution : spec.distributions) {
            for (String id : distribution.renderers) {
                Spec.Mode mode = spec.mode(id);
                if (mode != null && "turnip".equals(mode.kind)) {
                    return mode;
                }
            }
        }
        return null;
    }

    private static boolean vulkanModes(Spec spec) {
        for (Spec.Distribution distribution : spec.distributions) {
            for (String id : distribution.renderers) {
                Spec.Mode mode = spec.mode(id);
                if (mode != null && mode.vulkanKind()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void ask(Map<String, String> answers, String driver, String path, String silent) {
        String text;
        try {
            text = nativeProbe(path);
        } catch (RuntimeException | LinkageError failed) {
            text = "error=" + failed;
        }
        for (String line : (text == null ? "" : text).split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                answers.put(driver + "." + line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        // A driver that names no Vulkan version did not start, whatever else it said.
        if (!answers.containsKey(driver + ".vulkan")) {
            answers.putIfAbsent(driver + ".error", silent);
        }
        Log.i(TAG, driver + ": " + text);
    }

    private static void giveUp(Properties record, String driver, String reason) {
        if (!record.containsKey(driver + ".vulkan")) {
            record.setProperty(driver + ".error", reason);
        }
    }

    private static void keep(String identity, Properties stored) {
        Map<String, String> answers = new HashMap<>();
        for (String key : stored.stringPropertyNames()) {
            if (key.startsWith("stock.") || key.startsWith("turnip.")) {
                answers.put(key, stored.getProperty(key));
            }
        }
        reportFor = identity;
        report = Collections.unmodifiableMap(answers);
    }
}
