/*
 * Supplies default behaviour for TmgsAppCallback on top of App. Screens are placed with fragment
 * transactions, pdf groups come from the catalog, and the accessible issues are the archive's
 * issues that abo grants access to. Clicks open the reader or start a download, depending on the
 * ZipDir state. Several defaults feed each other, so overriding one changes others:
 * getAccessibleDocuments drives getMinSelectableDate, which together with getSearchablePdfGroups
 * builds getDefaultBookmarksFilter.
 */
package com.obnomex.p4p.tmgs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The module's defaults; an app extends this and overrides what it does its own way.
 */
public abstract class TmgsBaseCallback implements TmgsAppCallback {

    /** Searches the topics again, so the new hits count is up to date. */
    @Override
    public void appSessionStarted() {
        // Nothing happens when TMGSManager.get() returns null.
        TMGSManager m = TMGSManager.get();
        if (m != null) {
            m.refreshTopicMonitor();
        }
    }

    @Override
    public void appSessionEnded() {
        TMGSManager m = TMGSManager.get();
        if (m != null) {
            // Stops a topic refresh that is still running when the session ends.
            m.cancelRefresh();
        }
    }

    @Override
    public void showBookmarksFragment(P4PActivity activity, Fragment parent, int containerId) {
        // Uses the parent's child fragment manager, so the list lives inside the parent fragment
        // and goes away with it; no back stack entry is added.
        parent.getChildFragmentManager().beginTransaction()
                .replace(containerId, TmgsSearchFragment.newInstance(TMGSSearch.SearchMode.BOOKMARKS_ORGANIZE, null))
                .commit();
    }

    @Override
    public void showTopicMonitorFragment(P4PActivity activity, int containerId) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, TmgsSearchFragment.newInstance(TMGSSearch.SearchMode.TOPIC_MONITOR, null))
                .commit();
    }

    @Override
    public void showSearchFragment(P4PActivity activity, int containerId, boolean addToBackStack, String query) {
        FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, TmgsSearchFragment.newInstance(TMGSSearch.SearchMode.GLOBAL_SEARCH, query));
        if (addToBackStack) {
            // Only this path adds back stack entries, which onSearchFragmentBackPressed later
            // pops.
            t.addToBackStack(GlobalSearchFragment.class.getName());
        }
        t.commit();
    }

    /** The end of tomorrow: an issue can be out the evening before its date. */
    @Override
    public Date getMaxSearchDate() {
        return TMGSFilter.endOfDay(new Date(), 1);
    }

    @Override
    public String getSelectableDateRangeLimitParam() {
        return null;
    }

    /** All pdf groups of the catalog. */
    @Override
    public List<Publication> genSearchablePdfGroups() {
        // A copy, so callers can change the list without touching the catalog's own list.
        return new ArrayList<>(App.get().getState().getCatalog().getPdfGroups());
    }

    @Override
    public List<Publication> getSearchablePdfGroups(TMGSSearch.SearchMode mode) {
        // The mode is ignored, so every mode gets all catalog groups unless an app overrides this.
        return genSearchablePdfGroups();
    }

    @Override
    public boolean isUserSelectedGroup(Publication group) {
        // Every group is preselected in a new search filter.
        return true;
    }

    @Override
    public boolean noNetworkForTMGSAction() {
        // Taps are never blocked for lack of network by default.
        return false;
    }

    @Override
    public List<Issue> getAccessibleDocuments() {
        return genAccessibleDocuments();
    }

    /** The stored issues the user may read. */
    protected List<Issue> genAccessibleDocuments() {
        List<Issue> list = new ArrayList<>();
        for (Issue issue : App.get().archive().getAllIssues()) {
            if (isIssueAccessible(issue)) {
                list.add(issue);
            }
        }
        return list;
    }

    /** False for null. */
    @Override
    public boolean isIssueAccessible(Issue issue) {
        // A null abo means no access to any issue.
        return issue != null && App.get().abo() != null && App.get().abo().hasDocAccess(issue);
    }

    /** The date of the oldest accessible issue; now when there is none. */
    @Override
    public Date getMinSelectableDate() {
        // Starting from now means the result is never later than now, even when every accessible
        // issue is dated in the future.
        Date min = new Date();
        for (Issue issue : getAccessibleDocuments()) {
            if (issue.getDate().before(min)) {
                min = issue.getDate();
            }
        }
        return min;
    }

    @Override
    public TMGSFilter getDefaultBookmarksFilter() {
        return new TMGSFilter.Builder()
                .minDate(getMinSelectableDate())
                .pdfGroups(getSearchablePdfGroups(TMGSSearch.SearchMode.BOOKMARKS_ORGANIZE))
                .bookmarksOnly()
                .build();
    }

    /**
     * Opens the reader on the bookmark when the issue is accessible and on the device; starts
     * its download when it is only accessible. Articles go to articleClicked.
     */
    @Override
    public boolean onBookmarkClicked(P4PFragment origin, TmgsBookmark bookmark) {
        // Article bookmarks go to articleClicked, so an override of articleClicked covers both the
        // bookmark path and the article path.
        if (bookmark.getAction() == TmgsBookmark.ACTION_ARTICLE && bookmark.getArticleClick() != null) {
            return articleClicked(origin, bookmark.getArticleClick());
        }
        Issue doc = bookmark.getDoc();
        // Access is checked on the issue, while doc is what gets opened or downloaded.
        if (doc == null || !isIssueAccessible(bookmark.getIssue())) {
            return false;
        }
        if (App.get().getZipDirForDoc(doc).getState() == 3) {
            // Opens the reader at the stored bookmark itself, so it lands on the bookmarked place.
            return origin.getP4PActivity().openReader(bookmark.getCloudBookmark());
        }
        // The result of downloadDoc becomes the "handled" result of the click.
        return App.get().downloadDoc(doc);
    }

    /** Opens the article's issue when it is accessible and on the device; else starts its download. */
    @Override
    public boolean articleClicked(P4PFragment origin, TmgsArticleClick click) {
        Issue doc = click.getDoc();
        if (doc == null || !isIssueAccessible(click.getIssue())) {
            return false;
        }
        if (App.get().getZipDirForDoc(doc).getState() == 3) {
            return origin.getP4PActivity().openReader(doc, 0, false);
        }
        return App.get().downloadDoc(doc);
    }

    /** Goes back in the activity's fragment stack, or closes the search when it is empty. */
    @Override
    public void onSearchFragmentBackPressed(TmgsSearchFragment fragment, P4PActivity parentActivity) {
        FragmentManager fm = parentActivity.getSupportFragmentManager();
        // Entries exist only when the search was shown with addToBackStack; otherwise the fragment
        // is removed directly so that back still closes it.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            fm.beginTransaction().remove(fragment).commit();
        }
    }
}
