package com.evlelia.port;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reads and edits the text of the engine's ini files the way ArkhamConfig writes them back. */
final class GameSettings {
    private GameSettings() {}

    /**
     * FF FE means UTF-16LE, the same test ArkhamConfig uses to write it back; everything else is
     * UTF-8. The mark is dropped because ArkhamConfig adds its own, and line endings are kept so
     * an unchanged text compares equal.
     */
    static String decode(byte[] bytes) {
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        }
        // A UTF-8 mark would hide the first header from trim(), and the file goes back without it.
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb
                && (bytes[2] & 0xff) == 0xbf) {
            return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Sets every occurrence of each key in every occurrence of the named section, adds missing
     * keys after the last line of the section's last occurrence, and appends the section when it
     * is absent. Headers and key lines are recognised exactly as ArkhamConfig.current reads them;
     * lines already holding their value, and everything else, stay byte-identical.
     */
    static String section(String text, String name, Map<String, String> values) {
        // Each line keeps its own terminator, so untouched lines come back exactly.
        List<String> lines = new ArrayList<>();
        List<String> ends = new ArrayList<>();
        int from = 0;
        while (from < text.length()) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
                lines.add(text.substring(from));
                ends.add("");
                break;
            }
            int content = end > from && text.charAt(end - 1) == '\r' ? end - 1 : end;
            lines.add(text.substring(from, content));
            ends.add(text.substring(content, end + 1));
            from = end + 1;
        }
        // Added lines follow the file's convention; an empty file gets the engine's CRLF.
        String newline = text.contains("\r\n") || !text.contains("\n") ? "\r\n" : "\n";

        Set<String> seen = new LinkedHashSet<>();
        boolean inside = false;
        // Index after the last non-blank line of the section's last occurrence, or -1.
        int insert = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                inside = trimmed.equalsIgnoreCase("[" + name + "]");
                if (inside) {
                    insert = i + 1;
                }
                continue;
            }
            if (!inside) {
                continue;
            }
            if (!trimmed.isEmpty()) {
                insert = i + 1;
            }
            int equals = trimmed.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String key = trimmed.substring(0, equals).trim();
            for (Map.Entry<String, String> value : values.entrySet()) {
                if (!value.getKey().equalsIgnoreCase(key)) {
                    continue;
                }
                seen.add(value.getKey());
                if (!value.getValue().equalsIgnoreCase(trimmed.substring(equals + 1).trim())) {
                    // Keeps the file's indentation and spelling of the key.
                    String indent = line.substring(0, line.indexOf(trimmed.charAt(0)));
                    lines.set(i, indent + key + "=" + value.getValue());
                }
                break;
            }
        }

        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (!seen.contains(value.getKey())) {
                missing.add(value.getKey() + "=" + value.getValue());
            }
        }
        if (!missing.isEmpty()) {
            if (insert < 0) {
                // A new section goes at the end, after a blank line as in the engine's files.
                insert = lines.size();
                missing.add(0, "[" + name + "]");
                if (insert > 0 && !lines.get(insert - 1).trim().isEmpty()) {
                    missing.add(0, "");
                }
            }
            // The line before the added ones may be the last one, without a line break.
            if (insert > 0 && ends.get(insert - 1).isEmpty()) {
                ends.set(insert - 1, newline);
            }
            for (String line : missing) {
                lines.add(insert, line);
                ends.add(insert, newline);
                insert++;
            }
        }

        StringBuilder result = new StringBuilder(text.length() + 64);
        for (int i = 0; i < lines.size(); i++) {
            result.append(lines.get(i)).append(ends.get(i));
        }
        return result.toString();
    }
}
