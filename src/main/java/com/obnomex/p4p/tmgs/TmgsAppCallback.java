/*
 * Defines the contract between the app and the search, topic monitor and bookmarks module: session
 * hooks, the screens the module places into containers, the dates and pdf groups its filters
 * offer, which issues the user may read, and what happens when an entry is clicked.
 */
package com.obnomex.p4p.tmgs;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;

import java.util.Date;
import java.util.List;

/**
 * What the search, topic monitor and bookmarks module asks of the app, and how the app opens
 * the module's screens. TmgsBaseCallback gives the defaults.
 */
public interface TmgsAppCallback {

    /**
     * TmgsBaseCallback starts a topic monitor refresh here.
     */
    void appSessionStarted();

    /**
     * TmgsBaseCallback cancels a running topic refresh here.
     */
    void appSessionEnded();

    /** Puts the bookmark list into the container of the parent fragment. */
    void showBookmarksFragment(P4PActivity activity, Fragment parent, int containerId);

    void showTopicMonitorFragment(P4PActivity activity, int containerId);

    /** Opens the search over all issues, with the query filled in and run when there is one. */
    void showSearchFragment(P4PActivity activity, int containerId, boolean addToBackStack, String query);

    /** The latest date a filter offers. */
    Date getMaxSearchDate();

    /** The longest date range a filter offers, in days; null for none. */
    String getSelectableDateRangeLimitParam();

    /** The pdf groups the app lets the user search. */
    List<Publication> genSearchablePdfGroups();

    /**
     * TMGSSearch.getSearchableIssues keeps only issues of these groups, and the search screen
     * offers them as the filter's region groups.
     */
    List<Publication> getSearchablePdfGroups(TMGSSearch.SearchMode mode);

    /** Whether the group is chosen when a search starts. */
    boolean isUserSelectedGroup(Publication group);

    /**
     * When true, the search screen refuses a tap on an entry whose document's ZipDir state is not
     * 3 and shows a no-network toast instead.
     */
    boolean noNetworkForTMGSAction();

    /** The issues the user may read. */
    List<Issue> getAccessibleDocuments();

    /**
     * Used to gate clicks and to build the accessible document list in TmgsBaseCallback.
     */
    boolean isIssueAccessible(Issue issue);

    /** The earliest date a search filter offers. */
    Date getMinSelectableDate();

    /**
     * The filter that the bookmark list starts with.
     */
    TMGSFilter getDefaultBookmarksFilter();

    /** @return true when the click was handled */
    boolean onBookmarkClicked(P4PFragment origin, TmgsBookmark bookmark);

    /** @return true when the click was handled */
    boolean articleClicked(P4PFragment origin, TmgsArticleClick click);

    void onSearchFragmentBackPressed(TmgsSearchFragment fragment, P4PActivity parentActivity);
}
