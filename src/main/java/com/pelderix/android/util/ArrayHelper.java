package com.pelderix.android.util;

/**
 * Array utilities.
 */
public class ArrayHelper {

    /**
     * Joins the items with the separator between them, e.g. join(", ", {"a", "b"}) gives "a, b".
     */
    public static String join(String separator, String[] items) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                result.append(separator);
            }
            result.append(items[i]);
        }
        return result.toString();
    }
}
