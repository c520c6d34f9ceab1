package com.evlelia.port.launcher;

import java.util.regex.Pattern;

/**
 * A path pattern matched against a whole relative path with '/' separators, ignoring case because
 * game files come with Windows casing: '*' stays within a segment, '**' crosses segments ("**&#47;"
 * also matches no folder at all), '?' is one character other than '/'.
 */
final class Glob {
    private final Pattern pattern;

    Glob(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int index = 0; index < glob.length(); index++) {
            char c = glob.charAt(index);
            if (c == '*' && glob.startsWith("**/", index)) {
                regex.append("(?:.*/)?");
                index += 2;
            } else if (c == '*' && glob.startsWith("**", index)) {
                regex.append(".*");
                index++;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    boolean matches(String relativePath) {
        return pattern.matcher(relativePath).matches();
    }
}
