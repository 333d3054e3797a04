/*
 * Static access to login and session state kept in the private "props" SharedPreferences. The
 * store is opened on first use through the App context and cached. Setters commit synchronously,
 * and passing null removes the key. restoreUser rebuilds a User from the stored keys, and the
 * presence of USER_ID decides whether a user exists. First-login flags are kept under one key per
 * FB user id.
 */
package com.zalvito.memegram.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvito.memegram.App;
import com.zalvito.memegram.domain.User;

public class PropertiesService {
    private static SharedPreferences preferences;

    private static SharedPreferences getPreferences() {
        if (preferences == null) {
            // App.getAppContext must be available before any method here is first called.
            preferences = App.getAppContext().getSharedPreferences("props", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Removes the three user keys and FB_USER_ID, which also makes isFacebookLogin return false.
     */
    public static void clearCredentials() {
        setUser(null);
        setFacebookUserId(null);
    }

    public static User restoreUser() {
        SharedPreferences preferences = getPreferences();
        // Returns null when no USER_ID is stored; the other values are null when their keys are
        // absent.
        return preferences.contains("USER_ID") ? new User(preferences.getString("USER_ID", null), preferences.getString("FB_USER_ID", null), preferences.getString("USER_NAME", null), true, false, preferences.getString("USER_AVATAR", null)) : null;
    }

    public static String getUserId() {
        return getPreferences().getString("USER_ID", null);
    }

    public static void setUser(User user) {
        if (user != null) {
            // Stores nickName under USER_NAME; FB_USER_ID is written only by setFacebookUserId.
            getPreferences().edit().putString("USER_ID", user.id).putString("USER_NAME", user.nickName).putString("USER_AVATAR", user.avatarUrl).commit();
        } else {
            getPreferences().edit().remove("USER_ID").remove("USER_NAME").remove("USER_AVATAR").commit();
        }
    }

    public static String getSessionCode() {
        return getPreferences().getString("SESSION_CODE", null);
    }

    public static void setSessionCode(String code) {
        if (code != null) {
            getPreferences().edit().putString("SESSION_CODE", code).commit();
        } else {
            getPreferences().edit().remove("SESSION_CODE").commit();
        }
    }

    public static String getSessionCookie() {
        return getPreferences().getString("SESSION_COOKIE", null);
    }

    public static void setSessionCookie(String cookie) {
        if (cookie != null) {
            getPreferences().edit().putString("SESSION_COOKIE", cookie).commit();
        } else {
            getPreferences().edit().remove("SESSION_COOKIE").commit();
        }
    }

    public static String getPrevFacebookSessionToken() {
        return getPreferences().getString("FB_PREV_TOKEN", null);
    }

    public static void setPrevFacebookSessionToken(String value) {
        // No null branch is needed here, because putString with null has the same effect as
        // remove.
        getPreferences().edit().putString("FB_PREV_TOKEN", value).commit();
    }

    public static String getFacebookUserId() {
        return getPreferences().getString("FB_USER_ID", null);
    }

    public static void setFacebookUserId(String value) {
        // An empty id is treated like null, so FB_USER_ID is present only when it holds a
        // non-empty id.
        if (value != null && value.length() != 0) {
            getPreferences().edit().putString("FB_USER_ID", value).commit();
        } else {
            getPreferences().edit().remove("FB_USER_ID").commit();
        }
    }

    public static boolean isFacebookLogin() {
        return getPreferences().contains("FB_USER_ID");
    }

    public static boolean isFirstFacebookLogin() {
        SharedPreferences preferences = getPreferences();
        String userId = preferences.getString("FB_USER_ID", null);
        // The flag is keyed per FB user: id "42" reads "FB_LOGGED_42". It defaults to true when no
        // flag is stored.
        return preferences.getBoolean("FB_LOGGED_" + userId, true);
    }

    public static void setFirstFacebookLogin(boolean value) {
        SharedPreferences preferences = getPreferences();
        String userId = preferences.getString("FB_USER_ID", null);
        // Writes under whichever FB user id is stored now, so setFacebookUserId must come first.
        preferences.edit().putBoolean("FB_LOGGED_" + userId, value).commit();
    }

}
