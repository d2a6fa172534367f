/*
 * Favorites screen with four header tabs. The bookmarks tab always stays highlighted, and its
 * content is placed into this fragment's layout by an external callback. The other three tabs send
 * the user to the downloads screen on a given tab. The tab fields are looked up in onCreateView,
 * so onResume and onClick can only compare against them after that has run.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4p.App;

import de.berlinerzeitung.areader.R;

public class FavoritesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onCreateView and null before the view exists, which is why deactivateHeaderBtn
     * accepts null.
     */
    protected TextView meineAusgabenTab, beilagenTab, bookmarksTab, prospektTab;

    @Override
    public void onResume() {
        super.onResume();
        if (App.get().getState() == null)
            return;

        // Bookmarks is the fixed selection here: the checks below clear the activated state of
        // every other tab, then set it on this one.
        final View selectedBtn = bookmarksTab;

        if (selectedBtn != meineAusgabenTab)
            deactivateHeaderBtn(meineAusgabenTab);
        if (selectedBtn != beilagenTab)
            deactivateHeaderBtn(beilagenTab);
        if (selectedBtn != bookmarksTab)
            deactivateHeaderBtn(bookmarksTab);
        if (selectedBtn != prospektTab)
            deactivateHeaderBtn(prospektTab);

        if (selectedBtn != null)
            selectedBtn.setActivated(true);
    }

    public void deactivateHeaderBtn(View tab) {
        if (tab == null)
            return;
        tab.setActivated(false);
    }

    @Override
    public void onClick(View v) {
        // Matches by identity against the tab fields. A click on bookmarksTab matches no branch
        // and does nothing. Note the mapping: beilagenTab opens MAGAZINE and prospektTab opens
        // SUPPLEMENTS.
        if (v == meineAusgabenTab)
            getMainActivity().gotoDownloadsFragment(DownloadsFragment.Tab.MEINE_AUSGABEN);
        else if (v == beilagenTab)
            getMainActivity().gotoDownloadsFragment(DownloadsFragment.Tab.MAGAZINE);
        else if (v == prospektTab)
            getMainActivity().gotoDownloadsFragment(DownloadsFragment.Tab.SUPPLEMENTS);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fav_fragment, container, false);
        meineAusgabenTab = (TextView) v.findViewById(R.id.favTabMeineAusgaben);
        meineAusgabenTab.setOnClickListener(this);
        beilagenTab = (TextView) v.findViewById(R.id.favTabBeilagen);
        beilagenTab.setOnClickListener(this);
        bookmarksTab = (TextView) v.findViewById(R.id.favTabBookmarks);
        bookmarksTab.setOnClickListener(this);
        prospektTab = (TextView) v.findViewById(R.id.favTabProspekte);
        prospektTab.setOnClickListener(this);

        // Lets the main activity mark the navigation button that belongs to this fragment.
        getMainActivity().selectNavBtn(this);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Asks the app callback to put the bookmarks list into the container with the given id,
        // with this fragment as host. It runs once the view exists, so the container can be found.
        MMApp.get().mTMGSAppCallback.showBookmarksFragment(getMainActivity(), this, R.id.p4p_tmgs_bookmarks_fragment);
    }
}
