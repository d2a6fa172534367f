/*
 * Wraps one activity and one prepared intent; launch starts it and turns any failure into a logged
 * false.
 */
package com.obnomex.html;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Opens an HTML issue: starts the reader activity of the prepared intent, which carries the
 * extras HtmlReaderActivity reads (HTML_INDEX_FILE_PATH, HTML_ISSUE_ID, HTML_GROUP_ID, ...).
 */
public class HtmlOpener {

    private final Activity activity;
    private final Intent intent;

    public HtmlOpener(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * @return true, if start succeeded
     */
    public boolean launch() {
        // Catching Throwable means a missing target activity or any other start error reaches the
        // caller as false instead of a crash.
        try {
            activity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            Log.e("HtmlOpener", "Error launching html reader", t);
            return false;
        }
    }
}
