package com.pelderix.android.text;

/**
 * Simple placeholder formatting without the quoting rules of {@link java.text.MessageFormat}.
 */
public class MapFormat {

    /**
     * Replaces each "{n}" in the pattern with String.valueOf(args[n]), e.g. "{1} and {0}" with
     * ("a", "b") gives "b and a". Any other text, including braces that do not hold a valid index
     * and apostrophes, is kept as it is.
     */
    public static String formatWithArray(String pattern, Object... args) {
        StringBuilder result = new StringBuilder(pattern.length() + 64);
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int end = c == '{' ? pattern.indexOf('}', i + 1) : -1;
            if (end > i + 1) {
                String index = pattern.substring(i + 1, end);
                if (index.matches("\\d{1,9}") && Integer.parseInt(index) < args.length) {
                    result.append(String.valueOf(args[Integer.parseInt(index)]));
                    i = end + 1;
                    continue;
                }
            }
            result.append(c);
            i++;
        }
        return result.toString();
    }
}
