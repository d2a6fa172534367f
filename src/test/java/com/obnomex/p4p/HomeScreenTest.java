/*
 * Builds catalogs from JSON strings and publishes them the way init would. It checks how the app
 * sorts pdf groups into regions, supplements and leaflets, which region is selected, and what the
 * home screen lists. It also checks that opening an issue that is neither downloaded nor
 * previewable returns false, and that two toast dialogs with different lifetimes close
 * independently. publish must run before an activity is built or started, because the screens read
 * the state the app holds at that moment.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.MMApp;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;
import com.obnomex.p4p.model.RegionalSettings;
import com.obnomex.pdftest.PdfTestActivity;
import com.obnomex.testing.AppHost;

import de.berlinerzeitung.areader.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The split of the catalog's pdf groups into regions, supplements (code "BLG") and leaflets
 * (codes starting with "PRP"), and the home screen that shows them for the selected region.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private MMApp app;

    @Before
    public void setUp() {
        app = MMApp.get();
        // no media service runs under the test
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.media.browse.MediaBrowserService");
    }

    /**
     * Builds one pdf group document with one issue per given day of the same month, with each day
     * zero-padded to two digits. Issue ids are id * 100 plus the day's position, so group 3 with
     * days 2 and 1 gets issue 300 on day 2 and issue 301 on day 1.
     */
    private static String group(int id, String code, String name, boolean hidden, int... days) {
        StringBuilder issues = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            issues.append(i == 0 ? "" : ",").append("{\"id\":").append(id * 100 + i)
                    .append(",\"date\":\"2024-03-").append(String.format("%02d", days[i])).append("\"}");
        }
        return "{\"id\":" + id + ",\"code\":\"" + code + "\",\"name\":\"" + name + "\",\"hidden\":" + hidden
                + ",\"issues\":[" + issues + "]}";
    }

    /**
     * Berlin gets nine issues, more than the home screen's seven, so the cut to the newest seven
     * is visible; Ost gets one.
     */
    private static final String REGIONS = group(1, "OST", "Ost", false, 1) + ","
            + group(2, "DEFAULT", "Berlin", false, 1, 2, 3, 4, 5, 6, 7, 8, 9);
    /**
     * Adds a group coded exactly "BLG", one coded "BLG_MAG", a visible "PRP" group and a hidden
     * one, so every rule of the split has a case.
     */
    private static final String CATALOG = "{\"publications\":[" + REGIONS + ","
            + group(3, "BLG", "Beilagen", false, 2, 1) + ","
            + group(4, "BLG_MAG", "Magazin", false, 1) + ","
            + group(5, "PRP1", "Prospekte", false, 3) + ","
            + group(6, "PRP2", "Alte Prospekte", true, 1) + "]}";

    /** What init does with a freshly loaded catalog: record the account, split the groups, publish. */
    private void publish(String catalog) throws Exception {
        // Called before publishing, as init does; its return value is not used here.
        DeviceIdentity.hasAccountUidChanged(app, "NULL_ACCOUNT_UID");
        AppState state = new AppState(1);
        state.setRegionalSettings(RegionalSettings.parse(catalog, "de"));
        // setupRegionals performs the split that the getters below read, so it must run before the
        // state is set and before any of those getters is called.
        app.setupRegionals(state);
        ((App) app).setState(state);
    }

    /**
     * Maps issues and publications to their ids in list order; any other element type fails the
     * cast and so fails the test.
     */
    private static List<Integer> ids(List<?> items) {
        List<Integer> ids = new ArrayList<>();
        for (Object o : items) {
            ids.add(o instanceof Issue ? ((Issue) o).getId() : ((Publication) o).getId());
        }
        return ids;
    }

    @Test
    public void homeScreenShowsTheRegionsIssuesSupplementsAndLeaflets() throws Exception {
        publish(CATALOG);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.gotoHomeFragment();
        // Runs the queued main-thread work, so the home fragment's views are built and filled
        // before they are read.
        ShadowLooper.idleMainLooper();

        View home = activity.getCurrentFragment().getView();
        // the default region Berlin (first by name), its newest 7 of 9 issues
        assertEquals(7, ((RecyclerView) home.findViewById(R.id.homeFragmentMainIssuesRecyclerView)).getAdapter().getItemCount());
        // Supplements are group 3's two issues, and group 4 ("BLG_MAG") adds none. Leaflets are
        // one issue each from the "PRP1" group and the hidden "PRP2" group.
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.homeFragmentBeilagenRecyclerView)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.homeFragmentLeafletRecyclerView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeFragmentLeafletSectionTitle).getVisibility());

        // a catalog without leaflets hides their section
        publish("{\"publications\":[" + REGIONS + "," + group(3, "BLG", "Beilagen", false, 2) + "]}");
        // loadData refills the same views from the new state, so the home view taken before is
        // still the one being checked.
        activity.getHomeFragment().loadData();
        assertEquals(View.GONE, home.findViewById(R.id.homeFragmentLeafletSectionTitle).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.homeFragmentLeafletRecyclerView).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeFragmentBeilagenSectionTitle).getVisibility());
    }

    @Test
    public void catalogIsSplitIntoRegionsSupplementsAndLeaflets() throws Exception {
        publish(CATALOG);

        // regions sorted by name; no supplement or leaflet group among them
        assertEquals(List.of(2, 1), ids(app.getRegionGroups()));
        // the hidden leaflet group is not the one shown
        assertEquals(5, app.getProspekteGroups().getId());
        // supplements only of the group coded exactly "BLG", leaflets of every "PRP" group,
        // both oldest first
        assertEquals(List.of(301, 300), ids(app.getBeilagenDocs(app.getSelectedRegionPdfGroup())));
        // Group 6's issue 600 is dated day 1 and group 5's issue 500 day 3, so oldest first puts
        // 600 before 500. The hidden group's issue counts here even though that group is not the
        // one returned by getProspekteGroups.
        assertEquals(List.of(600, 500), ids(app.getProspekteDocs(app.getSelectedRegionPdfGroup())));

        Publication magazine = app.getState().getCatalog().getPublication(4);
        // isBeilagen accepts the "BLG_MAG" group, although its issue is not among the supplement
        // docs listed above.
        assertTrue(app.isBeilagen(magazine));
        assertFalse(app.isMainGroup(magazine));
        assertTrue(app.isProspekte(app.getState().getCatalog().getPublication(6)));
        // Issue 100 is the only issue of region Ost, so a region's doc counts as a main doc.
        assertTrue(app.isMainDoc(app.getState().getCatalog().findIssue(100)));
    }

    @Test
    public void selectedRegionIsTheSavedOneElseTheFirst() throws Exception {
        publish(CATALOG);
        // nothing saved yet: the first region
        assertEquals(2, app.getSelectedRegionPdfGroup().getId());

        app.setSelectedRegionPdfGroup(app.getState().getCatalog().getPublication(1));
        // the next init finds the saved region by its code and stores its group id
        App.editPreferences().putInt(MMApp.PREF_SELECTED_REGION_PDFGROUP_ID, 0).commit();
        publish(CATALOG);
        assertEquals(1, app.getSelectedRegionPdfGroup().getId());
        assertEquals(1, App.getPreferences().getInt(MMApp.PREF_SELECTED_REGION_PDFGROUP_ID, 0));

        // a supplement group is no region: selecting it falls back to the first region
        app.setSelectedRegionPdfGroup(app.getState().getCatalog().getPublication(3));
        // The fallback is group 2, Berlin, the first region by name.
        assertEquals(2, app.getSelectedRegionPdfGroup().getId());
    }

    @Test
    public void issueThatCannotBeOpenedGivesFalse() throws Exception {
        publish(CATALOG);
        // what the first screen's onCreate does before (caches, zip folders)
        app.mainActivityOnCreate(null);
        // a screen with the base openers, not started: opening needs none of its views
        P4PActivity activity = Robolectric.buildActivity(PdfTestActivity.class).get();
        // Issue 200 is the first of Berlin's nine issues.
        Issue issue = app.getState().getCatalog().findIssue(200);

        // the catalog grants no preview pages
        assertFalse(activity.openHtml(issue, 0, true));
        // a page bookmark of an issue that is not on the device
        assertFalse(activity.openPdf(new CloudBookmark("page", issue.getGroupId(), issue.getId(), 0, null, 0)));
        // the same from the home screen, also by an article's id
        MainActivity home = Robolectric.buildActivity(MainActivity.class).get();
        assertFalse(home.openPdf(new CloudBookmark("page", issue.getGroupId(), issue.getId(), 0, null, 0)));
        assertFalse(home.openPdf(issue, "A1"));
    }

    @Test
    public void eachToastDialogClosesOnItsOwnTime() throws Exception {
        // created only: a started screen would init the app
        P4PActivity activity = Robolectric.buildActivity(PdfTestActivity.class).create().get();

        AlertDialog first = activity.showToastDialog(0, R.string.app_name, 0);
        AlertDialog second = activity.showToastDialog(0, R.string.app_name, 3000);
        // The first dialog gets 0 as its last argument and the second gets 3000. This wait ends
        // once either dialog closes, so the second still showing proves that the first closed on
        // its own time.
        AppHost.waitFor(() -> !first.isShowing() || !second.isShowing());
        assertTrue(second.isShowing());
        AppHost.waitFor(() -> !second.isShowing());
    }
}
