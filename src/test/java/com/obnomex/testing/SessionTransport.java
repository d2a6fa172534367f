/*
 * Robolectric shadows that stand in for the system link between media controllers and a session in
 * this process. A controller's play, pause and playFromMediaId are posted to the callback and
 * handler that the last session registered, and each metadata the session sets is pushed to every
 * controller built so far. The state is static and nothing here clears it, so a session's
 * setCallback must run before any transport command is sent, and new controllers start with the
 * metadata set last.
 */
package com.obnomex.testing;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowTransportControls;

/**
 * The system's part between media controllers and the session, which Robolectric leaves out: the
 * play and pause commands of a controller's transport controls reach the callback of the media
 * session of this process, on the session's handler, and the session's metadata reaches the
 * controllers.
 */
public final class SessionTransport {
    /**
     * Set by Session.setCallback; send checks it when the posted command runs, not when it is
     * sent.
     */
    private static MediaSession.Callback callback;
    private static Handler handler;
    /**
     * The last metadata the session set; controllers built later start with it, so one built after
     * setMetadata still sees it.
     */
    private static MediaMetadata metadata;
    /**
     * Each controller is added in Controller.__constructor__ and none is removed, so setMetadata
     * reaches every controller built so far.
     */
    private static final List<MediaController> controllers = new ArrayList<>();

    private SessionTransport() {
    }

    /**
     * Posts rather than runs at once, so the callback runs on the session's handler as with a real
     * session. Needs the handler that setCallback stores, and a null callback at run time drops
     * the command.
     */
    private static void send(Runnable command) {
        handler.post(() -> {
            if (callback != null)
                command.run();
        });
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @Implementation
        protected void setCallback(MediaSession.Callback sessionCallback, Handler sessionHandler) {
            callback = sessionCallback;
            // With no handler given, commands go to the main looper, so a test must idle that
            // looper before the callback has run.
            handler = sessionHandler != null ? sessionHandler : new Handler(Looper.getMainLooper());
        }

        @Implementation
        protected void setMetadata(MediaMetadata sessionMetadata) {
            metadata = sessionMetadata;
            // Each controller gets both the stored value and the change callback, so getMetadata
            // and its registered callbacks agree.
            for (MediaController controller : controllers) {
                ShadowMediaController shadow = Shadow.extract(controller);
                shadow.setMetadata(metadata);
                shadow.executeOnMetadataChanged(metadata);
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController real;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Starts the new controller with the session's current metadata, which is null if none
            // has been set yet.
            setMetadata(metadata);
            controllers.add(real);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls extends ShadowTransportControls {
        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            // For example playFromMediaId("a", null) on any controller reaches
            // callback.onPlayFromMediaId("a", null) once the handler runs.
            send(() -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Override
        @Implementation
        protected void play() {
            send(() -> callback.onPlay());
        }

        @Override
        @Implementation
        protected void pause() {
            send(() -> callback.onPause());
        }
    }
}
