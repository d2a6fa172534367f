/*
 * Unpacks a ZIP stream entry by entry into a directory, checking each entry's path against the
 * target before writing.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ZIP archive helpers.
 */
public class ZipUtils {

    /**
     * Unpacks zip into destDir (made when missing). An existing file is replaced only with
     * overwrite; otherwise it is kept. Returns false when the archive cannot be read or an entry
     * would land outside destDir; entries unpacked before that stay.
     */
    public static boolean unzip(File zip, File destDir, boolean overwrite) {
        byte[] buf = new byte[16384];
        destDir.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            String root = destDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                // Canonical paths resolve ".." and links, so an entry like "../x" fails this
                // prefix test; the trailing separator keeps a sibling such as destDir2 from
                // passing.
                if (!target.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent directories are made here because an archive need not list directory
                // entries before their files.
                target.getParentFile().mkdirs();
                if (target.exists() && !overwrite) {
                    // Skipping needs no draining, because getNextEntry moves past the unread data
                    // of this entry.
                    continue;
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
