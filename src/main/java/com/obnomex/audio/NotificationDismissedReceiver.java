/*
 * Turns the broadcast into a startService intent for the subclass's media service, with the
 * application id followed by BaseMediaBrowserService.MEDIA_BROWSER_CLOSE_PLAYER as the action;
 * subclasses supply both the id and the service class.
 */
package com.obnomex.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnomex.audio.media.BaseMediaBrowserService;

/**
 * Receives the swipe-away of the player notification and tells the media service to close the
 * player.
 */
public abstract class NotificationDismissedReceiver extends BroadcastReceiver {

    protected abstract String getApplicationId();

    protected abstract Class<? extends BaseMediaBrowserService> getMediaBrowserServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent close = new Intent(context, getMediaBrowserServiceClass());
        close.setAction(getApplicationId() + BaseMediaBrowserService.MEDIA_BROWSER_CLOSE_PLAYER);
        try {
            // startService throws IllegalStateException when the app may not start services from
            // the background; the close request is then dropped.
            context.startService(close);
        } catch (IllegalStateException notAllowedInBackground) {
        }
    }
}
