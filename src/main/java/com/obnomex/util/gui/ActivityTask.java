/*
 * A Runnable whose run delegates to doTask, with a settable Activity reference for the subclass to
 * use.
 */
package com.obnomex.util.gui;

import android.app.Activity;

/**
 * Work to run on an activity's UI thread; the activity that posts it sets itself first.
 */
public abstract class ActivityTask implements Runnable {

    protected Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        doTask();
    }

    protected abstract void doTask();
}
