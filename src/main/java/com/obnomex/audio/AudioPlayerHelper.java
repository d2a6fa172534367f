/*
 * Keeps one Connection per activity in a weak map, holding that activity's MediaBrowserCompat, its
 * current MediaControllerCompat and a list of listener/callback registrations. initialize creates
 * the browser with the Connection as its connection callback, and start or resume connect it.
 * onConnected then builds the controller, installs it on the activity and attaches every
 * registration. stop and onConnectionSuspended detach the registrations and clear the controller;
 * release also drops the map entry, and a lifecycle observer calls it on ON_DESTROY. A
 * registration added while a controller exists is attached at once, so registering before or after
 * the connection ends the same way.
 */
package com.obnomex.audio;

import android.app.Activity;
import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.obnomex.audio.media.BaseMediaBrowserService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Connects activities to the media browser service. Each activity gets its own browser; once it
 * is connected, the activity's media controller is set (read it with
 * MediaControllerCompat.getMediaController) and every registered callback and listener is
 * attached to it. Registrations made before the connection wait for it. Call initialize in
 * onCreate, start in onStart, resume in onResume and stop in onStop; an activity is released when
 * it is destroyed.
 */
public final class AudioPlayerHelper {

    /** Told when the activity's media controller is made and when it goes away. */
    public interface MediaControllerListener {
        void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController);

        void onMediaControllerRemoved(AppCompatActivity activity);
    }

    /**
     * Keyed weakly by activity, and entries are made only by connection(). start, stop and
     * unregisterCallback therefore do nothing for an activity that was never initialized or
     * registered.
     */
    private static final Map<Activity, Connection> connections = new WeakHashMap<>();

    private AudioPlayerHelper() {
    }

    /**
     * Prepares the browser of the activity for the given service. The listener and callback, when
     * given, stay registered for the life of the activity.
     */
    public static void initialize(AppCompatActivity activity, Bundle savedInstanceState,
            Class<? extends BaseMediaBrowserService> serviceClass, MediaControllerListener listener,
            MediaControllerCompat.Callback callback) {
        // A second call for the same activity keeps the first browser and its service class. Each
        // call with a listener or callback still adds another registration, even an identical one.
        Connection c = connection(activity);
        if (c.browser == null) {
            // The Connection itself is the browser's connection callback, so onConnected and
            // onConnectionSuspended below run for this activity's entry.
            c.browser = new MediaBrowserCompat(activity, new ComponentName(activity, serviceClass), c, null);
        }
        if (listener != null || callback != null) {
            c.add(new Registration(listener, callback));
        }
    }

    /** Connects the activity's browser. */
    public static void start(Activity activity) {
        Connection c = connections.get(activity);
        // Skipped when already connected. connect() throws IllegalStateException while a connect
        // is still running; swallowing it lets resume call start again right after onStart.
        if (c != null && c.browser != null && !c.browser.isConnected()) {
            try {
                c.browser.connect();
            } catch (IllegalStateException alreadyConnecting) {
            }
        }
    }

    /** Lets the volume keys control the audio, and connects again if the connection was lost. */
    public static void resume(Activity activity) {
        // STREAM_MUSIC makes the hardware volume keys change the media volume while this activity
        // is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // start checks isConnected, so this reconnects only after stop or a lost connection.
        start(activity);
    }

    /** Detaches the callbacks from the controller and disconnects the browser. */
    public static void stop(Activity activity) {
        Connection c = connections.get(activity);
        if (c != null) {
            // Detaches first, while the controller still exists, so listeners get
            // onMediaControllerRemoved before the browser disconnects.
            c.removeController();
            if (c.browser != null)
                c.browser.disconnect();
        }
    }

    /** Stops and forgets the activity. */
    public static void release(Activity activity) {
        stop(activity);
        // With the entry gone, a later initialize or registerCallback on the same activity starts
        // over with no browser and no registrations.
        connections.remove(activity);
    }

    /**
     * Attaches the callback to the activity's controller and tells the listener about the
     * controller, now if it exists or else once it is made.
     */
    public static void registerCallback(Activity activity, MediaControllerListener listener,
            MediaControllerCompat.Callback callback) {
        // A null activity is ignored. Unlike initialize this may create the Connection without a
        // browser, so nothing connects until initialize runs for that activity.
        if (activity != null)
            connection(activity).add(new Registration(listener, callback));
    }

    public static void unregisterCallback(Activity activity, MediaControllerListener listener,
            MediaControllerCompat.Callback callback) {
        // Matching is by identity of both listener and callback, so the exact pair that was
        // registered must be passed; a null side matches only a registration with the same null
        // side.
        Connection c = activity != null ? connections.get(activity) : null;
        if (c != null)
            c.remove(listener, callback);
    }

    private static Connection connection(final Activity activity) {
        Connection c = connections.get(activity);
        if (c == null) {
            c = new Connection(activity);
            connections.put(activity, c);
            // The registrations keep the activity alive, so its entry goes when it is destroyed.
            if (activity instanceof LifecycleOwner) {
                ((LifecycleOwner) activity).getLifecycle().addObserver(new LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                        // release also detaches the registrations and disconnects the browser, so
                        // a destroyed activity is stopped even if stop was not called.
                        if (event == Lifecycle.Event.ON_DESTROY)
                            release(activity);
                    }
                });
            }
        }
        return c;
    }

    /**
     * One listener/callback pair; either may be null, and attach and detach skip the null side.
     * The listener is called only when the activity is an AppCompatActivity.
     */
    private static class Registration {
        final MediaControllerListener listener;
        final MediaControllerCompat.Callback callback;

        Registration(MediaControllerListener listener, MediaControllerCompat.Callback callback) {
            this.listener = listener;
            this.callback = callback;
        }

        void attach(Activity activity, MediaControllerCompat controller) {
            if (callback != null)
                controller.registerCallback(callback);
            if (listener != null && activity instanceof AppCompatActivity)
                listener.onMediaControllerCreated((AppCompatActivity) activity, controller);
        }

        void detach(Activity activity, MediaControllerCompat controller) {
            if (callback != null)
                controller.unregisterCallback(callback);
            if (listener != null && activity instanceof AppCompatActivity)
                listener.onMediaControllerRemoved((AppCompatActivity) activity);
        }
    }

    /**
     * Per-activity state that also serves as the browser's connection callback. controller is set
     * only from onConnected until removeController, and registrations are attached to it only
     * while it is set.
     */
    private static class Connection extends MediaBrowserCompat.ConnectionCallback {
        // Weak, since the map's value would otherwise keep its own key alive.
        private final WeakReference<Activity> activity;
        private final List<Registration> registrations = new ArrayList<>();
        MediaBrowserCompat browser;
        MediaControllerCompat controller;

        Connection(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        void add(Registration r) {
            registrations.add(r);
            Activity a = activity.get();
            // With no controller yet the registration just waits in the list for onConnected; a
            // collected activity also skips attaching.
            if (controller != null && a != null)
                r.attach(a, controller);
        }

        void remove(MediaControllerListener listener, MediaControllerCompat.Callback callback) {
            // Walks backwards so removing by index does not skip the next element, and every
            // matching duplicate goes. Here only the callback is unregistered; the listener is not
            // called with onMediaControllerRemoved.
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.listener == listener && r.callback == callback) {
                    registrations.remove(i);
                    if (controller != null && callback != null)
                        controller.unregisterCallback(callback);
                }
            }
        }

        @Override
        public void onConnected() {
            Activity a = activity.get();
            // A callback arriving after the activity was collected, or before initialize set the
            // browser, is ignored.
            if (a == null || browser == null)
                return;
            // Drops any earlier controller first, so a second onConnected without a suspend in
            // between does not register the callbacks twice.
            removeController();
            controller = new MediaControllerCompat(a, browser.getSessionToken());
            MediaControllerCompat.setMediaController(a, controller);
            // Iterates a copy because attach calls listeners, which may register or unregister and
            // so change the list.
            for (Registration r : new ArrayList<>(registrations))
                r.attach(a, controller);
        }

        @Override
        public void onConnectionSuspended() {
            removeController();
        }

        void removeController() {
            Activity a = activity.get();
            // Returns early when nothing is attached, so stop after a suspend, or a second stop,
            // does nothing more.
            if (controller == null)
                return;
            MediaControllerCompat old = controller;
            // Cleared before detaching, so a registration a listener adds from
            // onMediaControllerRemoved is not attached to the old controller.
            controller = null;
            // If the activity was collected, a is null: detach still unregisters callbacks but
            // calls no listener, because null is not an AppCompatActivity.
            for (Registration r : new ArrayList<>(registrations))
                r.detach(a, old);
            // Clears the activity's controller only if it is still this one, so a controller set
            // meanwhile is left in place.
            if (a != null && MediaControllerCompat.getMediaController(a) == old)
                MediaControllerCompat.setMediaController(a, null);
        }
    }
}
