package com.obnomex.audio.media;

import android.net.Uri;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content container interface to be used for media browsing
 *
 * <p>Instance must provide json representation using
 * {@link #toJson()}.</p>
 */
public interface MediaItem {

    // Media metadata
    long getId();

    String getMediaId();

    CharSequence getTitle();

    CharSequence getSubtitle();

    CharSequence getDescription();

    CharSequence getSection();

    Date getDate();

    /**
     * Read as seconds: createMetaData converts it to milliseconds, and 0 or less makes resume ask
     * the content manager instead.
     */
    long getLength();

    /**
     * Null or empty means no artwork is requested.
     */
    String getImageUrl();

    Uri getIconUri();

    Uri getUri();

    String getStreamUrl();

    // Content hierarchy
    Object getParent();

    CharSequence getParentName();

    boolean isFolder();

    boolean isPlayable();

    // Conversion from and to
    JSONObject toJson() throws JSONException;
}
