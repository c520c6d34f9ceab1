package com.evlelia.port.launcher;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the launcher offers for this game, read once from assets/spec.json: distributions and their
 * parts, renderer modes, options, cleanup categories, licenses, languages and the theme.
 *
 * <p>Values shown to the user are localised: a plain string, or an object keyed by language code
 * that Texts.of resolves. Missing strings are "", missing flags false.
 */
final class Spec {
    private static Spec loaded;

    /** The whole spec; its "app" object always exists. */
    final JSONObject json;
    /** Never null, so Ui can read it without checks. */
    final JSONObject theme;
    final Object title, subtitle, gameFilesHint, optionsHint;
    /** Never empty; the first is the fallback choice. */
    final List<Distribution> distributions = new ArrayList<>();
    /** The recommended mode's id. */
    final String defaultMode;
    final List<Category> categories = new ArrayList<>();
    final List<License> licenses = new ArrayList<>();
    final List<String> languages;
    final boolean updates, autoLaunch, allFilesAccess, localNetwork;
    /** "owner/repo", or "" for no project links. */
    final String github;
    /** Class name of the TextureBackend implementation, or "" for no texture section. */
    final String textureBackend;
    /** Folder name for parts that are not fixed inside a picked folder; "" uses the part id. */
    final String storage;
    private final List<Mode> modes = new ArrayList<>();
    private final List<Option> options = new ArrayList<>();

    static synchronized Spec get(Context context) {
        if (loaded == null) {
            try {
                loaded = new Spec(new JSONObject(asset(context, "spec.json")));
            } catch (IOException | JSONException broken) {
                // The launcher cannot work without its spec; a broken one is a build error.
                throw new IllegalStateException("spec.json: " + broken.getMessage(), broken);
            }
        }
        return loaded;
    }

    /** The whole text of an asset, read as UTF-8. */
    static String asset(Context context, String path) throws IOException {
        try (InputStream input = context.getAssets().open(path)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Spec(JSONObject json) throws JSONException {
        this.json = json;
        JSONObject app = json.getJSONObject("app");
        JSONObject themeObject = json.optJSONObject("theme");
        theme = themeObject != null ? themeObject : new JSONObject();
        title = app.opt("title");
        subtitle = app.opt("subtitle");
        gameFilesHint = app.opt("gameFilesHint");
        optionsHint = app.opt("optionsHint");
        defaultMode = app.optString("defaultMode", "");
        languages = strings(app.optJSONArray("languages"));
        updates = app.optBoolean("updates");
        autoLaunch = app.optBoolean("autoLaunch");
        allFilesAccess = app.optBoolean("allFilesAccess");
        localNetwork = app.optBoolean("localNetwork");
        github = app.optString("github", "");
        textureBackend = app.optString("textureBackend", "");
        storage = app.optString("storage", "");
        for (JSONObject mode : objects(json.optJSONArray("modes"))) {
            modes.add(new Mode(mode));
        }
        for (JSONObject distribution : objects(json.optJSONArray("distributions"))) {
            distributions.add(new Distribution(distribution));
        }
        for (JSONObject option : objects(json.optJSONArray("options"))) {
            options.add(new Option(option));
        }
        for (JSONObject category : objects(json.optJSONArray("categories"))) {
            categories.add(new Category(category));
        }
        for (JSONObject license : objects(json.optJSONArray("licenses"))) {
            licenses.add(new License(license.optString("path", ""), license.opt("title")));
        }
        // The launcher reads these without checks.
        if (distributions.isEmpty()) {
            throw new JSONException("at least one distribution is required");
        }
        for (Distribution distribution : distributions) {
            if (distribution.parts.isEmpty()) {
                throw new JSONException("distribution " + distribution.id + " has no part");
            }
            for (String renderer : distribution.renderers) {
                if (mode(renderer) == null) {
                    throw new JSONException("distribution " + distribution.id + " names unknown mode " + renderer);
                }
            }
        }
    }

    /** The listed distribution itself with that id, or null. */
    Distribution distribution(String id) {
        for (Distribution distribution : distributions) {
            if (distribution.id.equals(id)) {
                return distribution;
            }
        }
        return null;
    }

    /** The mode with that id, or null, also for a null id. */
    Mode mode(String id) {
        for (Mode mode : modes) {
            if (mode.id.equals(id)) {
                return mode;
            }
        }
        return null;
    }

    /** The options of a distribution in display order: those naming it, and those naming no distribution. */
    List<Option> options(String distributionId) {
        List<Option> result = new ArrayList<>();
        for (Option option : options) {
            if (option.distributions.isEmpty() || option.distributions.contains(distributionId)) {
                result.add(option);
            }
        }
        return result;
    }

    String githubUrl(String suffix) {
        return "https://github.com/" + github + suffix;
    }

    /** A value from the spec's "build" object, or "" when the build did not record it. */
    String buildText(String key) {
        JSONObject build = json.optJSONObject("build");
        return build != null ? build.optString(key, "") : "";
    }

    /** Where folder pickers start: shared storage, where the parts' folders lie. */
    File storageRoot() {
        return Environment.getExternalStorageDirectory();
    }

    /** An absolute folder as it is; a relative one lies in shared storage. */
    File resolve(Context context, String folder) {
        File file = new File(folder);
        return file.isAbsolute() ? file : new File(Environment.getExternalStorageDirectory(), folder);
    }

    /** One way to get the game: its parts, the renderers it offers and its Play button theme. */
    static final class Distribution {
        final String id;
        final Object title;
        /** Shown after the title when not empty. */
        final String version;
        /** Nullable; overrides colours of the Play button. */
        final JSONObject theme;
        /** Mode ids in display order; empty means no renderer is passed to the start. */
        final List<String> renderers;
        final boolean intro, introDefault;
        /** Never empty; textures belong to the first part. */
        final List<Part> parts = new ArrayList<>();

        Distribution(JSONObject json) {
            id = json.optString("id", "");
            title = json.opt("title");
            version = json.optString("version", "");
            theme = json.optJSONObject("theme");
            renderers = strings(json.optJSONArray("renderers"));
            intro = json.optBoolean("intro");
            introDefault = json.optBoolean("introDefault");
            for (JSONObject part : objects(json.optJSONArray("parts"))) {
                parts.add(new Part(part));
            }
        }

        /** The part with that id, or null. */
        Part part(String id) {
            for (Part part : parts) {
                if (part.id.equals(id)) {
                    return part;
                }
            }
            return null;
        }
    }

    /** A set of files a distribution needs, recognised by its needed files. */
    static final class Part {
        final String id;
        final Object title;
        /** Relative to shared storage unless absolute; see resolve. */
        final String folder;
        /** The part must live in its own folder. */
        final boolean fixed;
        /** The part may stay inside its archive. */
        final boolean mount;
        /** Paths relative to the part's folder that must exist. */
        final List<String> needed;

        Part(JSONObject json) {
            id = json.optString("id", "");
            title = json.opt("title");
            folder = json.optString("folder", "");
            fixed = json.optBoolean("fixed");
            mount = json.optBoolean("mount");
            needed = strings(json.optJSONArray("needed"));
        }
    }

    /** A renderer. Its title is a name, the same in every language. */
    static final class Mode {
        final String id;
        final String title;
        final Object description;
        /** "gl", "vulkan" (stock driver) or "turnip" (custom Vulkan driver). */
        final String kind;

        Mode(JSONObject json) {
            id = json.optString("id", "");
            title = json.optString("title", id);
            description = json.opt("description");
            kind = json.optString("kind", "");
        }

        /** Vulkan modes are judged by the driver probe rather than the GL scan. */
        boolean vulkanKind() {
            return "vulkan".equals(kind) || "turnip".equals(kind);
        }
    }

    /** A setting stored as "option." + key and passed to the game. */
    static final class Option {
        final String key;
        /** "bool", "range", "choice"; anything else is free text. */
        final String type;
        /** One of the launcher's page keys; others go to the game page. */
        final String page;
        final Object title, hint;
        final int min, max, step;
        /** Shown after a range value. */
        final String unit;
        /** Stored keys, and their shown titles at the same positions. */
        final List<String> choices;
        final List<Object> choiceTitles = new ArrayList<>();
        final boolean arm64Only;
        /** The default value as text; "" when the spec gives none. */
        final String value;
        /** Ids of the distributions the option belongs to; empty means all. */
        final List<String> distributions;

        Option(JSONObject json) {
            key = json.optString("key", "");
            type = json.optString("type", "");
            page = json.optString("page", "");
            title = json.opt("title");
            hint = json.opt("hint");
            min = json.optInt("min", 0);
            max = json.optInt("max", 0);
            // The slider needs a positive step.
            step = Math.max(1, json.optInt("step", 1));
            unit = json.optString("unit", "");
            choices = strings(json.optJSONArray("choices"));
            JSONArray titles = json.optJSONArray("choiceTitles");
            // A choice without a title shows its key.
            for (int index = 0; index < choices.size(); index++) {
                Object shown = titles != null ? titles.opt(index) : null;
                choiceTitles.add(shown != null ? shown : choices.get(index));
            }
            arm64Only = json.optBoolean("arm64Only");
            value = json.optString("default", "");
            distributions = strings(json.optJSONArray("distributions"));
        }
    }

    /** Files that can be deleted to free space, matched relative to a part's folder. */
    static final class Category {
        /** A part id; "" applies to every part. */
        final String part;
        final Object title;
        final List<Glob> globs = new ArrayList<>();

        Category(JSONObject json) {
            part = json.optString("part", "");
            title = json.opt("title");
            for (String pattern : strings(json.optJSONArray("globs"))) {
                globs.add(new Glob(pattern));
            }
        }
    }

    /** A license text asset; a path ending in "/" stands for every file in that folder. */
    static final class License {
        final String path;
        /** Nullable; the file name is shown instead. */
        final Object title;

        License(String path, Object title) {
            this.path = path;
            this.title = title;
        }
    }

    private static List<String> strings(JSONArray array) {
        List<String> result = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) {
            result.add(array.optString(index));
        }
        return result;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object != null) {
                result.add(object);
            }
        }
        return result;
    }
}
