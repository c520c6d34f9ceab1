package com.evlelia.port.launcher;

import android.content.Context;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The launcher's texts by number, in the chosen language.
 *
 * <p>The table is assets/texts.tsv, one line per text: id, English, Russian, separated by tabs.
 * Formats take their arguments as %1, %2 and %3. The language is the one stored under
 * choices/language, or the device's when none is stored; a language the table lacks gets English.
 */
final class Texts {
    /** The table's columns after the id; index 0 is also the fallback. */
    private static final String[] LANGUAGES = {"en", "ru"};
    /** Text id of the size units, smallest first, separated by spaces. */
    private static final int UNITS = 97;

    /** The chosen language's index, and its column of the table; both cleared by reset. */
    private static int language = -1;
    private static Map<Integer, String> table;
    /** The device's language the table was built for; null when a stored choice chose it. */
    private static String device;

    private Texts() {}

    static String t(Context context, int id) {
        return table(context).getOrDefault(id, "");
    }

    /** The text with %1, %2 and %3 replaced by the arguments. */
    static String fmt(Context context, int id, Object... arguments) {
        String text = t(context, id);
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            int argument = index + 1 < text.length() ? text.charAt(index + 1) - '1' : -1;
            // One pass, so an argument that itself contains %2 is not replaced again.
            if (character == '%' && argument >= 0 && argument < arguments.length) {
                result.append(arguments[argument]);
                index++;
            } else {
                result.append(character);
            }
        }
        return result.toString();
    }

    /**
     * A localised spec value: a string as it is, or from an object keyed by language code the
     * chosen language, else English, else any entry. Anything else, null too, gives "".
     */
    static String of(Context context, Object value) {
        if (value instanceof JSONObject) {
            JSONObject texts = (JSONObject) value;
            String code = code(context);
            if (texts.has(code)) {
                return texts.optString(code);
            }
            if (texts.has("en")) {
                return texts.optString("en");
            }
            Iterator<String> codes = texts.keys();
            return codes.hasNext() ? texts.optString(codes.next()) : "";
        }
        return value instanceof String ? (String) value : "";
    }

    /** A byte count in binary units with one decimal, as in "1.5 GB". */
    static String size(Context context, long bytes) {
        String[] units = t(context, UNITS).split(" ");
        if (bytes < 1024) {
            return bytes + " " + units[0];
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // The language's own decimal separator, e.g. "1,5 ГБ".
        return String.format(new Locale(code(context)), "%.1f %s", value, units[unit]);
    }

    /** The sentence for a failure's code (text 103 + code) with its detail. */
    static String failure(Context context, Failure failure) {
        return fmt(context, 103 + failure.code, failure.detail != null ? failure.detail : "");
    }

    /** The column of a language code in the table; codes it lacks give 0, English. */
    static int index(String code) {
        for (int index = 0; index < LANGUAGES.length; index++) {
            if (LANGUAGES[index].equals(code)) {
                return index;
            }
        }
        return 0;
    }

    /** Forgets the chosen language, so the next text reads the stored choice again. */
    static synchronized void reset() {
        language = -1;
        table = null;
    }

    /** The chosen language's code. */
    private static synchronized String code(Context context) {
        table(context);
        return LANGUAGES[language];
    }

    private static synchronized Map<Integer, String> table(Context context) {
        // "System default" follows the device's language when that changes.
        if (device != null && !device.equals(Locale.getDefault().getLanguage())) {
            table = null;
        }
        if (table == null) {
            String stored = State.get(context, "choices", "language", "");
            device = stored.isEmpty() ? Locale.getDefault().getLanguage() : null;
            language = index(stored.isEmpty() ? device : stored);
            String source;
            try {
                source = Spec.asset(context, "texts.tsv");
            } catch (IOException unreadable) {
                throw new UncheckedIOException(unreadable);
            }
            Map<Integer, String> texts = new HashMap<>();
            for (String line : source.split("\n")) {
                // Columns: id, then one per language; empty lines are skipped.
                String[] columns = line.split("\t", -1);
                if (columns.length > language + 1) {
                    texts.put(Integer.parseInt(columns[0].trim()), columns[language + 1]);
                }
            }
            table = texts;
        }
        return table;
    }
}
