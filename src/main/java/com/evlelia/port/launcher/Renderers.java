package com.evlelia.port.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Which renderers can start on this device, which one the user picked, and which one a start uses. */
final class Renderers {
    private Renderers() {
    }

    /** One renderer as judged for this device: unavailable ones cannot start; unverified ones may. */
    static final class Status {
        final Spec.Mode mode;
        final boolean available;
        final boolean verified;
        /** Why the mode is unavailable or unverified; empty otherwise. */
        final String reason;

        Status(Spec.Mode mode, boolean available, boolean verified, String reason) {
            this.mode = mode;
            this.available = available;
            this.verified = verified;
            this.reason = reason;
        }
    }

    /**
     * Judges each renderer of the distribution, in its order. A mode is verified when it can use the
     * game's DXT textures, or when they are converted: for a Vulkan mode the driver probe says so, for
     * the others the GL scan.
     */
    static List<Status> evaluate(Context c, Spec spec, Spec.Distribution d, Gpu gpu, boolean convertedTextures) {
        Map<String, String> report = Probe.report(c);
        List<Status> statuses = new ArrayList<>();
        for (String id : d.renderers) {
            Spec.Mode mode = spec.mode(id);
            if (mode == null) {
                continue;
            }
            Boolean dxt;
            if (mode.vulkanKind()) {
                boolean turnip = "turnip".equals(mode.kind);
                String driver = turnip ? "turnip" : "stock";
                if (gpu.vulkan == 0) {
                    statuses.add(new Status(mode, false, false, Texts.t(c, 46)));
                    continue;
                }
                if (turnip && !gpu.qualcomm()) {
                    statuses.add(new Status(mode, false, false, Texts.t(c, 47)));
                    continue;
                }
                if (turnip && TurnipDriver.chosen(c) == null) {
                    statuses.add(new Status(mode, false, false, Texts.t(c, 51)));
                    continue;
                }
                String error = report == null ? null : report.get(driver + ".error");
                if (error != null) {
                    statuses.add(new Status(mode, false, false, Texts.fmt(c, 48, error)));
                    continue;
                }
                String bc = report == null ? null : report.get(driver + ".bc");
                dxt = bc == null ? null : "111".equals(bc);
            } else {
                dxt = gpu.probed ? gpu.s3tc : null;
            }
            if (Boolean.TRUE.equals(dxt) || convertedTextures) {
                statuses.add(new Status(mode, true, true, ""));
            } else {
                statuses.add(new Status(mode, true, false, Texts.t(c, dxt == null ? 49 : 50)));
            }
        }
        return statuses;
    }

    /** The renderer the user picked for the distribution, while the distribution still offers it. */
    static String explicitChoice(Context c, Spec spec, Spec.Distribution d, PortHooks hooks) {
        String id = State.get(c, "choices", "renderer." + d.id, "");
        return d.renderers.contains(id) && spec.mode(id) != null ? id : null;
    }

    static void choose(Context c, Spec.Distribution d, PortHooks hooks, String modeId) {
        State.put(c, "choices", "renderer." + d.id, modeId);
    }

    /** The renderer a start asks for before it is judged: the pick, the only one, or the default. */
    static String chosen(Context c, Spec spec, Spec.Distribution d, PortHooks hooks) {
        String explicit = explicitChoice(c, spec, d, hooks);
        if (explicit != null) {
            return explicit;
        }
        return d.renderers.size() == 1 ? d.renderers.get(0) : spec.defaultMode;
    }

    /**
     * The renderer a start uses: the one asked for whenever it can start (the launcher explains any other
     * result as "cannot be used"), otherwise the default, then the first mode that can start. Never null.
     */
    static String effective(String defaultMode, List<Status> statuses, String startupId, boolean explicit) {
        Status start = status(statuses, startupId);
        if (start != null && start.available) {
            return startupId;
        }
        Status fallback = status(statuses, defaultMode);
        if (fallback != null && fallback.available) {
            return defaultMode;
        }
        for (Status status : statuses) {
            if (status.available) {
                return status.mode.id;
            }
        }
        return startupId != null ? startupId : defaultMode;
    }

    static Status status(List<Status> statuses, String modeId) {
        for (Status status : statuses) {
            if (status.mode.id.equals(modeId)) {
                return status;
            }
        }
        return null;
    }

    /**
     * The renderer of the last start when that start never reached the game; "" when it had none. Null
     * when the last start reached the game or there was none.
     */
    static String failed(Context c, Spec.Distribution d) {
        Properties launch = State.read(c, State.launch(d.id));
        if (launch.getProperty("started") == null || "1".equals(launch.getProperty("reached"))) {
            return null;
        }
        return launch.getProperty("renderer", "");
    }
}
