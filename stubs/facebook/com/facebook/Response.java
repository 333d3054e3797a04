// Stand-in for the Facebook Android SDK 3 class Response: the outcome of a Graph request.
package com.facebook;

public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    /**
     * Returns null when the request succeeded.
     */
    public FacebookRequestError getError() {
        return error;
    }
}
