/*
 * Before each test, hostDevice runs and MainActivity is built. The test then waits until the home
 * list shows at least two items, taps the second one and waits until issue 101's zip directory
 * reports state 3. Each test then does one of three things and checks that the download, or its
 * removal, holds: it runs the app init again through initAgain, taps restore in the settings, or
 * binds the issue in the Downloads grid. AppHost's server runs once for the whole class.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.Issue;
import com.obnomex.testing.AppHost;

import de.berlinerzeitung.areader.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An issue downloaded from the home screen stays on the device and in the Downloads list: after
 * the next init, and after the user restores the purchases in the settings; once the automatic
 * delete of old issues has removed it, it stays removed.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsStayTest {
    private MainActivity activity;
    private Issue older;

    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    /** The user taps the free issue 101, older than the edition's newest, 102, and it downloads. */
    @Before
    public void downloadTheOlderFreeIssue() throws Exception {
        AppHost.hostDevice();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 1 must be bound before the tap, so the list needs at least two children first;
        // the catalog's issue 101 is the one whose state the wait below follows.
        AppHost.waitFor(() -> {
            RecyclerView shown = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
            return shown != null && shown.getChildCount() >= 2;
        });
        older = App.get().getState().getCatalog().findIssue(101);
        RecyclerView list = activity.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.waitFor(() -> App.get().getZipDirForDoc(older).getState() == 3);
    }

    @Test
    public void downloadedOlderIssueSurvivesTheNextInit() throws Exception {
        initAgain();

        assertEquals(3, App.get().getZipDirForDoc(older).getState());
    }

    /** "Alte Ausgaben löschen" removes issue 101 of May 2024 at the next start, and for good. */
    @Test
    public void issueTheAutoDeleteRemovedStaysOutOfTheArchiveAfterAReload() throws Exception {
        // the download puts the issue into the archive's file; an earlier test here may have done it
        App.get().downloadDoc(older);
        // The setting is turned on only just before this init, so the removal happens in the init
        // that follows. The second initAgain then checks that reloading the archive does not bring
        // 101 back.
        MMApp.get().setOldIssuesAutoDeleteEnabled(true);
        initAgain();
        // Any tasks the init left on the P4P executor finish before the archive is asked for 101.
        AppHost.awaitTasks(App.getP4PTaskExecutor());
        assertNull(App.get().archive().findIssue(older.getId()));

        initAgain();
        assertNull(App.get().archive().findIssue(older.getId()));
    }

    private static void initAgain() throws InterruptedException {
        // Tasks still queued on the P4P executor finish first, so the init below does not overlap
        // them.
        AppHost.awaitTasks(App.getP4PTaskExecutor());
        // The old state is kept so the wait can tell the new state from it; otherwise a status
        // code of 1 on the old state would end the wait at once.
        AppState first = App.get().getState();
        App.get().initApp(true);
        AppHost.waitFor(() -> App.get().getState() != first && App.get().getState().getStatusCode() == 1);
        // Work the init queued on AsyncTask's serial executor also finishes before the caller
        // asserts.
        AppHost.awaitTasks(AsyncTask.SERIAL_EXECUTOR);
    }

    @Test
    public void downloadsListStillHoldsTheIssueAfterRestorePurchases() throws Exception {
        activity.findViewById(R.id.settMainRestoreBtn).performClick();
        // The restore's work on AsyncTask's serial executor finishes before the Downloads list is
        // opened.
        AppHost.awaitTasks(AsyncTask.SERIAL_EXECUTOR);

        activity.gotoDownloadsFragment(DownloadsFragment.Tab.MEINE_AUSGABEN);
        // Idling the main looper runs what the switch to the fragment posted to the main thread,
        // so the grid is bound before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView downloads = activity.findViewById(R.id.dlGrid);
        // Exactly one item: the restore neither drops 101 nor adds a second entry for it.
        assertEquals(1, downloads.getAdapter().getItemCount());
        assertTrue(activity.getDownloadsFragment().mCurrentDocuments.contains(older));
    }

    /** The downloaded 101 bound as the catalog's issue, which is not its archive entry. */
    @Test
    public void downloadedIssueBoundWithoutItsArchiveEntryShowsAsDownloaded() {
        activity.gotoDownloadsFragment(DownloadsFragment.Tab.MEINE_AUSGABEN);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.dlGrid);
        // The holder is made by the fragment's own adapter with the grid as parent, so setup runs
        // on the real item layout; older is the catalog's issue object.
        DownloadsFragment.DocViewHolder item = (DownloadsFragment.DocViewHolder) activity.getDownloadsFragment()
                .mAdapter.onCreateViewHolder(grid, R.layout.downloads_main_item);

        item.setup(older);

        // A hidden overlay is the downloaded look the test name asks for.
        assertEquals(View.INVISIBLE, item.mOverlay.getVisibility());
    }
}
