/*
 * Notification-dismissed receiver that returns the same application id string as
 * MMMediaBrowserService and names that class as its media browser service.
 */
package com.obnomex.baseapp.audio;

import com.obnomex.audio.NotificationDismissedReceiver;
import com.obnomex.audio.media.BaseMediaBrowserService;

public class MMNotificationDismissedReceiver extends NotificationDismissedReceiver {
    @Override
    protected String getApplicationId() {
        return "de.berlinerzeitung.areader";
    }

    @Override
    protected Class<? extends BaseMediaBrowserService> getMediaBrowserServiceClass() {
        return MMMediaBrowserService.class;
    }
}
