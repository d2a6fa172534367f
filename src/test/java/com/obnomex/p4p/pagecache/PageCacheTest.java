/*
 * Checks the page cache against the files it writes, on Robolectric's application. setUp
 * initializes the PageCache singleton and loads its entries before each test. The tests store
 * pages and bookmarks through PageGroup. They then call loadEntries or loadGroup again, so each
 * check sees only what the stored file names encode: document id, group id, page number and
 * bookmark flag. Group removal and bitmap scaling are checked on the files themselves.
 */
package com.obnomex.p4p.pagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageCacheTest {
    private PageCache cache;

    @Before
    public void setUp() {
        // initialize has to succeed before getInstance and loadEntries are used.
        assertTrue(PageCache.initialize(RuntimeEnvironment.getApplication()));
        cache = PageCache.getInstance();
        assertTrue(cache.loadEntries());
    }

    @Test
    public void entryNameJoinsBase36Fields() {
        // Each number is written in base 36 and followed by a separator: 35 gives "z", 1 gives "1"
        // and 36 gives "10".
        assertEquals(".z_1_10_", PageCache.entryName(35, 1, 36));
    }

    @Test
    public void pagesAndBookmarksAreToldApartOnReload() {
        PageGroup group = new PageGroup(cache, 7, 42, new Date(1000000L));
        // A null bitmap still yields an entry, here for page 3.
        assertNotNull(group.createPage(null, 3));
        CacheEntry bookmark = group.addPage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 5);
        assertNotNull(bookmark);
        assertTrue(bookmark.bookmark);

        // The reload rebuilds the groups from the directory, so the page and the bookmark below
        // must be told apart by their names alone.
        assertTrue(cache.loadEntries());
        PageGroup loaded = cache.groups.get(42);
        assertEquals(2, loaded.getPages().size());
        assertTrue(loaded.hasPage(3));
        assertFalse("a bookmark registers no page number", loaded.hasPage(5));
        for (CacheEntry e : loaded.getPages()) {
            assertEquals(7, e.documentId);
            assertEquals(e.bookmark ? 5 : 3, e.pageNumber);
        }

        // Removing by number 5 matches nothing, because the bookmark is not indexed by page
        // number.
        loaded.removePage(5);
        assertEquals("bookmarks stay when a page number is removed", 2, loaded.getPages().size());
        loaded.removePage(3);
        assertEquals(1, loaded.getPages().size());
        assertTrue(loaded.getPages().get(0).bookmark);
    }

    @Test
    public void loadGroupCollectsTheFilesOfOneGroup() {
        Date created = new Date(2000000L);
        PageGroup group = new PageGroup(cache, 9, 3, created);
        group.createPage(null, 1);
        group.createPage(null, 2);
        // Group 4 has the same document and creation time, but its page must not be counted in
        // group 3.
        new PageGroup(cache, 9, 4, created).createPage(null, 1);

        // The name is built from document 9, group 3 and the creation time in milliseconds, which
        // is the form loadGroup parses.
        PageGroup loaded = cache.loadGroup(PageCache.entryName(9, 3, created.getTime()));
        assertNotNull(loaded);
        assertEquals(2, loaded.getPages().size());
        assertTrue(loaded.hasPage(1) && loaded.hasPage(2));
        assertNull("a name that is not in entry-name form", cache.loadGroup("nonsense"));
    }

    @Test
    public void removeGroupDeletesItsFilesAndSkipsForeignOnes() throws Exception {
        PageGroup group = new PageGroup(cache, 1, 8, new Date(3000000L));
        File file = group.createPage(null, 1).getFile();
        // This file sits in the cache directory but does not follow the entry-name form.
        File foreign = new File(file.getParentFile(), "readme.txt");
        assertTrue(foreign.createNewFile());

        assertTrue(cache.loadEntries());
        assertEquals("files that do not parse are skipped", 1, cache.entries.size());
        // The first call finds group 8 and deletes its file. The second call returns false because
        // nothing of the group is left.
        assertTrue(cache.removeGroup(8));
        assertFalse(file.exists());
        assertFalse(cache.removeGroup(8));
    }

    @Test
    public void largeBitmapsAreScaledToTheByteBudget() {
        // The name is passed as given. A 1000x500 bitmap is saved as 320x160, which keeps the 2:1
        // ratio.
        CacheEntry entry = cache.saveEntry(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), ".1_1_1_1_1");
        assertNotNull(entry);
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(entry.getFile().getPath());
        assertEquals(320, saved.getWidth());
        assertEquals(160, saved.getHeight());
    }
}
