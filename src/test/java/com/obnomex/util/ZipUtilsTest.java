/*
 * Checks ZipUtils.unzip: entries land under the destination with folders made for nested names, an
 * existing file is kept when overwrite is false and replaced when it is true, an entry whose name
 * leads out of the destination makes unzip return false without writing outside, and a missing
 * archive returns false.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a one-entry archive in a new temp file; the entry is closed when the stream closes.
     */
    private File zip(String name, String text) throws IOException {
        File f = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void unpacksIntoTheFolder() throws Exception {
        File dest = new File(tmp.getRoot(), "icons");
        assertTrue(ZipUtils.unzip(zip("a/b.txt", "new"), dest, true));
        assertEquals("new", FormatUtil.readFileText(new File(dest, "a/b.txt")));
    }

    @Test
    public void existingFileIsReplacedOnlyWithOverwrite() throws Exception {
        File dest = new File(tmp.getRoot(), "icons");
        ZipUtils.unzip(zip("b.txt", "old"), dest, true);
        // Without overwrite the call still returns true, but "old" stays in the file.
        assertTrue(ZipUtils.unzip(zip("b.txt", "new"), dest, false));
        assertEquals("old", FormatUtil.readFileText(new File(dest, "b.txt")));
        assertTrue(ZipUtils.unzip(zip("b.txt", "new"), dest, true));
        assertEquals("new", FormatUtil.readFileText(new File(dest, "b.txt")));
    }

    @Test
    public void entryOutsideTheFolderIsRefused() throws Exception {
        File dest = new File(tmp.getRoot(), "icons");
        // The entry resolves to a file beside the icons folder; unzip returns false and that file
        // is not created.
        assertFalse(ZipUtils.unzip(zip("../evil.txt", "x"), dest, true));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void unreadableArchiveFails() throws Exception {
        assertFalse(ZipUtils.unzip(new File(tmp.getRoot(), "none.zip"), new File(tmp.getRoot(), "x"), true));
    }
}
