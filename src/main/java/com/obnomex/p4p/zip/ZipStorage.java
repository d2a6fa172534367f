/*
 * Forwards the root folder for downloaded issue folders to ZipDirManager unchanged; this class
 * stores nothing itself.
 */
package com.obnomex.p4p.zip;

import com.obnomex.util.zip.download.ZipDirManager;

import java.io.File;

/**
 * Storage settings of the downloaded issues.
 */
public class ZipStorage {

    /** Sets the root folder ZipDirManager keeps one folder per issue in; call before ZipDirManager.init. */
    public static void setZipFolder(File folder) {
        ZipDirManager.setZipFolder(folder);
    }
}
