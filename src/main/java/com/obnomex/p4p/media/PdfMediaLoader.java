/*
 * Reads the issue's media file from mediaDir as a UTF-8 JSON array of pages and hands it to a
 * ContentResolver. A missing, unreadable or unparsable file still gives a resolver, with null
 * pages.
 */
package com.obnomex.p4p.media;

import android.util.Log;

import com.obnomex.p4p.content.ContentResolver;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the media of an issue from the media file in its media dir. A missing or unreadable file
 * gives a resolver without pages.
 */
public class PdfMediaLoader {

    public static ContentResolver load(File mediaDir) {
        JSONArray pages = null;
        File f = new File(mediaDir, ContentResolver.MEDIA_FILE);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                byte[] data = new byte[(int) f.length()];
                int n = 0;
                // One read may return fewer bytes than asked, so it loops. A stream that ends
                // early stops the loop, and only the n bytes read are parsed.
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0)
                        break;
                    n += r;
                }
                pages = new JSONArray(new String(data, 0, n, StandardCharsets.UTF_8));
            } catch (Throwable t) {
                Log.e("PdfMediaLoader", "Cannot read " + f, t);
            }
        }
        return new ContentResolver(mediaDir, pages);
    }
}
