/*
 * Keeps per-item playback progress, stored as a fraction of the duration together with the
 * duration, keyed by media id. It saves this map as a JSON array in private shared preferences.
 * The map is loaded lazily on first use. updateProgress changes it, posts a change event and
 * schedules a delayed write; persistProgress writes the whole map and clears the schedule.
 * Subclasses supply item state, saving, loading and lookup of the wider content.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.core.util.Pair;

import com.obnomex.audio.media.MediaItem;
import com.obnomex.events.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PlaybackProgressManager {

    protected Context context;
    /**
     * Maps media id to (progress fraction, duration); null until first loaded.
     */
    private Map<String, Pair<Double, Long>> progressByItem;
    private Handler handler = null;
    /**
     * True while a delayed save is pending, so further updates do not post another one.
     */
    private boolean saveScheduled = false;
    private final Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            persistProgress();
        }
    };

    protected PlaybackProgressManager(Context ctx) {
        this.context = ctx;
    }

    public abstract void updateItemState(MediaItem item, boolean download, boolean save);

    protected abstract void onDataChanged(Object data);

    public abstract boolean save();

    public abstract boolean load();

    public abstract MediaItem getMediaItemByMediaId(String id);

    private void loadProgress() {
        if (progressByItem == null) {
            progressByItem = new HashMap<>();
            String json = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("prefs_playback_progress", null);

            // An absent or empty stored value leaves the map empty; entries parsed before a
            // malformed one stay in it.
            if (json != null && json.length() > 0) {
                try {
                    JSONArray a = new JSONArray(json);
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject jo = a.getJSONObject(i);
                        Double p = jo.getDouble("progress");
                        // A missing duration reads as 0, while a missing progress or id ends
                        // parsing at that entry.
                        Long d = jo.optLong("duration", 0L);

                        progressByItem.put(jo.getString("id"), new Pair<>(p, d));
                    }
                } catch (Throwable t) {
                }
            }
        }
    }

    public long getDuration(MediaItem item) {
        if (progressByItem == null) loadProgress();

        // Returns -1 for an item with no stored entry.
        return (progressByItem != null && progressByItem.get(item.getMediaId()) != null ? progressByItem.get(item.getMediaId()).second : -1);
    }

    public int getProgress(MediaItem item, long duration) {
        if (progressByItem == null) loadProgress();
        Double p = (progressByItem != null && progressByItem.get(item.getMediaId()) != null ? progressByItem.get(item.getMediaId()).first : null);
        // The stored fraction is scaled by the duration passed in, not the stored one: 0.25 with a
        // duration of 200000 gives 50000. A result of -1 means no progress is known.
        return (p != null ? (int) (p * (float) duration) : -1);
    }

    public synchronized void updateProgress(MediaItem item, float progress, long duration) {
        if (item == null) return;

        if (progressByItem == null) loadProgress();
        progressByItem.put(item.getMediaId(), new Pair<>((double) progress, duration));

        EventBus.postBroadcast("ContentPlaybackProgressChanged", item.getMediaId());

        // progress is written to the preferences at most once per 5 seconds
        if (!saveScheduled) {
            // The Handler is created on the thread of the first update, so the delayed save runs
            // on that thread's looper.
            if (handler == null) handler = new Handler();
            handler.postDelayed(saveRunnable, 5000);
            saveScheduled = true;
        }
    }

    public synchronized void persistProgress() {
        if (progressByItem != null) {
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            try {
                JSONArray a = new JSONArray();

                for (String id : progressByItem.keySet()) {
                    JSONObject jo = new JSONObject();
                    jo.put("id", id);
                    jo.put("progress", progressByItem.get(id).first.doubleValue());
                    jo.put("duration", progressByItem.get(id).second.longValue());
                    a.put(jo);
                }
                prefs.edit().putString("prefs_playback_progress", a.toString()).apply();
            } catch (Throwable t) {
            }
        }

        // Removing the pending callback and clearing the flag lets a direct call stand in for the
        // delayed one, and the next update schedules a fresh save.
        if (handler != null) handler.removeCallbacks(saveRunnable);
        saveScheduled = false;
    }

}
