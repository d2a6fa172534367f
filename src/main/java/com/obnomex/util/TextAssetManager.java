/*
 * Stores each text in its own file, named by the URL-encoded key, with a header of date and
 * session before the UTF-8 bytes. store writes through a tmp file and a rename; read parses the
 * header back, and needsUpdate compares it with the server's date and the current session. All
 * public methods are synchronized on the instance.
 */
package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Texts fetched from the server (legal pages, messages, price lists), kept on disk under a key
 * with the server's modification date and, for per-session texts, the session they belong to.
 * One file per key in "textassets" of the app's files dir: long date, boolean has-session,
 * UTF session, UTF-8 text.
 */
public class TextAssetManager {

    private final File mDir;

    public TextAssetManager(Context context) {
        mDir = new File(context.getFilesDir(), "textassets");
        mDir.mkdirs();
    }

    /** Same as needsUpdate(key, modified, null). */
    public boolean needsUpdate(String key, Date modified) {
        return needsUpdate(key, modified, null);
    }

    /**
     * true when no text is stored under key, the stored one is older than modified (null modified
     * counts as always newer), or it was stored for another session.
     */
    public synchronized boolean needsUpdate(String key, Date modified, String session) {
        Entry e = read(key);
        // Example: a stored date of 1000 ms and a modified of 2000 ms give true; equal dates fall
        // through to the session check.
        if (e == null || modified == null || e.modified < modified.getTime()) {
            return true;
        }
        // A text stored with session "s1" needs an update when asked for no session or for "s2"; a
        // text stored without a session matches only a null session.
        return session == null ? e.session != null : !session.equals(e.session);
    }

    /**
     * Stores text under key with its date and session (null for none). A null text stores nothing,
     * so a failed fetch keeps the former text and the key stays due for an update.
     */
    public synchronized void store(String key, String text, Date modified, String session) {
        if (text == null) {
            return;
        }
        File f = file(key);
        File tmp = new File(f.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            // A null date is stored as 0, so any later positive date makes needsUpdate return
            // true.
            out.writeLong(modified == null ? 0 : modified.getTime());
            out.writeBoolean(session != null);
            out.writeUTF(session == null ? "" : session);
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        // If the rename fails, the tmp file is deleted and any former text stays in place.
        if (!tmp.renameTo(f)) {
            tmp.delete();
        }
    }

    /** The text stored under key, or null. */
    public synchronized String getText(String key) {
        Entry e = read(key);
        return e == null ? null : e.text;
    }

    public synchronized void remove(String key) {
        file(key).delete();
    }

    private static class Entry {
        long modified;
        String session;
        String text;
    }

    private Entry read(String key) {
        File f = file(key);
        if (!f.exists()) {
            return null;
        }
        try {
            byte[] bytes = FormatUtil.readBytes(f);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            Entry e = new Entry();
            e.modified = in.readLong();
            boolean hasSession = in.readBoolean();
            String session = in.readUTF();
            e.session = hasSession ? session : null;
            // available() on a byte-array stream is the unread rest, so offset counts the header
            // bytes: session "abc" gives 8 + 1 + 2 + 3 = 14.
            int offset = bytes.length - in.available();
            e.text = new String(bytes, offset, bytes.length - offset, "UTF-8");
            return e;
        } catch (IOException e) {
            return null;
        }
    }

    private File file(String key) {
        try {
            // URL-encoding keeps a key like "agb/de" as a single file name, "agb%2Fde", instead of
            // a subdirectory.
            return new File(mDir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
