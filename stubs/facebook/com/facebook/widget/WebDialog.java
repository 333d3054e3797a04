// Stand-in for the Facebook Android SDK 3 class widget.WebDialog: a Facebook web dialog (app
// requests, feed posts) that shows nothing and completes successfully.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    private static int lastId;

    /** The action ("feed", "apprequests") and parameters of the last dialog shown, for a run to see what was sent. */
    public static String lastAction;
    public static Bundle lastParameters;

    private final String action;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(String action, Bundle parameters, OnCompleteListener listener) {
        this.action = action;
        this.parameters = parameters;
        this.listener = listener;
    }

    /**
     * Completes on the main thread, with a new "post_id" for a feed dialog or "request" id for
     * any other, and no error.
     */
    public void show() {
        lastAction = action;
        lastParameters = parameters;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle(1);
                values.putString("feed".equals(action) ? "post_id" : "request", String.valueOf(++lastId));
                listener.onComplete(values, null);
            }
        });
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final String action;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public Builder(Context context, Session session, String action, Bundle parameters) {
            this.action = action;
            this.parameters = parameters;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(action, parameters, listener);
        }
    }

    public static class FeedDialogBuilder extends Builder {

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "feed", parameters);
        }
    }
}
