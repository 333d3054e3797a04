package com.zalvito.memegram.util;

import android.text.TextUtils;

public class HtmlUtils {

    /**
     * Escapes the characters that have a meaning in HTML, so user text can go into Html.fromHtml markup.
     */
    public static String escapeHtml(String text) {
        return TextUtils.htmlEncode(text);
    }
}
