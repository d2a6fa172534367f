/*
 * Configures the media browser service: downloads turned off, a fixed application id, the full
 * player as the activity it opens, and MMNotificationDismissedReceiver for dismissed
 * notifications.
 */
package com.obnomex.baseapp.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;

import com.obnomex.audio.content.P4PMediaBrowserService;

public class MMMediaBrowserService extends P4PMediaBrowserService {

    @Override
    protected boolean supportsDownload() {
        return false;
    }

    @Override
    protected String getApplicationId() {
        return "de.berlinerzeitung.areader";
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return MMFullPlayerActivity.class;
    }

    @Override
    public Class<? extends BroadcastReceiver> getNotificationDissmisedReceiver() {
        return MMNotificationDismissedReceiver.class;
    }
}
