/*
 * Turns launcher choices (screen size preset, graphics preset, language code, frame cap) into
 * per-section key/value maps and writes them into the game's engine ini files under the app's
 * files directory. The five-argument apply builds the map and seeds a default UserEngine.ini on a
 * first run. It then patches BmEngine.ini and UserEngine.ini in turn. A section is rewritten only
 * when current reports that its values are not already in place. A file is replaced only when its
 * encoded bytes change, and it keeps UTF-16LE with a byte order mark if it started with one.
 */
package com.evlelia.port;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Seeds and edits the game's engine ini files from the launcher's chosen settings. */
final class ArkhamConfig {
    /**
     * Path relative to the files directory passed to apply; both engine ini files live in this
     * folder.
     */
    static final String CONFIG = "Documents/WB Games/Batman Arkham City GOTY/BmGame/Config";
    /**
     * Only these exact, case-sensitive codes are written as Language; any other value is ignored.
     */
    static final String[] LANGUAGES = {
            "INT", "FRA", "DEU", "ITA", "ESN", "ESM", "POR", "POL", "RUS", "JPN", "KOR"
    };
    /**
     * Lines are joined with CRLF, and the trailing empty element makes the text end with a line
     * break.
     */
    static final String USER_ENGINE = String.join("\r\n",
            "[Configuration]",
            "BasedOn=..\\BmGame\\Config\\DefaultEngine.ini",
            "",
            "[SystemSettings]",
            "UseVsync=True",
            "AllowD3D10=False",
            "AllowD3D11=False",
            "EffectsLevel=3",
            "MultisampleMode=FXAA-HI",
            "DynamicLights=True",
            "IniVersion=6.9",
            "TessellationAdaptivePixelsPerTriangle=0",
            "Fullscreen=True",
            "",
            "[Engine.Engine]",
            "PhysXLevel=0",
            "bPhysXPatched=True",
            "",
            "[DevOptions.Shaders]",
            "bAllowMultiThreadedShaderCompile=False",
            "");

    private ArkhamConfig() {}

    /**
     * Resolution keys come first, then graphics keys. For example, "1080" with "high" gives ResX
     * 1920, ResY 1080, ScreenPercentage, Fullscreen and the twelve high-preset keys. If neither
     * value is recognised, the map is empty and apply writes no SystemSettings section.
     */
    static Map<String, String> settings(String resolution, String graphics) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        int[] size = resolution(resolution);
        if (size != null) {
            result.put("ResX", Integer.toString(size[0]));
            result.put("ResY", Integer.toString(size[1]));
            result.put("ScreenPercentage", "100.000000");
            result.put("Fullscreen", "True");
        }
        result.putAll(graphics(graphics));
        return result;
    }

    /**
     * Only these four preset strings map to a size; null or any other string yields null, so no
     * screen keys are written.
     */
    static int[] resolution(String value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case "540":
                return new int[] {960, 540};
            case "720":
                return new int[] {1280, 720};
            case "900":
                return new int[] {1600, 900};
            case "1080":
                return new int[] {1920, 1080};
            default:
                return null;
        }
    }

    /**
     * Each known preset sets the same twelve keys, so switching presets overwrites every key of
     * the previous one; an unknown preset gives an empty map.
     */
    static Map<String, String> graphics(String value) {
        if (value == null) {
            return Collections.emptyMap();
        }
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        switch (value) {
            case "low":
                result.put("DetailMode", "0");
                result.put("DynamicShadows", "False");
                result.put("LightEnvironmentShadows", "False");
                result.put("MotionBlur", "False");
                result.put("DepthOfField", "False");
                result.put("AmbientOcclusion", "False");
                result.put("bAllowLightShafts", "False");
                result.put("LensFlares", "False");
                result.put("Distortion", "False");
                result.put("Reflections", "False");
                result.put("MaxShadowResolution", "256");
                result.put("MaxAnisotropy", "2");
                break;
            case "medium":
                result.put("DetailMode", "1");
                result.put("DynamicShadows", "True");
                result.put("LightEnvironmentShadows", "True");
                result.put("MotionBlur", "False");
                result.put("DepthOfField", "True");
                result.put("AmbientOcclusion", "False");
                result.put("bAllowLightShafts", "True");
                result.put("LensFlares", "True");
                result.put("Distortion", "True");
                result.put("Reflections", "False");
                result.put("MaxShadowResolution", "512");
                result.put("MaxAnisotropy", "4");
                break;
            case "high":
                result.put("DetailMode", "2");
                result.put("DynamicShadows", "True");
                result.put("LightEnvironmentShadows", "True");
                result.put("MotionBlur", "True");
                result.put("DepthOfField", "True");
                result.put("AmbientOcclusion", "True");
                result.put("bAllowLightShafts", "True");
                result.put("LensFlares", "True");
                result.put("Distortion", "True");
                result.put("Reflections", "True");
                result.put("MaxShadowResolution", "1024");
                result.put("MaxAnisotropy", "8");
                break;
        }
        return result;
    }

    /**
     * Same as the full apply with no language and no frame cap.
     */
    static int apply(File filesDir, String resolution, String graphics) throws IOException {
        return apply(filesDir, resolution, graphics, null);
    }

    /**
     * Same as the full apply with maxFps 0, which writes no frame cap.
     */
    static int apply(File filesDir, String resolution, String graphics,
                     String language) throws IOException {
        return apply(filesDir, resolution, graphics, language, 0);
    }

    /** Seeds a default UserEngine.ini if needed, then writes the chosen settings into
     *  BmEngine.ini and UserEngine.ini. Returns the number of files written. */
    static int apply(File filesDir, String resolution, String graphics,
                     String language, int maxFps) throws IOException {
        // Insertion order fixes the order in which sections are checked and rewritten in each
        // file.
        Map<String, Map<String, String>> values = new LinkedHashMap<>();
        Map<String, String> render = settings(resolution, graphics);
        if (!render.isEmpty()) {
            values.put("SystemSettings", render);
        }
        // A null or unlisted language adds no Engine.Engine section, unless a frame cap adds one
        // below.
        if (language != null && Arrays.asList(LANGUAGES).contains(language)) {
            values.put("Engine.Engine", Collections.singletonMap("Language", language));
        }
        // The written cap is two above the requested rate, with a floor of 62: maxFps 60 gives 62,
        // 30 gives 62, and 120 gives 122.
        if (maxFps > 0) {
            Map<String, String> fps = Collections.singletonMap(
                    "MaxSmoothedFrameRate", Integer.toString(Math.max(62, maxFps + 2)));
            // Merging keeps a Language entry already placed in Engine.Engine instead of replacing
            // the section map with the cap alone.
            values.put("Engine.Engine", merged(values.get("Engine.Engine"), fps));
            values.put("Engine.GameEngine", fps);
        }
        int files = 0;
        File config = new File(filesDir, CONFIG);
        // A freshly seeded UserEngine.ini counts as a written file even when no settings follow.
        if (seed(config)) {
            files++;
        }
        // With nothing to write, the existing ini files are not read at all.
        if (values.isEmpty()) {
            return files;
        }
        // The files are handled independently; one that does not exist is skipped and does not
        // count.
        for (String name : new String[] {"BmEngine.ini", "UserEngine.ini"}) {
            if (apply(new File(filesDir, CONFIG + "/" + name), values)) {
                files++;
            }
        }
        return files;
    }

    /** Writes a UTF-16LE UserEngine.ini with a byte order mark when neither engine ini
     *  exists. Existing installations are left untouched. */
    static boolean seed(File config) throws IOException {
        File userEngine = new File(config, "UserEngine.ini");
        // Either engine ini being present marks an existing setup, so nothing is written.
        if (userEngine.exists() || new File(config, "BmEngine.ini").exists()) {
            return false;
        }
        if (!config.isDirectory() && !config.mkdirs()) {
            throw new IOException("Cannot create " + config);
        }
        // The text is encoded without a byte order mark, so FF FE is prepended by hand as the
        // UTF-16LE marker.
        byte[] text = USER_ENGINE.getBytes(StandardCharsets.UTF_16LE);
        byte[] bytes = new byte[text.length + 2];
        bytes[0] = (byte) 0xff;
        bytes[1] = (byte) 0xfe;
        System.arraycopy(text, 0, bytes, 2, text.length);
        Files.write(userEngine.toPath(), bytes);
        return true;
    }

    /**
     * Returns true only when the file exists and its content was actually replaced.
     */
    static boolean apply(File ini, Map<String, Map<String, String>> values) throws IOException {
        if (!ini.isFile()) {
            return false;
        }

        byte[] bytes = Files.readAllBytes(ini.toPath());
        // The FF FE prefix decides below whether the result is written back as UTF-16LE or as
        // UTF-8.
        boolean utf16 = bytes.length >= 2 && (bytes[0] & 0xff) == 0xff
                && (bytes[1] & 0xff) == 0xfe;
        String source = GameSettings.decode(bytes);
        String result = source;
        for (Map.Entry<String, Map<String, String>> section : values.entrySet()) {
            // Sections whose expected keys already hold the expected values are skipped, so a file
            // already up to date yields text equal to the source.
            if (!current(result, section.getKey(), section.getValue())) {
                result = GameSettings.section(result, section.getKey(), section.getValue());
            }
        }
        // Nothing is written when no section needed changes.
        if (result.equals(source)) {
            return false;
        }

        byte[] out;
        if (utf16) {
            byte[] text = result.getBytes(StandardCharsets.UTF_16LE);
            out = new byte[text.length + 2];
            out[0] = (byte) 0xff;
            out[1] = (byte) 0xfe;
            System.arraycopy(text, 0, out, 2, text.length);
        } else {
            // A file without the FF FE prefix is always written back as UTF-8.
            out = result.getBytes(StandardCharsets.UTF_8);
        }
        // A second check on the encoded bytes skips the write when re-encoding reproduces the
        // original file exactly.
        if (Arrays.equals(out, bytes)) {
            return false;
        }

        // The temp file sits beside the target, so the move stays inside one directory; a leftover
        // temp file with this name is overwritten.
        File temp = new File(ini.getParentFile(), ini.getName() + ".port.tmp");
        Files.write(temp.toPath(), out);
        try {
            Files.move(temp.toPath(), ini.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // When an atomic rename is not supported, a plain replacing move is used instead.
            Files.move(temp.toPath(), ini.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    /**
     * Entries from b win when both maps share a key; a may be null.
     */
    private static Map<String, String> merged(Map<String, String> a, Map<String, String> b) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (a != null) {
            result.putAll(a);
        }
        result.putAll(b);
        return result;
    }

    /**
     * Returns true only when every expected key appears in the named section with an equal value,
     * both compared without regard to case. With an empty expected map it returns true. For
     * example, expecting Fullscreen=True against a section holding "fullscreen = true" returns
     * true.
     */
    static boolean current(String ini, String name, Map<String, String> expected) {
        Map<String, Boolean> seen = new LinkedHashMap<>();
        boolean inside = false;
        // Splitting on an optional CR before LF handles both CRLF and LF files.
        for (String line : ini.split("\\r?\\n")) {
            String key = line.trim();
            if (key.startsWith("[") && key.endsWith("]")) {
                // Every header line resets the flag, so only lines under a header matching the
                // name, case-insensitively, are examined; a repeated section is examined again.
                inside = key.equalsIgnoreCase("[" + name + "]");
                continue;
            }
            int equals = key.indexOf('=');
            // Lines outside the section, without '=', or starting with '=' are ignored.
            if (!inside || equals <= 0) {
                continue;
            }
            key = key.substring(0, equals).trim();
            // The index was taken on the trimmed line, so the value is cut from that same trimmed
            // text.
            String value = line.trim().substring(equals + 1).trim();
            for (Map.Entry<String, String> expectedValue : expected.entrySet()) {
                if (expectedValue.getKey().equalsIgnoreCase(key)) {
                    // One mismatching occurrence fails the whole section, even if another line
                    // with the same key matches.
                    if (!expectedValue.getValue().equalsIgnoreCase(value)) {
                        return false;
                    }
                    seen.put(expectedValue.getKey(), Boolean.TRUE);
                }
            }
        }
        // Counts distinct expected keys found, so a key missing from the section leaves the count
        // short and returns false.
        return seen.size() == expected.size();
    }
}
