// Stand-in for the Facebook Android SDK 3 type model.GraphUser (an interface there): a Graph API
// user backed by its JSON object.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {
    private final JSONObject json;

    public GraphUser(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return (String) json.opt("id");
    }

    public String getName() {
        return (String) json.opt("name");
    }

    /**
     * Returns null when the user has no username.
     */
    public String getUsername() {
        return (String) json.opt("username");
    }

    /**
     * Returns the raw JSON value, e.g. a JSONObject for "picture", or null when absent.
     */
    public Object getProperty(String name) {
        return json.opt(name);
    }
}
