/*
 * Checks PersistentStore, a key-protected file of numbered byte blocks: saved blocks load back in
 * another instance with the same key, another key makes load return false and yields no blocks,
 * and a file that does not exist loads as an empty store.
 */
package com.obnomex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] key = "device-secret".getBytes(StandardCharsets.UTF_8);

    @Test
    public void blocksSurviveSaveAndLoad() {
        String path = new File(tmp.getRoot(), "store").getPath();
        PersistentStore store = new PersistentStore(path, key);
        // load on a missing file returns true, so this first save starts from an empty store.
        assertTrue(store.load());
        store.writeBlock(1, new byte[] {1, 2, 3});
        // An empty block is kept as present and reads back as an empty array, unlike the null of
        // block 3, which was never written.
        store.writeBlock(2, new byte[0]);
        assertTrue(store.save());

        PersistentStore again = new PersistentStore(path, key);
        assertTrue(again.load());
        assertArrayEquals(new byte[] {1, 2, 3}, again.readBlock(1));
        assertArrayEquals(new byte[0], again.readBlock(2));
        assertNull(again.readBlock(3));
    }

    @Test
    public void wrongKeyIsRefused() {
        String path = new File(tmp.getRoot(), "store").getPath();
        PersistentStore store = new PersistentStore(path, key);
        // No load before writing; save still writes the file.
        store.writeBlock(1, new byte[] {9});
        assertTrue(store.save());

        PersistentStore other = new PersistentStore(path, "other".getBytes(StandardCharsets.UTF_8));
        assertFalse(other.load());
        // After a refused load the store holds nothing, so even block 1 reads null.
        assertNull(other.readBlock(1));
    }

    @Test
    public void missingFileLoadsAsEmptyStore() {
        PersistentStore store = new PersistentStore(new File(tmp.getRoot(), "none").getPath(), key);
        assertTrue(store.load());
        assertNull(store.readBlock(1));
    }
}
