/*
 * Stores article bookmarks for four issues in CloudBookmarks and checks which of them
 * TmgsBookmark.collect returns under a bookmarks-only filter. Only issues of the chosen
 * publication dated from the minimum date on are kept, newest first, each with an article action
 * that carries the stored article id and its issue.
 */
package com.obnomex.p4p.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;
import com.obnomex.p4p.model.RegionalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TmgsBookmarkTest {

    private static final String CATALOG = "{\"publications\": ["
            + "{\"id\": 1, \"name\": \"Stadt\", \"issues\": ["
            + "  {\"id\": 10, \"date\": \"2024-03-01\"}, {\"id\": 11, \"date\": \"2024-01-15\"}, {\"id\": 12, \"date\": \"2024-02-01\"}]},"
            + "{\"id\": 2, \"name\": \"Land\", \"issues\": [{\"id\": 20, \"date\": \"2024-03-02\"}]}]}";

    @Test
    public void bookmarksFilterKeepsTheChosenGroupsFromTheMinDateOn() throws Exception {
        RegionalSettings catalog = RegionalSettings.parse(CATALOG, "de");
        CloudBookmarks.init(RuntimeEnvironment.getApplication());
        CloudBookmarks store = CloudBookmarks.get();
        // Each call stores an article id under a publication id and an issue id.
        store.setAvBookmark(1, 10, "a10");
        store.setAvBookmark(1, 11, "a11");
        store.setAvBookmark(1, 12, "a12");
        store.setAvBookmark(2, 20, "a20");
        Publication stadt = catalog.getPublication(1);
        // The minimum is 18:00 on 1 February, yet issue 12 of that day is kept, so the cut is by
        // day. Issue 11 of 15 January is dropped, and issue 20 belongs to publication 2, which is
        // not chosen.
        TMGSFilter filter = new TMGSFilter.Builder()
                .minDate(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2024-02-01 18:00"))
                .pdfGroups(Collections.singletonList(stadt))
                .bookmarksOnly()
                .build();

        // The issues are passed out of date order, yet the result lists issue 10 (1 March) before
        // issue 12 (1 February).
        List<Issue> issues = Arrays.asList(catalog.findIssue(11), catalog.findIssue(12), catalog.findIssue(10), catalog.findIssue(20));
        List<TmgsBookmark> list = TmgsBookmark.collect(store, issues, filter);

        assertTrue(filter.isBookmarksOnly());
        assertEquals(2, list.size());
        assertEquals(10, list.get(0).getIssue().getId());
        assertEquals(12, list.get(1).getIssue().getId());
        // An article bookmark becomes ACTION_ARTICLE, with a click that carries the stored id
        // "a10" and issue 10.
        assertEquals(TmgsBookmark.ACTION_ARTICLE, list.get(0).getAction());
        assertEquals("a10", list.get(0).getArticleClick().getArticleId());
        assertEquals(10, list.get(0).getArticleClick().getDoc().getId());
    }
}
