/*
 * Runs MainActivity's home screen against the local content server and taps issue rows. The free
 * issue 101 must download and start PdfActivity with its PDF path, and the paid 102 must do
 * neither. The reader is built from the captured intent to check that the PDF opens with two raw
 * pages. A selected page is saved as the last read position, which the next tap passes back as the
 * start page. Expected paths come from App's own catalog and zip directories.
 */
package com.obnomex.baseapp.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.PdfActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.model.Issue;
import com.obnomex.pdf.PdfIntentExtras;
import com.obnomex.testing.AppHost;

import de.berlinerzeitung.areader.R;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A tap on an issue of the home screen: a free issue is downloaded from the local content server
 * and opens in the reader with its PDF; an issue without access is neither downloaded nor opened.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeIssueDownloadTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void tapOnTheFreeIssueDownloadsItAndOpensTheReader() throws Exception {
        AppHost.hostDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list fills asynchronously; both rows must be laid out before positions 0 and 1 can
        // be tapped.
        AppHost.waitFor(() -> {
            RecyclerView shown = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
            return shown != null && shown.getChildCount() >= 2;
        });
        RecyclerView list = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        // the main edition lists the newest first: 102 (not free, nothing bought), then the free 101
        Issue paid = App.get().getState().getCatalog().findIssue(102);
        Issue free = App.get().getState().getCatalog().findIssue(101);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Robolectric records started activities without running them, so the reader is built by
        // hand from this intent.
        Intent reader = AppHost.awaitStarted(activity, PdfActivity.class);
        File pdf = new File(App.get().getZipDirForDoc(free).getDir(), "101.pdf");
        assertEquals(pdf.getAbsolutePath(), reader.getStringExtra(PdfIntentExtras.EXTRA_PDF_PATH));
        PdfActivity pdfActivity = Robolectric.buildActivity(PdfActivity.class, reader).setup().get();
        // getPdfLib stays null until the PDF has been loaded.
        AppHost.waitFor(() -> pdfActivity.getPdfLib() != null);
        assertEquals(2, pdfActivity.getAllPdfRawPages().length);

        // the page read last is kept, and the next opening of the issue resumes there
        assertTrue(pdfActivity.selectRawPageIdx(new int[] {1}, true));
        // Idling lets the bookmark be stored before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, CloudBookmarks.get().getLastReadRawPageIdx(101));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent again = AppHost.awaitStarted(activity, PdfActivity.class);
        // The default of -1 makes a missing extra fail instead of passing as page 0.
        assertEquals(1, again.getIntExtra(PdfIntentExtras.EXTRA_START_RAW_PAGE_IDX, -1));

        // the issue without access is neither downloaded nor opened
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, App.get().getZipDirForDoc(paid).getState());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
