/*
 * Turns a broadcast of serialized audio items into JsonAudioItem objects and hands them to a
 * listener. The sender, the GET_ITEMS handling in P4PMediaBrowserService, puts a JSON array string
 * under the extra key read here. Each object becomes an item bound to a
 * P4PAudioItemContentResolver built from the given resolver and document id. The listener is held
 * weakly, so a discarded listener is simply not called.
 */
package com.obnomex.audio.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnomex.p4p.content.ContentResolver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class to receive JSON audio data from P4PMediaBrowserService
 */
public class P4PAudioContentReceiver extends BroadcastReceiver {
    protected WeakReference<ContentReceivedListener> listener;
    protected P4PAudioItemContentResolver contentResolver;

    public P4PAudioContentReceiver(ContentReceivedListener listener, ContentResolver resolver, int documentId) {
        this.listener = new WeakReference<>(listener);

        // Without a resolver no content resolver is made, and onReceive then ignores every
        // broadcast.
        if (resolver != null) contentResolver = new P4PAudioItemContentResolver(resolver, documentId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Matching only the suffix lets the action carry whatever application id prefix the sender
        // used.
        if (intent.getAction().endsWith(".p4paudio.CONTENT_RECEIVED")) {
            String audioJsonString = intent.getExtras().getString("p4paudio.content", null);

            if (audioJsonString != null && contentResolver != null) {
                ArrayList<JsonAudioItem> items = new ArrayList<>();
                try {
                    JSONArray audioArray = new JSONArray(audioJsonString);
                    for (int i = 0; i < audioArray.length(); i++) {
                        JSONObject jsonAudio = audioArray.optJSONObject(i);
                        // optJSONObject yields null for entries that are not objects, and those
                        // entries are skipped.
                        if (jsonAudio != null) {
                            items.add(new JsonAudioItem(jsonAudio, contentResolver));
                        }
                    }

                    if (listener.get() != null) {
                        listener.get().onContentReceived(items);
                    }
                } catch (Throwable t) {
                }
            }
        }
    }

    public interface ContentReceivedListener {
        void onContentReceived(List<JsonAudioItem> items);
    }
}
