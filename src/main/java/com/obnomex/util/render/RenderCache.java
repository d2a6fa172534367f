/*
 * Provides one folder for page renders that is emptied once per process, so renders left by an
 * earlier run are never reused. The folder is stored in a static field when init first runs.
 */
package com.obnomex.util.render;

import android.content.Context;

import java.io.File;

/**
 * Folder for page images rendered during this run (".render" in the cache dir). Renders are only
 * valid for the run that made them, so init empties the folder left by an earlier run.
 */
public class RenderCache {

    private static File sDir;

    /** Once per process: empties and makes the folder. */
    public static synchronized void init(Context context, File cacheDir) {
        // Later calls are no-ops, even with another cacheDir, so the folder is only emptied once.
        if (sDir != null) {
            return;
        }
        File dir = new File(cacheDir != null ? cacheDir : context.getCacheDir(), ".render");
        deleteContents(dir);
        // mkdirs comes after the cleanup, so the folder exists even on first use.
        dir.mkdirs();
        sDir = dir;
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Deleting depth-first empties each subfolder before its own delete, since a folder
            // that still holds files is not removed.
            deleteContents(f);
            f.delete();
        }
    }
}
