package com.pelderix.android.support.util;

import android.content.Context;

/**
 * Looks resources up by name.
 */
public class ResourceHelper {

    /**
     * @return the app string with this name, or null if there is none
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }

    /**
     * @return the id of the app attribute with this name, or 0 if there is none
     */
    public static int getAttrId(Context context, String name) {
        return context.getResources().getIdentifier(name, "attr", context.getPackageName());
    }

    /**
     * @return the id of the system (android) attribute with this name, or 0 if there is none
     */
    public static int getSysAttrId(Context context, String name) {
        return context.getResources().getIdentifier(name, "attr", "android");
    }
}
