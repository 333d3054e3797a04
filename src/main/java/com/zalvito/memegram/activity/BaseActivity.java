package com.zalvito.memegram.activity;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {

    protected Handler handler = new Handler();

    /**
     * Defers the task by 100 ms on this activity's handler instead of running it inside the
     * calling callback.
     */
    protected void scheduleTask(Runnable runnable) {
        handler.postDelayed(runnable, 100);
    }
}
