/*
 * Reports how many bytes the app can still write on the primary external storage or on the
 * internal data partition, through one shared instance. getInfo asks StatFs for the chosen
 * directory's available bytes and wraps the number in an Info. The Info is marked invalid, with
 * zero bytes, when external storage is not mounted or StatFs rejects the path, so callers should
 * check isValid before they trust getFreeBytes.
 */
package com.obnomex.p4p;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space of the device's storage.
 */
public class DiskSpace {

    /**
     * Created eagerly. The class keeps no state, so every caller shares this one object.
     */
    private static final DiskSpace INSTANCE = new DiskSpace();

    /** Space of one storage; not valid when the storage is not mounted or cannot be read. */
    public static class Info {
        private final boolean valid;
        private final long freeBytes;

        Info(boolean valid, long freeBytes) {
            this.valid = valid;
            this.freeBytes = freeBytes;
        }

        public boolean isValid() {
            return valid;
        }

        /** Bytes the app may still write. */
        public long getFreeBytes() {
            return freeBytes;
        }
    }

    public static DiskSpace get() {
        return INSTANCE;
    }

    /** The primary external storage (where issues are kept) with external, else the internal one. */
    public Info getInfo(boolean external) {
        // External storage that is not mounted (for example, when it is shared or removed) is
        // answered at once, before StatFs is asked about a directory that cannot be read.
        if (external && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new Info(false, 0);
        }
        File dir = external ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        try {
            // getAvailableBytes counts only the blocks an ordinary app may use, so it can be
            // smaller than the partition's total free space.
            return new Info(true, new StatFs(dir.getPath()).getAvailableBytes());
        } catch (IllegalArgumentException e) {
            // StatFs throws IllegalArgumentException for a path it cannot stat. The same invalid
            // zero result as an unmounted storage is returned.
            return new Info(false, 0);
        }
    }
}
