// Stand-in for the Facebook Android SDK 3 class Request: Graph requests for the signed-in user and
// friends, answered from the account settings file (see Session.account()) instead of the network.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class Request {
    private final Session session;
    private final GraphUserCallback userCallback;
    private final GraphUserListCallback listCallback;

    private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback listCallback) {
        this.session = session;
        this.userCallback = userCallback;
        this.listCallback = listCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    /**
     * Ignored: answers always carry id, name, username (when known) and picture, the "fields" the
     * app asks for.
     */
    public final void setParameters(Bundle parameters) {
    }

    public static void executeBatchAsync(Request... requests) {
        for (Request request : requests) {
            request.executeAsync();
        }
    }

    /**
     * Calls back on the main thread; a session that is not opened gets an error and no data.
     */
    public final void executeAsync() {
        Session.post(new Runnable() {
            @Override
            public void run() {
                Properties account = Session.account();
                Response response = new Response(session.isOpened() ? null
                        : new FacebookRequestError("An active access token must be used to query information about the current user."));
                if (userCallback != null) {
                    userCallback.onCompleted(session.isOpened()
                            ? newUser(account.getProperty("id"), account.getProperty("name"), null) : null, response);
                } else {
                    listCallback.onCompleted(session.isOpened() ? friends(account) : null, response);
                }
            }
        });
    }

    /**
     * Parses "friends": comma-separated id:Name or id:Name:username entries.
     */
    private static List<GraphUser> friends(Properties account) {
        List<GraphUser> friends = new ArrayList<>();
        for (String friend : account.getProperty("friends", "").split(",")) {
            String[] fields = friend.trim().split(":");
            if (fields.length >= 2) {
                friends.add(newUser(fields[0], fields[1], fields.length > 2 ? fields[2] : null));
            }
        }
        return friends;
    }

    private static GraphUser newUser(String id, String name, String username) {
        Map<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("name", name);
        if (username != null) {
            user.put("username", username);
        }
        // The picture.type(square) shape, {"data": {...}}, without an image url
        user.put("picture", Collections.singletonMap("data", Collections.emptyMap()));
        return new GraphUser(new JSONObject(user));
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }
}
