/*
 * Home screen for the selected region with three horizontal lists (latest main issues, supplements
 * and leaflets) and an optional advert image. onCreateView inflates the layout and gives each
 * RecyclerView its own adapter wrapped in a ScaleInAnimationAdapter. onResume reads the selected
 * region, fills the lists through loadData and loads and shows the advert. EventBus events
 * registered in onResume then reload the data, refresh the adapters or scroll the main list.
 * mSelectedRegion is the shared state: loadData reads it, and onResume and uiEvent replace it.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.adapter.HomeIssueAdapter;
import com.obnomex.baseapp.adapter.HomeSupplementsAdapter;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.baseapp.views.animation.ScaleInAnimationAdapter;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Advertisement;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;

import de.berlinerzeitung.areader.R;

import java.util.List;

public class HomeFragment extends BaseFragment implements EventListener {
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * App config parameter that can override how many main issues are shown. A missing or
     * non-numeric value keeps DEFAULT_MAIN_ISSUES_NUMBER.
     */
    private static final String P4P_PARAM_MAIN_ISSUES_NUMBER = "homeScreenIssues";
    private static final int DEFAULT_MAIN_ISSUES_NUMBER = 7;

    /**
     * Either the whole issue list of the region or a subList view of its first cItems entries.
     */
    protected List<Issue> mMainDocs;
    protected ImageView mAdvertContainer;

    RecyclerView mHomeFragmentMainIssuesRecyclerView, mHomeFragmentBeilagenRecyclerView, mHomeFragmentLeafletRecyclerView;
    private ScaleInAnimationAdapter mScaleInHomeFragmentCoverAdapter;
    private ScaleInAnimationAdapter mScaleInHomeFragmentSupplementAdapter;
    private ScaleInAnimationAdapter mScaleInHomeFragmentProspektsAdapter;

    /**
     * Built by loadAdvert. It is null when there is no advert for the device type or loading
     * threw, and showAdvert then hides the container.
     */
    private ThumbImageLoader mCurrAdvert;
    protected Publication mSelectedRegion;
    private HomeIssueAdapter mHomeFragmentCoverAdapter;
    private HomeSupplementsAdapter mHomeFragmentSupplementAdapter;
    private HomeSupplementsAdapter mHomeFragmentProspektsAdapter;
    ScrollView scrollView;
    TextView homeFragmentBeilagenSectionTitle;
    TextView homeFragmentLeafletSectionTitle;


    public ThumbImageLoader getCurrAdvert() {
        return mCurrAdvert;
    }

    /**
     * Reads mCurrAdvert at click time rather than at creation, so it follows whatever loadAdvert
     * set last.
     */
    public View.OnClickListener getDefaultAdvertClickHandler() {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                handleAdvertClick(getCurrAdvert());
            }
        };
    }

    /**
     * Attached by showAdvert. It takes the advert from the clicked view's tag: a null tag ends in
     * handleAdvertClick doing nothing, while a tag of another type makes the cast throw
     * ClassCastException.
     */
    private View.OnClickListener mAdvertOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            handleAdvertClick((ThumbImageLoader) v.getTag());
        }
    };

    /**
     * Each RecyclerView holds the animation wrapper, not the inner adapter, which is why
     * notifyHomeFragmentsAdapters notifies the wrappers. The RecyclerView fields must already be
     * looked up, so this runs at the end of onCreateView.
     */
    private void recyclerViewsConfig() {

        mHomeFragmentCoverAdapter = new HomeIssueAdapter(getMainActivity());
        mScaleInHomeFragmentCoverAdapter = new ScaleInAnimationAdapter(mHomeFragmentCoverAdapter);

        mHomeFragmentSupplementAdapter = new HomeSupplementsAdapter(getMainActivity(), R.layout.item_home_supplements);
        mScaleInHomeFragmentSupplementAdapter = new ScaleInAnimationAdapter(mHomeFragmentSupplementAdapter);

        mHomeFragmentProspektsAdapter = new HomeSupplementsAdapter(getMainActivity(), R.layout.item_home_prospekts);
        mScaleInHomeFragmentProspektsAdapter = new ScaleInAnimationAdapter(mHomeFragmentProspektsAdapter);

        //Main Issues
        mHomeFragmentMainIssuesRecyclerView.setLayoutManager(new LinearLayoutManager(getMainActivity(), RecyclerView.HORIZONTAL, false));
        // Tells the RecyclerView that content changes never change its own size, so it need not
        // request a layout of itself for them.
        mHomeFragmentMainIssuesRecyclerView.setHasFixedSize(true);
        int side = (int) getResources().getDimension(R.dimen.top_nav_bar_line_side_margin);
        int divider = (int) getResources().getDimension(R.dimen.homeFragmentMainIssuesRecyclerViewItemsDivider);
        // The decoration takes the outer side margin and the gap between items, both truncated
        // from dimension resources to whole pixels.
        mHomeFragmentMainIssuesRecyclerView.addItemDecoration(new HomeIssueAdapter.SpacingItemDecoration(side, divider));
        mHomeFragmentMainIssuesRecyclerView.setAdapter(mScaleInHomeFragmentCoverAdapter);

        //Beilagen
        mHomeFragmentBeilagenRecyclerView.setLayoutManager(new LinearLayoutManager(getMainActivity(), RecyclerView.HORIZONTAL, false));
        mHomeFragmentBeilagenRecyclerView.setHasFixedSize(true);
        side = (int) getResources().getDimension(R.dimen.top_nav_bar_line_side_margin);
        // Supplements and leaflets share one divider dimension; the main issues list uses its own.
        divider = (int) getResources().getDimension(R.dimen.homeFragmentSupplementIssuesRecyclerViewItemsDivider);
        mHomeFragmentBeilagenRecyclerView.addItemDecoration(new HomeIssueAdapter.SpacingItemDecoration(side, divider));
        mHomeFragmentBeilagenRecyclerView.setAdapter(mScaleInHomeFragmentSupplementAdapter);

        //Leaflet
        mHomeFragmentLeafletRecyclerView.setLayoutManager(new LinearLayoutManager(getMainActivity(), RecyclerView.HORIZONTAL, false));
        mHomeFragmentLeafletRecyclerView.setHasFixedSize(true);
        side = (int) getResources().getDimension(R.dimen.top_nav_bar_line_side_margin);
        divider = (int) getResources().getDimension(R.dimen.homeFragmentSupplementIssuesRecyclerViewItemsDivider);
        mHomeFragmentLeafletRecyclerView.addItemDecoration(new HomeIssueAdapter.SpacingItemDecoration(side, divider));
        mHomeFragmentLeafletRecyclerView.setAdapter(mScaleInHomeFragmentProspektsAdapter);
    }

    public void handleAdvertClick(ThumbImageLoader advert) {
        // Only URLs starting with "http" (which includes "https") open in the browser. A null
        // advert, a null URL or any other scheme is ignored.
        if (advert != null && advert.getUrl() != null && advert.getUrl().startsWith("http"))
            getMainActivity().openUrlInBrowser(advert.getUrl());
    }

    public void loadAdvert() {
        // Any exception or error along the way, such as a null state or adverts object, is
        // swallowed and leaves no advert.
        try {
            // advert type: 1 = phone, 2 = tablet portrait, 3 = tablet landscape
            final Advertisement advert = App.get().getState().getAdverts().getForType(
                    (MMApp.get().isSmartphone() ? 1 : (MMApp.get().isPortrait() ? 2 : 3)));
            // The size string joins width and height, so 320 and 50 become "320x50".
            mCurrAdvert = (advert == null ? null : new ThumbImageLoader(advert.getLinkUrl(), advert.getImageUrl(), advert.getWidth() + "x" + advert.getHeight(), 1));
        } catch (Throwable tr) {
            mCurrAdvert = null;
        }
    }

    public void loadData() {

        setHomeFragmentRegionTitle();

        // Starts at 7. A parsable config value replaces it, while a missing parameter or a value
        // like "abc" throws inside the try and keeps 7.
        int cItems = DEFAULT_MAIN_ISSUES_NUMBER;
        try {
            cItems = Integer.parseInt(MMApp.get().getState().getAppConfig().getParam(P4P_PARAM_MAIN_ISSUES_NUMBER));
        } catch (Exception ex) {
        }
        // Without a region the lists keep their previous contents and visibility.
        if (mSelectedRegion == null)
            return;

        // With 10 issues and cItems 7 this takes indices 0 to 6; with 5 issues the whole list is
        // used.
        mMainDocs = (mSelectedRegion.getIssues().size() < cItems ? mSelectedRegion.getIssues() : mSelectedRegion.getIssues().subList(0, cItems));
        mHomeFragmentCoverAdapter.setIssues(mMainDocs);
        // getBeilagenDocs and getProspekteDocs are called again below for the visibility checks,
        // so each runs twice per load.
        mHomeFragmentSupplementAdapter.setItems(MMApp.get().getBeilagenDocs(mSelectedRegion)); // nur beilagen
        mHomeFragmentProspektsAdapter.setItems(MMApp.get().getProspekteDocs(mSelectedRegion));
        notifyHomeFragmentsAdapters();

        // invisible recyclerView if no items
        if (MMApp.get().getBeilagenDocs(mSelectedRegion).size() == 0) {
            homeFragmentBeilagenSectionTitle.setVisibility(View.GONE);
            mHomeFragmentBeilagenRecyclerView.setVisibility(View.GONE);
        } else {
            homeFragmentBeilagenSectionTitle.setVisibility(View.VISIBLE);
            mHomeFragmentBeilagenRecyclerView.setVisibility(View.VISIBLE);
        }

        if (MMApp.get().getProspekteDocs(mSelectedRegion).size() == 0) {
            homeFragmentLeafletSectionTitle.setVisibility(View.GONE);
            mHomeFragmentLeafletRecyclerView.setVisibility(View.GONE);
        } else {
            homeFragmentLeafletSectionTitle.setVisibility(View.VISIBLE);
            mHomeFragmentLeafletRecyclerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Calls the wrappers because they are the adapters attached to the RecyclerViews. A full data
     * set change rebinds every visible item.
     */
    public void notifyHomeFragmentsAdapters() {
        mScaleInHomeFragmentCoverAdapter.notifyDataSetChanged();
        mScaleInHomeFragmentSupplementAdapter.notifyDataSetChanged();
        mScaleInHomeFragmentProspektsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // These lookups must finish before recyclerViewsConfig, which dereferences the
        // RecyclerView fields.
        final View res = inflater.inflate(R.layout.fragment_home, container, false);

        homeFragmentBeilagenSectionTitle = (TextView) res.findViewById(R.id.homeFragmentBeilagenSectionTitle);
        homeFragmentLeafletSectionTitle = (TextView) res.findViewById(R.id.homeFragmentLeafletSectionTitle);
        mHomeFragmentMainIssuesRecyclerView = (RecyclerView) res.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        mHomeFragmentBeilagenRecyclerView = (RecyclerView) res.findViewById(R.id.homeFragmentBeilagenRecyclerView);
        mHomeFragmentLeafletRecyclerView = (RecyclerView) res.findViewById(R.id.homeFragmentLeafletRecyclerView);
        scrollView = (ScrollView) res.findViewById(R.id.scrollView);
        mAdvertContainer = (ImageView) res.findViewById(R.id.homeFragmentAdvert);
        recyclerViewsConfig();
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume; these are the event names uiEvent branches on.
        EventBus.register("evDocAccessUpdated", this);
        EventBus.register("evZipDirReady", this);
        EventBus.register("evRegionChanged", this);
        EventBus.register("evTrialAboActivated", this);
        EventBus.register("evAppInitDone", this);
        EventBus.register(HomeIssueAdapter.PositionEvent.EVENT_NAME, this);

        // Read again on each resume, so a region change made while the fragment was hidden is
        // picked up.
        mSelectedRegion = MMApp.get().getSelectedRegionPdfGroup();

        // loadData needs both a region and app state; otherwise the lists stay as they were.
        if (mSelectedRegion != null && App.get().getState() != null)
            loadData();

        // Reloaded on every resume because for tablets the advert type depends on the current
        // orientation.
        loadAdvert();
        showAdvert(getCurrAdvert());

        // scroll up on landscape mode for Main Issues Recycler View
        if (MMApp.get().isLandscape()) {

            // Posting defers the scroll until the view's queued work, including the pending
            // layout, has run. The scroll then applies to laid-out content.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            });

        }

        AnalyticsTracker.trackScreen(getActivity(), "Zeitungskiosk / Home");

    }

    /**
     * Hides the image view when there is no advert. Otherwise it shows the view, lets the loader
     * draw into it and attaches the tag-based click listener.
     */
    public void showAdvert(final ThumbImageLoader cAdvert) {
        if (cAdvert == null)
            mAdvertContainer.setVisibility(View.GONE);
        else {
            mAdvertContainer.setVisibility(View.VISIBLE);
            cAdvert.showImage(mAdvertContainer);
            mAdvertContainer.setOnClickListener(mAdvertOnClickListener);
        }
    }

    @Override
    public boolean uiEvent(final String cName, final Object data) {
        // Events that arrive while the fragment is not attached are left unconsumed (false), since
        // every handler touches views or the activity.
        if (!isAdded())
            return false;

        // evDocAccessUpdated reloads only when a region and state exist. evAppInitDone and
        // evRegionChanged read the region again and then reload. evTrialAboActivated reloads
        // directly. evZipDirReady only refreshes the adapters, and the position event scrolls the
        // main list. Any other name is consumed without effect.
        if (cName.equals("evDocAccessUpdated")) {
            if (mSelectedRegion == null || App.get().getState() == null)
                return true;
        } else if (cName.equals("evAppInitDone") || (cName.equals("evRegionChanged"))) {
            mSelectedRegion = MMApp.get().getSelectedRegionPdfGroup();
        }
        else if (!cName.equals("evTrialAboActivated")) {
            if (cName.equals("evZipDirReady")) {
                notifyHomeFragmentsAdapters();
                return true;
            }
            // Scroll the main issues list to the requested position
            if (cName.equalsIgnoreCase(HomeIssueAdapter.PositionEvent.EVENT_NAME)) {
                // The event data is cast to PositionEvent. scrollToPosition jumps to the item
                // without animating.
                HomeIssueAdapter.PositionEvent pos = (HomeIssueAdapter.PositionEvent) data;
                mHomeFragmentMainIssuesRecyclerView.getLayoutManager().scrollToPosition(pos.getPositionToMove());
            }
            return true;
        }
        // Reached only from the access, region, init and trial branches.
        loadData();
        return true;
    }

    private void setHomeFragmentRegionTitle() {
    }
}
