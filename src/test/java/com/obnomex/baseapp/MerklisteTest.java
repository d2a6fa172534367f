/*
 * A single test follows a bookmark from the reader to the Downloads tab and back. The free issue
 * 101 is downloaded and opened in a PdfActivity built from the intent MainActivity started; it is
 * turned to raw page index 1 and bookmarked. The Merkliste tab then must list one row, and a click
 * on that row must start PdfActivity again with the page index and issue id as intent extras. The
 * main looper is idled after each click so posted UI work runs before the next check.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.pdf.PdfIntentExtras;
import com.obnomex.testing.AppHost;

import de.berlinerzeitung.areader.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A page bookmarked with the reader's bookmark button: Downloads -> "Merkliste" lists it with its
 * page, a tap on it opens the reader on that page, and the auto-delete rule sees the issue as
 * bookmarked.
 */
@RunWith(RobolectricTestRunner.class)
public class MerklisteTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void pageBookmarkedInTheReaderIsListedAndOpensThatPage() throws Exception {
        AppHost.hostDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> App.get().getState() != null && App.get().getState().getCatalog() != null
                && App.get().abo() != null);
        // the free issue 101 on the device, opened in the reader and turned to its second page
        Issue issue = App.get().getState().getCatalog().findIssue(101);
        App.get().downloadDoc(issue);
        AppHost.waitFor(() -> App.get().getZipDirForDoc(issue).getState() == 3);
        main.openReader(issue, -1, false);
        // The reader is built from the intent MainActivity started, so it opens with the extras
        // the app passed.
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, AppHost.awaitStarted(main, PdfActivity.class)).setup().get();
        AppHost.waitFor(() -> reader.getPdfLib() != null);
        reader.selectRawPageIdx(new int[] {1}, true);
        shadowOf(Looper.getMainLooper()).idle();
        reader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.hasBookmark(new int[] {1}));
        // The same bookmark, seen from MMApp by the issue id 101.
        assertTrue(MMApp.get().pdfHasBookmarks(101));

        main.gotoDownloadsFragment(DownloadsFragment.Tab.MEINE_AUSGABEN);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.dlTabBookmarks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView merkliste = main.findViewById(R.id.p4p_tmgs_result_list);
        assertEquals(1, merkliste.getAdapter().getCount());
        View row = merkliste.getAdapter().getView(0, null, merkliste);
        // Raw page index 1 is shown as "Seite 2": the list counts pages from one.
        assertEquals("Seite 2", ((TextView) row.findViewById(R.id.p4p_tmgs_item_text)).getText().toString());

        merkliste.performItemClick(row, 0, 0);
        Intent again = AppHost.awaitStarted(main, PdfActivity.class);
        // The new intent carries the raw index 1, not the shown page number 2.
        assertEquals(1, again.getIntExtra(PdfIntentExtras.EXTRA_START_RAW_PAGE_IDX, -1));
        assertEquals(101, again.getIntExtra(PdfIntentExtras.EXTRA_ISSUE_ID, -1));
    }
}
