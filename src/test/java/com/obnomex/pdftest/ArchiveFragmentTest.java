/*
 * Runs the app's PdfTestActivity against AppHost's local content server and binds one archive grid
 * cell twice for issue 101. After the issue has only been added to the archive, the cell shows its
 * new label. After downloadDoc has brought the issue onto the device, binding it again hides the
 * label.
 */
package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.testing.AppHost;

import de.berlinerzeitung.areader.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The archive grid of the reader's test screen: the labels of its cells. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveFragmentTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    /** A cell that showed an issue not on the device as new, bound again once it is there, is not new. */
    @Test
    public void cellOfAnIssueOnTheDeviceIsNotMarkedNew() throws Exception {
        // The online network and the in-process media service have to be in place before the
        // activity is built.
        AppHost.hostDevice();
        PdfTestActivity activity = Robolectric.buildActivity(PdfTestActivity.class).setup().get();
        ArchiveFragment archive = (ArchiveFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The grid adapter only appears once the archive has loaded. waitFor fails after about 30
        // s.
        AppHost.waitFor(() -> archive.mGridAdapter != null);
        Issue issue = App.get().getState().getCatalog().findIssue(101);
        App.get().archive().addIssue(issue, false);
        // The holder is an inner class of the fragment. The cell is inflated against the grid
        // without attaching to it.
        ArchiveFragment.DocItemHolder cell = archive.new DocItemHolder(
                LayoutInflater.from(activity).inflate(R.layout.pdftest_arch_magitem, archive.mGrid, false));
        cell.bindDoc(App.get().archive().findIssue(101));
        assertEquals(View.VISIBLE, cell.newLabel.getVisibility());

        App.get().downloadDoc(issue);
        // The second bind waits for the issue folder to reach state 3.
        AppHost.waitFor(() -> App.get().getZipDirForDoc(issue).getState() == 3);
        // The issue is looked up in the archive again, so the cell binds the archive's current
        // record.
        cell.bindDoc(App.get().archive().findIssue(101));
        assertEquals(View.INVISIBLE, cell.newLabel.getVisibility());
    }
}
