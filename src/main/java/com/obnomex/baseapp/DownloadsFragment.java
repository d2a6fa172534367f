/*
 * Shows downloaded archive issues in a grid split into three tabs (MEINE_AUSGABEN, MAGAZINE,
 * SUPPLEMENTS). Each tab keeps its own filter in a static field, so a tab's region and date
 * selection survives tab switches and new instances of the fragment. onCreateView builds the views
 * and any of the three filters still missing. onResume registers for app events and calls init,
 * which goes through a fillWith method that binds a new TMGSFilterController to the root view and
 * reloads. reloadContent gathers issues from the archive for the tab, the adapter narrows them by
 * filter type and sorts them, and each view holder follows its own download state through the
 * event bus; a delete mode lets the user mark downloaded issues and remove them in a background
 * task.
 */
package com.obnomex.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.baseapp.support.DateFormatter;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.DocumentBackgroundTask;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.model.Archive;
import com.obnomex.p4p.model.ArchivedDocument;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFilterController;
import com.obnomex.p4p.tmgs.TMGSFilterDataProvider;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.util.FormatUtil;
import com.obnomex.util.zip.download.ZipDir;
import com.obnomex.util.zip.download.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbCache;
import com.obnomex.util.thumbs.ThumbListener;

import de.berlinerzeitung.areader.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The fragment is the click listener for its tab and delete controls, the event-bus listener for
 * app-wide events, and the change listener of its filter controller.
 */
public class DownloadsFragment extends BaseFragment implements View.OnClickListener, EventListener, TMGSFilterController.FiltersChangedListener {
    /**
     * Argument key under which a caller can pass a Tab; onCreateView reads it back with a cast,
     * which works because enum constants are Serializable.
     */
    public static final String TAB_BUNDLE_KEY = "tab_bundle_key";

    protected TextView mTabBookmarks;
    /**
     * ab hier neue MMv2 header
     */
    protected TextView mTabMeineAusgaben, mTabBeilagen, mTabProspekte;

    /**
     * Empty-state views; which of the two is shown depends on the tab, see
     * showDescriptionInfoText.
     */
    protected View mDescriptionText;
    protected View mDescriptionMagazineContainer;

    // rec view
    protected RecyclerView mGrid;
    protected DocAdapter mAdapter;
    protected GridLayoutManager mGridLayoutManager;

    // delete mode
    protected View mDeleteActivate;
    protected TextView mDeleteMarkAll;
    protected View mDeleteCancel, mDeleteConfirm;
    /**
     * Issues picked for deletion. Item taps and mark-all add only issues whose zip status is 3,
     * and the set is emptied both on entering and on leaving delete mode.
     */
    protected HashSet<Issue> mMarkedForDelete = new HashSet<Issue>();
    protected boolean mDeleteModeActive = false;

    /**
     * Which issue family the grid lists; mCurrTab selects the branch in reloadContent, the
     * min-date scan, and the static filter slot written by onFiltersChanged.
     */
    protected enum Tab {
        MEINE_AUSGABEN, MAGAZINE, SUPPLEMENTS;
    }

    protected Tab mCurrTab = Tab.MEINE_AUSGABEN;
    /**
     * Mirror of the adapter's filtered and sorted list, refreshed at the end of reloadContent;
     * mark-all and updateDeleteModeBtns count downloaded issues from it rather than from the raw
     * archive result.
     */
    List<Issue> mCurrentDocuments;

    protected View mRoot;

    /**
     * Replaced by every fillWith call and created once in onCreateView; reloadContent reads the
     * current filter from it, so it must hold the tab's filter before a reload.
     */
    private TMGSFilterController mFilterController;
    /**
     * Speichert alle filter Zustände für die verschiedenen Tabs
     */
    private static TMGSFilter mMainFilter;
    /**
     * These filter fields are static, so all instances of the fragment share them for as long as
     * the class stays loaded; onCreateView builds only the ones that are still null.
     */
    private static TMGSFilter mBeilagenFilter;
    private static TMGSFilter mProspekteFilter;

    /**
     * lade Liste je nach Tab und Filter
     */
    protected void reloadContent() {
        // Before onCreateView has created the adapter nothing happens, and a controller without a
        // current filter also leaves the grid unchanged.
        if (mAdapter != null) {
            if (mFilterController.getCurrentFilter() == null) {
                return;
            }
            // Region ids and both dates come from the current filter; the date range applies to
            // every tab below, while the SUPPLEMENTS branch does not consult the region ids.
            List<Integer> selectedRegionGroupIds = mFilterController.getCurrentFilter().getRegionIds();
            Date selectedStartDate = mFilterController.getCurrentFilter().getStartDate();
            Date selectedEndDate = mFilterController.getCurrentFilter().getEndDate();

            // Keyed by issue id, so an issue reached through several groups appears once and the
            // first occurrence wins; this also keeps the adapter's stable ids unique.
            HashMap<Integer, Issue> allDownloadedIssues = new HashMap<>();
            Archive archiv = App.get().archive();

            if (mCurrTab == Tab.MEINE_AUSGABEN) {
                //for main issues
                ArrayList<Publication> selectedPublications = new ArrayList<>();
                // Copying into a local list lets a null result from MMApp end in an empty loop
                // instead of an exception.
                if (MMApp.get().getRegionGroups() != null) {
                    selectedPublications.addAll(MMApp.get().getRegionGroups());
                }

                for (Publication pdfGroups : selectedPublications) {
                    if (pdfGroups == null) {
                        continue;
                    }
                    Integer groupId = pdfGroups.getId();
                    // Only the groups the user selected in the filter are read from the archive.
                    if (selectedRegionGroupIds.contains(groupId)) {
                        ArrayList<Issue> issues = archiv.getIssues(pdfGroups, pdfGroups.getCode(), true, null);

                        //add all docs
                        for (Issue issue : issues) {
                            // The date bounds are inclusive, since only dates strictly before the
                            // start or after the end are skipped. With a start of 1 March and an
                            // end of 31 March, an issue dated 31 March stays and one dated 1 April
                            // is dropped.
                            if (issue.getDate().before(selectedStartDate) || issue.getDate().after(selectedEndDate)) {
                                continue;
                            }
                            if (!allDownloadedIssues.containsKey(issue.getId())) {
                                allDownloadedIssues.put(issue.getId(), issue);
                            }
                        }
                    }
                }
            } else if (mCurrTab == Tab.MAGAZINE) {
                //for beilage issues
                ArrayList<Publication> allAvailableBeilageRegionGroups = new ArrayList<>();
                // MAGAZINE also walks the region groups; for each selected group it asks MMApp for
                // that group's Beilagen docs and lets the archive resolve them against all Beilage
                // groups.
                if (MMApp.get().getRegionGroups() != null) {
                    allAvailableBeilageRegionGroups.addAll(MMApp.get().getRegionGroups());
                }

                // When MMApp knows no Beilage groups, the tab stays empty.
                if (MMApp.get().getAllBeilageGroups() != null) {
                    for (Publication beilageGroup : allAvailableBeilageRegionGroups) {
                        if (beilageGroup == null) {
                            continue;
                        }
                        Integer groupId = beilageGroup.getId();
                        if (selectedRegionGroupIds.contains(groupId)) {
                            List<Issue> selectedRegionGroupBeilageDocs = MMApp.get().getAllBeilagenDocs(beilageGroup);
                            ArrayList<Issue> issues = archiv.getIssuesForGroups(MMApp.get().getAllBeilageGroups(), selectedRegionGroupBeilageDocs, true, null);

                            //add all docs
                            for (Issue issue : issues) {
                                if (issue.getDate().before(selectedStartDate) || issue.getDate().after(selectedEndDate)) {
                                    continue;
                                }
                                if (!allDownloadedIssues.containsKey(issue.getId())) {
                                    allDownloadedIssues.put(issue.getId(), issue);
                                }
                            }
                        }
                    }
                }
            } else if (mCurrTab == Tab.SUPPLEMENTS) {
                //for prospekt issues
                List<Publication> prospektGroups = MMApp.get().getAllProspekteGroups();
                // SUPPLEMENTS lists the archived issues of every Prospekte group, narrowed only by
                // the date range.
                if (prospektGroups != null) {
                    for (Publication pubGroup : prospektGroups) {
                        ArrayList<Issue> issues = archiv.getIssuesForGroups(MMApp.get().getAllProspekteGroups(), pubGroup.getCode(), true, null);

                        //add all docs
                        for (Issue issue : issues) {
                            if (issue.getDate().before(selectedStartDate) || issue.getDate().after(selectedEndDate)) {
                                continue;
                            }
                            if (!allDownloadedIssues.containsKey(issue.getId())) {
                                allDownloadedIssues.put(issue.getId(), issue);
                            }
                        }
                    }
                }
            }

            // The empty-state text follows the raw gathered count, taken before the adapter's
            // filter-type step can remove issues.
            if (allDownloadedIssues.size() == 0) {
                showDescriptionInfoText();
            } else {
                hideDescriptionInfoText();
            }
            // docs() filters by filter type and sorts. The result is then copied into
            // mCurrentDocuments, so delete-mode counts match what the grid shows.
            mAdapter.docs(new ArrayList<>(allDownloadedIssues.values()));
            mCurrentDocuments.clear();
            mCurrentDocuments.addAll(mAdapter.docs);
            // Full refresh; because stable ids are on, the RecyclerView can still match holders to
            // issue ids.
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Earliest archived issue date for the tab's publication family, used as a filter's lower
     * bound. It starts at the current time, so without matching issues the result is now; issues
     * dated 3 January and 10 February give 3 January.
     */
    private Date getMinAvailableDate(Tab tab) {
        Date minDateAvailable = new Date();
        switch (tab) {
            case MEINE_AUSGABEN:
                // Unlike reloadContent, this walks the publications from the regional settings and
                // keeps those MMApp classifies as main groups; the next two cases do the same with
                // the Beilagen and Prospekte checks.
                ArrayList<Publication> visiblePublications = App.get().getState().getRegionalSettings().getPublications();
                for (Publication pubGroup : visiblePublications) {
                    if (pubGroup == null || !MMApp.get().isMainGroup(pubGroup)) {
                        continue;
                    }
                    ArrayList<Issue> allDocs = App.get().archive().getIssues(pubGroup, pubGroup.getCode(), true, null);
                    //add all docs
                    for (Issue docObject : allDocs) {
                        if (docObject.getDate().before(minDateAvailable)) {
                            minDateAvailable = docObject.getDate();
                        }
                    }
                }
                break;
            case MAGAZINE:
                ArrayList<Publication> visibleAvailablePublications = App.get().getState().getRegionalSettings().getPublications();
                for (Publication pubGroup : visibleAvailablePublications) {
                    if (pubGroup == null || !MMApp.get().isBeilagen(pubGroup)) {
                        continue;
                    }
                    ArrayList<Issue> allDocs = App.get().archive().getIssues(pubGroup, pubGroup.getCode(), true, null);
                    //add all docs
                    for (Issue docObject : allDocs) {
                        if (docObject.getDate().before(minDateAvailable)) {
                            minDateAvailable = docObject.getDate();
                        }
                    }
                }
                break;
            case SUPPLEMENTS:
                ArrayList<Publication> visibleAvailableProspektPublications = App.get().getState().getRegionalSettings().getPublications();
                for (Publication pubGroup : visibleAvailableProspektPublications) {
                    if (pubGroup == null || !MMApp.get().isProspekte(pubGroup)) {
                        continue;
                    }
                    ArrayList<Issue> allDocs = App.get().archive().getIssues(pubGroup, pubGroup.getCode(), true, null);
                    //add all docs
                    for (Issue docObject : allDocs) {
                        if (docObject.getDate().before(minDateAvailable)) {
                            minDateAvailable = docObject.getDate();
                        }
                    }
                }
                break;
            default:
                break;
        }
        return minDateAvailable;
    }

    private void hideDescriptionInfoText() {
        mDescriptionText.setVisibility(View.GONE);
        mDescriptionMagazineContainer.setVisibility(View.GONE);
    }

    /**
     * MAGAZINE and SUPPLEMENTS share the magazine empty-state container. The other view is set
     * INVISIBLE rather than GONE, so it keeps its layout space.
     */
    private void showDescriptionInfoText() {
        switch (mCurrTab) {
            case MAGAZINE:
            case SUPPLEMENTS:
                mDescriptionMagazineContainer.setVisibility(View.VISIBLE);
                mDescriptionText.setVisibility(View.INVISIBLE);
                return;
            case MEINE_AUSGABEN:
            default:
                mDescriptionMagazineContainer.setVisibility(View.INVISIBLE);
                mDescriptionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The activated state drives the tab's look and is what onClick checks to ignore taps on the
     * tab already shown; a null view is ignored.
     */
    public void activateHeaderBtn(View view) {
        if (view == null) {
            return;
        }
        view.setActivated(true);
    }

    /**
     * deactivate delete mode
     */
    protected void deactivateDeleteMode() {
        // Leaves delete mode: marks are cleared, the three delete controls are hidden, the filter
        // buttons return and the mark-all label resets to select-all.
        this.mDeleteModeActive = false;
        this.mMarkedForDelete.clear();

        viewINVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);

        viewVISIBLE(getView(), R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues,
                R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);
        mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
        // Rebinding lets every holder hide its delete mark through setupEditMode.
        mAdapter.notifyDataSetChanged();
    }

    public void deactivateHeaderBtn(View view) {
        if (view == null) {
            return;
        }
        view.setActivated(false);
    }

    /**
     * Switches to MAGAZINE. A new controller is bound to mRoot, so onCreateView must have run; its
     * data provider computes this tab's date bounds, and the stored filter is restored and the
     * grid reloaded before the tab button is activated.
     */
    public void fillWithBeilagen() {
        mCurrTab = Tab.MAGAZINE;
        mFilterController = new TMGSFilterController((ViewGroup) mRoot, this);
        mFilterController.setTMGSFilterControllerDataProvider(new TMGSFilterDataProvider() {
            @Override
            public Date getMinDate() {
                return getMinAvailableDate(Tab.MAGAZINE);
            }

            @Override
            public List<Publication> getRegionGroups() {
                return MMApp.get().getRegionGroups();
            }

            @Override
            public Date getMaxDate() {
                return TMGSManager.get().getAppCallback().getMaxSearchDate();
            }

            @Override
            public String getDateRangeLimitParam() {
                return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
            }
        });
        // Restoring the filter before reloadContent matters, because reloadContent reads the
        // controller's current filter and returns early while it is null.
        mFilterController.setFilter(mBeilagenFilter, false);
        reloadContent();
        selectTabBtn(mTabBeilagen);
    }

    /**
     * Same sequence as fillWithBeilagen, for MEINE_AUSGABEN with mMainFilter.
     */
    public void fillWithMeineAusgaben() {
        mCurrTab = Tab.MEINE_AUSGABEN;
        mFilterController = new TMGSFilterController((ViewGroup) mRoot, this);
        mFilterController.setTMGSFilterControllerDataProvider(new TMGSFilterDataProvider() {
            @Override
            public Date getMinDate() {
                return getMinAvailableDate(Tab.MEINE_AUSGABEN);
            }

            @Override
            public List<Publication> getRegionGroups() {
                return MMApp.get().getRegionGroups();
            }

            @Override
            public Date getMaxDate() {
                return TMGSManager.get().getAppCallback().getMaxSearchDate();
            }

            @Override
            public String getDateRangeLimitParam() {
                return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
            }
        });
        mFilterController.setFilter(mMainFilter, false);
        reloadContent();
        selectTabBtn(mTabMeineAusgaben);
    }

    /**
     * Same sequence as fillWithBeilagen, for SUPPLEMENTS with mProspekteFilter.
     */
    public void fillWithProspekte() {
        mCurrTab = Tab.SUPPLEMENTS;
        mFilterController = new TMGSFilterController((ViewGroup) mRoot, this);
        mFilterController.setTMGSFilterControllerDataProvider(new TMGSFilterDataProvider() {
            @Override
            public Date getMinDate() {
                return getMinAvailableDate(Tab.SUPPLEMENTS);
            }

            @Override
            public List<Publication> getRegionGroups() {
                return MMApp.get().getRegionGroups();
            }

            @Override
            public Date getMaxDate() {
                return TMGSManager.get().getAppCallback().getMaxSearchDate();
            }

            @Override
            public String getDateRangeLimitParam() {
                return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
            }
        });
        mFilterController.setFilter(mProspekteFilter, false);
        reloadContent();
        selectTabBtn(mTabProspekte);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void hideKeyboard() {
    }

    /**
     * Rebuilds the screen for mCurrTab. The first reload uses whatever controller exists; the
     * fillWith call then replaces the controller and reloads again with the tab's own filter.
     */
    public void init() {
        reloadContent();
        switch (mCurrTab) {
            case MEINE_AUSGABEN:
                fillWithMeineAusgaben();
                break;
            case MAGAZINE:
                fillWithBeilagen();
                break;
            case SUPPLEMENTS:
                fillWithProspekte();
                break;
            default:
                fillWithMeineAusgaben();
        }
    }

    public boolean isDeleteModeActive() {
        return this.mDeleteModeActive;
    }

    /**
     * Outside delete mode every item reports itself unmarked, even if the set still holds issues.
     */
    public boolean itemMarkedForDelete(Issue docObject) {
        if (mDeleteModeActive) {
            return mMarkedForDelete.contains(docObject);
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        // A tap on the tab already activated is ignored. Switching tabs leaves delete mode, and
        // the bookmarks tab hands over to the favourites screen instead of filling the grid.
        if (view == mTabMeineAusgaben) {
            if (mTabMeineAusgaben.isActivated()) {
                return;
            }
            if (mDeleteModeActive) {
                deactivateDeleteMode();
            }
            fillWithMeineAusgaben();
            return;
        }
        if (view == mTabBeilagen) {
            if (mTabBeilagen.isActivated()) {
                return;
            }
            fillWithBeilagen();
            if (mDeleteModeActive) {
                deactivateDeleteMode();
            }
            return;
        }
        if (view == mTabBookmarks) {
            getMainActivity().gotoFavFragment();
            if (mDeleteModeActive) {
                deactivateDeleteMode();
            }
            return;
        }
        if (view == mTabProspekte) {
            if (mTabProspekte.isActivated()) {
                return;
            }
            fillWithProspekte();
            if (mDeleteModeActive) {
                deactivateDeleteMode();
            }
            return;
        }

        // Entering delete mode hides the filter buttons and shows select-all, confirm and cancel.
        // Confirm starts disabled because nothing is marked yet.
        if (view == mDeleteActivate) {
            // enable delete mode
            mDeleteModeActive = true;

            viewINVISIBLE(getView(), R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues,
                    R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);

            viewVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);

            mDeleteConfirm.setEnabled(false);
            this.mMarkedForDelete.clear();

            // Rebinding makes holders of downloaded issues show their delete marks.
            mAdapter.notifyDataSetChanged();

            return;
        }
        // Mark-all works on issues with zip status 3, the downloaded state named in setupZipState.
        if (view == mDeleteMarkAll) {

            // nur heruntergeladene Ausgaben
            ArrayList<Issue> downloadedIssues = new ArrayList<>();
            for (Issue doc : mCurrentDocuments) {
                if (App.get().getZipDirForDoc(doc).getStatus() == 3) {
                    downloadedIssues.add(doc);
                }
            }

            // When fewer issues are marked than are downloaded, all downloaded ones get marked;
            // otherwise the marks are cleared. With 5 downloaded and 2 marked, a tap marks all 5,
            // and the next tap clears them.
            if (downloadedIssues.size() > mMarkedForDelete.size()) {
                mMarkedForDelete.addAll(downloadedIssues);
            } else {
                mMarkedForDelete.clear();
            }
            mAdapter.notifyDataSetChanged();
            this.updateDeleteModeBtns();
            return;
        }
        if (view == mDeleteCancel) {
            deactivateDeleteMode();
            return;
        }
        // Deletion happens only after a yes/no dialog. On yes the task receives the marked set,
        // and delete mode is left right after the task is started.
        if (view == mDeleteConfirm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.archiveDeleteWithFavConfirmMsg);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new DeleteDocsTask(mMarkedForDelete, null).execute();
                    deactivateDeleteMode();
                }
            });
            builder.setNegativeButton(R.string.no, null);
            AlertDialog dlg = builder.create();
            dlg.show();
            return;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout, makes this fragment the click listener of the tab and delete
        // controls, and prepares the grid, the filters and the document list; content is loaded
        // later, when onResume calls init.
        View root = inflater.inflate(R.layout.downloads_fragment, container, false);
        mDescriptionText = root.findViewById(R.id.dlDescriptionContainer);
        mDescriptionMagazineContainer = root.findViewById(R.id.dlDescriptionContainerMagazine);
        mTabMeineAusgaben = root.findViewById(R.id.dlTabMeineAusgaben);
        mTabMeineAusgaben.setOnClickListener(this);
        mTabBeilagen = root.findViewById(R.id.dlTabBeilagen);
        mTabBeilagen.setOnClickListener(this);
        mTabBookmarks = root.findViewById(R.id.dlTabBookmarks);
        mTabBookmarks.setOnClickListener(this);
        mTabProspekte = root.findViewById(R.id.dlTabProspekte);
        mTabProspekte.setOnClickListener(this);

        mGrid = root.findViewById(R.id.dlGrid);
        mGrid.setHasFixedSize(true);

        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        this.mGridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.gridColumnCount), GridLayoutManager.VERTICAL, false);
        mGrid.setLayoutManager(mGridLayoutManager);

        mAdapter = new DocAdapter();
        mGrid.setAdapter(mAdapter);

        getMainActivity().selectNavBtn(this);

        // A Tab passed in the arguments replaces the default MEINE_AUSGABEN before any filter or
        // content is set up.
        if (getArguments() != null) {
            if (getArguments().get(TAB_BUNDLE_KEY) != null) {
                mCurrTab = (Tab) getArguments().get(TAB_BUNDLE_KEY);
            }
        }

        // Controller for the first screen; its getMinDate repeats the MEINE_AUSGABEN scan of
        // getMinAvailableDate. init later replaces it through the fillWith methods.
        mFilterController = new TMGSFilterController((ViewGroup) root, this);
        mFilterController.setTMGSFilterControllerDataProvider(new TMGSFilterDataProvider() {
            @Override
            public Date getMinDate() {
                Date minDateAvaliable = new Date();
                ArrayList<Publication> visiblePublications = App.get().getState().getRegionalSettings().getPublications();
                for (Publication pubGroup : visiblePublications) {
                    if (pubGroup == null || !MMApp.get().isMainGroup(pubGroup)) {
                        continue;
                    }
                    ArrayList<Issue> allDocs = App.get().archive().getIssues(pubGroup, pubGroup.getCode(), true, null);
                    //add all docs
                    for (Issue docObject : allDocs) {
                        if (docObject.getDate().before(minDateAvaliable)) {
                            minDateAvaliable = docObject.getDate();
                        }
                    }
                }
                return minDateAvaliable;
            }

            @Override
            public List<Publication> getRegionGroups() {
                return MMApp.get().getRegionGroups();
            }

            @Override
            public Date getMaxDate() {
                return TMGSManager.get().getAppCallback().getMaxSearchDate();
            }

            @Override
            public String getDateRangeLimitParam() {
                return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
            }
        });

        //initial main issues
        if (mMainFilter == null) {
            // Each missing filter starts at the earliest archived date of its tab, with all region
            // groups and the selected region's pdf group set and select-all on; prepare is called
            // before build.
            TMGSFilter.Builder mainFilterBuilder = new TMGSFilter.Builder();
            mainFilterBuilder.setStartDate(getMinAvailableDate(Tab.MEINE_AUSGABEN));
            mainFilterBuilder.setRegionGroups(MMApp.get().getRegionGroups());
            mainFilterBuilder.setPdfGroup(MMApp.get().getSelectedRegionPdfGroup(), true);
            mainFilterBuilder.setSelectAll(true);
            mainFilterBuilder.prepare();
            mMainFilter = mainFilterBuilder.build();
        }
        //init beilagen issues
        if (mBeilagenFilter == null) {
            TMGSFilter.Builder beilagenFilterBuilder = new TMGSFilter.Builder();
            beilagenFilterBuilder.setStartDate(getMinAvailableDate(Tab.MAGAZINE));
            beilagenFilterBuilder.setRegionGroups(MMApp.get().getRegionGroups());
            beilagenFilterBuilder.setPdfGroup(MMApp.get().getSelectedRegionPdfGroup(), true);
            beilagenFilterBuilder.setSelectAll(true);
            beilagenFilterBuilder.prepare();
            mBeilagenFilter = beilagenFilterBuilder.build();
        }
        //init prospekt issues
        if (mProspekteFilter == null) {
            TMGSFilter.Builder prospektFilterBuilder = new TMGSFilter.Builder();
            prospektFilterBuilder.setStartDate(getMinAvailableDate(Tab.SUPPLEMENTS));
            prospektFilterBuilder.setRegionGroups(MMApp.get().getRegionGroups());
            prospektFilterBuilder.setPdfGroup(MMApp.get().getSelectedRegionPdfGroup(), true);
            prospektFilterBuilder.setSelectAll(true);
            prospektFilterBuilder.prepare();
            mProspekteFilter = prospektFilterBuilder.build();
        }

        // The delete controls start hidden, leaving mDeleteActivate as the way into delete mode.
        mDeleteActivate = root.findViewById(R.id.tmgsFilterBtnDelete);
        mDeleteActivate.setOnClickListener(this);

        mDeleteMarkAll = root.findViewById(R.id.p4p_tmgs_options_delete_select_all);
        mDeleteMarkAll.setOnClickListener(this);
        mDeleteMarkAll.setVisibility(View.INVISIBLE);

        mDeleteCancel = root.findViewById(R.id.p4p_tmgs_options_delete_cancel);
        mDeleteCancel.setOnClickListener(this);
        mDeleteCancel.setVisibility(View.INVISIBLE);

        mDeleteConfirm = root.findViewById(R.id.p4p_tmgs_options_delete_confirm);
        mDeleteConfirm.setOnClickListener(this);
        mDeleteConfirm.setVisibility(View.INVISIBLE);

        // Created after the adapter, and filled by reloadContent.
        mCurrentDocuments = new ArrayList<>();

        // Kept for the fillWith methods, which bind each new filter controller to this root.
        mRoot = root;
        return root;
    }

    @Override
    public void onFiltersChanged(TMGSFilter filter) {
        if (mCurrTab == Tab.MEINE_AUSGABEN) {
            mMainFilter = filter;
        } else if (mCurrTab == Tab.MAGAZINE) {
            mBeilagenFilter = filter;
        } else if (mCurrTab == Tab.SUPPLEMENTS) {
            mProspekteFilter = filter;
        }
        reloadContent();
    }

    @Override
    public void onResume() {
        // Listeners are registered on every resume. uiEvent refreshes the grid when the app
        // finishes initialising, downloads appear or vanish, deletions finish, or the region or
        // SSO state changes.
        super.onResume();

        //init event listener
        EventBus.register("evAppInitDone", this);
        EventBus.register("evSsoStateChanged", this);
        EventBus.register("evArchivDeleteTaskDone", this);
        EventBus.register("evOldIssuesAutoDeleteTaskDone", this);
        EventBus.register("evZipDirReady", this);
        EventBus.register("evZipDirRemoved", this);
        EventBus.register("cloudBookmarkContentUpdated", this);
        EventBus.register("evRegionChanged", this);

        // Without an app state the grid stays as it is; a later evAppInitDone can call init once
        // the state exists.
        if (App.get().getState() == null) {
            return;
        }

        init();
    }

    /**
     * One header button ends up activated: every other one is deactivated first, then the given
     * view is activated.
     */
    public void selectTabBtn(View view) {
        if (view != this.mTabMeineAusgaben) {
            this.deactivateHeaderBtn(this.mTabMeineAusgaben);
        }
        if (view != this.mTabBeilagen) {
            this.deactivateHeaderBtn(this.mTabBeilagen);
        }
        if (view != this.mTabBookmarks) {
            this.deactivateHeaderBtn(this.mTabBookmarks);
        }
        if (view != this.mTabProspekte) {
            this.deactivateHeaderBtn(this.mTabProspekte);
        }

        // aktiviere
        this.activateHeaderBtn(view);
    }

    /**
     * Adds or removes one issue; the holder's onClick then refreshes the buttons through
     * updateDeleteModeBtns.
     */
    public void setItemMarkedForDelete(Issue docObject, boolean isMarkedForDelete) {
        if (isMarkedForDelete) {
            this.mMarkedForDelete.add(docObject);
        } else {
            this.mMarkedForDelete.remove(docObject);
        }
    }

    @Override
    public boolean uiEvent(String eventName, Object payload) {
        // Events that arrive while the fragment is not attached are not handled and report false.
        if (!isAdded()) return false;

        if (eventName.equals("evAppInitDone")) {
            // A null state consumes the event without reloading; init runs only for status codes 1
            // and 2.
            AppState state = (AppState) payload;

            if (state == null) {
                return true;
            }

            if (state.getStatusCode() == 1 || state.getStatusCode() == 2) {
                init();
            }
        } else if (eventName.equals("evZipDirReady") || eventName.equals("evZipDirRemoved")) {
            // When a zip directory appears or is removed, the current tab is refilled; the else
            // branch covers MAGAZINE.
            if (mCurrTab == Tab.MEINE_AUSGABEN) {
                fillWithMeineAusgaben();
            } else if (mCurrTab == Tab.SUPPLEMENTS) {
                fillWithProspekte();
            } else {
                fillWithBeilagen();
            }
        } else if (
                eventName.equals("evArchivDeleteTaskDone")
                        || eventName.equals("evOldIssuesAutoDeleteTaskDone")
                        || eventName.equals("evRegionChanged")
                        || eventName.equals("evSsoStateChanged")) {
            // Reloads with the existing controller, then the switch replaces the controller and
            // reloads once more for the current tab.
            reloadContent();
            switch (mCurrTab) {
                case MEINE_AUSGABEN:
                    fillWithMeineAusgaben();
                    break;
                case MAGAZINE:
                    fillWithBeilagen();
                    break;
                case SUPPLEMENTS:
                    fillWithProspekte();
                    break;
                default:
            }
        }

        // The event counts as handled only while the fragment is resumed and visible.
        return isResumed() && isVisible();
    }

    /**
     * Confirm is enabled while at least one issue is marked.
     */
    protected void updateDeleteModeBtns() {
        mDeleteConfirm.setEnabled(mMarkedForDelete.size() > 0);

        ArrayList<Issue> downloadedIssues = new ArrayList<>();
        for (Issue doc : mCurrentDocuments) {
            if (App.get().getZipDirForDoc(doc).getStatus() == 3) {
                downloadedIssues.add(doc);
            }
        }

        // The label switches to unselect-all once the marks cover every downloaded issue, for
        // example 3 marks with 3 downloaded. With no downloaded issues it stays select-all.
        if (mMarkedForDelete.size() >= downloadedIssues.size() && downloadedIssues.size() != 0) {
            mDeleteMarkAll.setText(R.string.p4p_tmgs_unselect_all_issues);
        } else {
            mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
        }
    }

    /**
     * Grid adapter over the filtered, date-sorted issues. docs stays null until the first reload,
     * and getItemCount treats that as empty.
     */
    class DocAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected List<Issue> docs;

        DocAdapter() {
            // Stable ids come from issue ids, which reloadContent keeps unique.
            this.setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return this.docs == null ? 0 : docs.size();
        }

        @Override
        public long getItemId(int position) {
            return docs.get(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            // The layout resource id doubles as the view type, so onCreateViewHolder inflates it
            // directly and each holder learns its type from it.
            Issue pdf = this.docs.get(position);
            if (MMApp.get().isMainDoc(pdf)) {
                return R.layout.downloads_main_item;
            } else {
                return R.layout.downloads_supplement_item;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DocViewHolder pdv = (DocViewHolder) holder;
            // The bounds check skips binding for a position the current list does not have.
            if (position < docs.size()) {
                pdv.setup(this.docs.get(position));
                // Edit state is bound after setup, because setupEditMode reads the zip status that
                // setup fetched.
                pdv.setupEditMode(isDeleteModeActive(), itemMarkedForDelete(this.docs.get(position)));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View pdfv = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new DocViewHolder(pdfv, viewType);
        }

        /**
         * Filter type 1 keeps issues the user has access to or that are free, and type 3 keeps
         * issues whose zip status is not 0; any other type gives an empty list. An empty input
         * skips the filter lookup.
         */
        protected void docs(ArrayList<Issue> updatedDocs) {
            List<Issue> theDocs = new ArrayList<>();
            if (updatedDocs.size() > 0) {
                switch (mFilterController.getCurrentFilter().getType()) {
                    case 1:
                        // alle zugänglichen Ausgaben
                        for (Issue doc : updatedDocs) {
                            if (MMApp.get().hasDocAccess(doc) || doc.isFree()) {
                                theDocs.add((doc));
                            }
                        }
                        break;
                    case 3:
                        // nur Ausgaben mit lokalem Zip
                        for (Issue doc : updatedDocs) {
                            ZipDir zip = App.get().getZipDirForDoc(doc);
                            if (zip.getStatus() != 0) {
                                theDocs.add(doc);
                            }
                        }
                        break;
                }
            }
            // Sorting with Issue.DATE_ORDER on every update keeps the HashMap order from
            // reloadContent out of the grid.
            Collections.sort(theDocs, Issue.DATE_ORDER);
            this.docs = theDocs;
        }
    }

    /**
     * One grid cell bound to an issue. It listens for thumb callbacks and for its issue's zip
     * event, so the progress overlay and marks follow the download state.
     */
    class DocViewHolder extends RecyclerView.ViewHolder implements ThumbListener, EventListener, View.OnClickListener {
        protected ImageView mCover;
        protected TextView mPdfNameText;
        protected TextView mPdfDateText, mPdfDateText2, mPdfDateText3;
        protected TextView mPdfSizeText;
        protected TextView mProgressText;
        protected ProgressBar mProgressBar;
        protected View mOverlay;
        protected View mDeleteMark, mDownloadMark, mFreeIssueMark, mHasMerkMark;
        protected Thumb mThumb;
        protected Issue mDoc;
        protected ZipDir mZip;
        protected int mType;

        protected View mRoot;
        protected String mZipDirEventName;
        protected ArchivedDocument mArchivedDoc;

        /**
         * Supplement covers load through Glide. The cover first gets a fixed frame from dimension
         * resources and is made transparent, so a recycled cell shows no stale image at a wrong
         * size while loading.
         */
        public void loadCoverWithAdjustedFrame(boolean overwriteThumb) {
            ViewGroup.LayoutParams currentParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dlRhpfCoverWidth), getResources().getDimensionPixelSize(R.dimen.dlLeoCoverHeight));
            mCover.setLayoutParams(currentParams);
            mCover.setAlpha(0f);

            String imageUrl = mDoc.getImageUrl(overwriteThumb);
            // The last-modified time serves as the cache signature, so a changed issue gets a
            // fresh cover instead of the cached one.
            String signature = Long.toString(mDoc.getLastModified().getTime());
            RequestListener<Bitmap> listener = new RequestListener<Bitmap>() {
                @Override
                public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    mCover.setLayoutParams(params);
                    mCover.animate().alpha(1f);
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // On failure the cover stays transparent; returning false leaves Glide's
                    // default failure handling in place.
                    return false;
                }
            };
            RequestBuilder<Bitmap> request = Glide.with(getMainActivity()).asBitmap();
            request.load(imageUrl);
            request.listener(listener);
            // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so the image keeps its source
            // size. DiskCacheStrategy.ALL caches both the source data and the decoded result.
            request.signature(new ObjectKey(signature))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .into(mCover);
        }

        public void setup(Issue doc) {
            mDoc = doc;
            // Set on every bind, so a recycled holder keeps no archived doc of an earlier issue.
            mArchivedDoc = mDoc instanceof ArchivedDocument ? (ArchivedDocument) doc : null;

            // Each bind registers for the issue's own event name, which uiEvent compares against
            // to pick up zip changes.
            mZipDirEventName = mDoc.getEventName();
            EventBus.register(mZipDirEventName, this);

            // The zip state is fetched before the cover and texts, since the size text, the free
            // mark and the later edit mode depend on its status.
            mZip = App.get().getZipDirForDoc(mDoc);
            setupZipState(mZip);

            // Supplement items load their cover through Glide and main items through ThumbCache.
            if (mType == R.layout.downloads_supplement_item) {
                loadCoverWithAdjustedFrame(true);
            } else {
                loadThumb(true);
            }

            mPdfNameText.setText(MMApp.get().formatRegionGroupName(mDoc.getRegionGroupId()));

            // The size is shown only for status 3, the downloaded state.
            if (mZip.getStatus() == 3) {
                mPdfSizeText.setText(DateFormatter.formatSizeMb(mDoc.getSize()));
                mPdfSizeText.setVisibility(View.VISIBLE);
            } else {
                mPdfSizeText.setVisibility(View.GONE);
            }

            if (mType == R.layout.downloads_supplement_item) {
                if (MMApp.get().isProspekte(mDoc)) {
                    Date start = mDoc.getDate();
                    Date end = mDoc.getEndDate();

                    // A Prospekte issue without an end date shows one full date; otherwise start
                    // and end appear on two lines.
                    if (end == null) {
                        mPdfDateText.setText(DateFormatter.fullDateFormat.format(start));
                    } else {
                        mPdfDateText.setText(String.format("%s -\n%s",
                                DateFormatter.fullDateFormat.format(start),
                                DateFormatter.fullDateFormat.format(end)));
                    }
                } else {
                    mPdfDateText.setText(DateFormatter.shortDateFormat.format(mDoc.getDate()));
                }
            } else {
                // Main items split the date into weekday, day-month and year views.
                mPdfDateText.setText(DateFormatter.formatWeekday(mDoc.getDate()));
                mPdfDateText2.setText(DateFormatter.formatDayMonth(mDoc.getDate()));
                mPdfDateText3.setText(DateFormatter.formatYear(mDoc.getDate()));
            }

            // The free mark appears for free issues that are not yet downloaded; a layout may lack
            // that view, hence the null checks.
            if (MMApp.get().isFreeIssue(mDoc) && mZip.getStatus() != 3) {
                if (mFreeIssueMark != null) {
                    mFreeIssueMark.setVisibility(View.VISIBLE);
                }
            } else {
                if (mFreeIssueMark != null) {
                    mFreeIssueMark.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * cover wird erst mal nicht gesetzt.
         */
        public DocViewHolder(View v, int type) {
            super(v);
            mRoot = v;
            // The whole cell is the click target; onClick decides by delete mode and zip status.
            this.mRoot.setOnClickListener(this);

            mCover = v.findViewById(R.id.dlItemCoverImg);
            mPdfNameText = v.findViewById(R.id.dlItemPdfNameText);
            mPdfSizeText = v.findViewById(R.id.dlItemPdfDocSizeText);
            mPdfDateText = v.findViewById(R.id.dlItemPdfDateText);
            mPdfDateText2 = v.findViewById(R.id.dlItemPdfDateText2);
            mPdfDateText3 = v.findViewById(R.id.dlItemPdfDateText3);

            this.mProgressText = v.findViewById(R.id.dlItemDownloadProgressText);
            this.mProgressBar = v.findViewById(R.id.dlItemDownloadProgressBar);
            this.mOverlay = v.findViewById(R.id.dlItemDownloadLayer);

            this.mDeleteMark = v.findViewById(R.id.dlItemDeleteMark);
            this.mDownloadMark = v.findViewById(R.id.dlItemDownloadMark);
            this.mFreeIssueMark = v.findViewById(R.id.dlItemFreeMark);
            this.mHasMerkMark = v.findViewById(R.id.dlItemHasMerkMark);

            // The type, which is the layout resource id, selects Glide or thumb loading and the
            // date format in setup.
            this.mType = type;
        }

        /**
         * Main items get their cover from ThumbCache, keyed by image url and last-modified time;
         * the cache reports back through thumbAvailable when the image arrives later.
         */
        public void loadThumb(boolean overwriteThumb) {
            mRoot.setTag(this);

            mThumb = ThumbCache.getInstance().getThumb(mDoc.getImageUrl(overwriteThumb), Long.toString(mDoc.getLastModified().getTime()), this);
            Bitmap thumbImage = mThumb.getBitmap();

            // Bild nicht geladen, initial: alpha 0
            if (thumbImage == null) {
                // While no bitmap is ready the cover stays transparent, and thumbAvailable fades
                // it in later.
                mCover.setAlpha(0f);
            }

            mCover.setImageBitmap(thumbImage);
        }

        @Override
        public void onClick(View view) {
            // In delete mode a tap toggles the mark on downloaded issues only, and never opens or
            // downloads anything.
            if (isDeleteModeActive()) {
                if (this.mZip.getStatus() == 3) {
                    setItemMarkedForDelete(mDoc, !itemMarkedForDelete(mDoc));
                    this.setupEditMode(true, itemMarkedForDelete(mDoc));
                    updateDeleteModeBtns();
                }
                return;
            }

            // A downloaded issue opens in the reader, unless its archived document has an update
            // and update checks are enabled; then the update popup is shown instead.
            if (mZip.getStatus() == 3) {
                // show dialog if Update if available
                if (mArchivedDoc != null && mArchivedDoc.isUpdateAvailable() && DeviceIdentity.isUpdateCheckEnabled()) {
                    issueUpdatePopupShow(this.mArchivedDoc, this.mZip);
                    return;
                }
                getMainActivity().openReader(mDoc, -1, false);
            } else if (mZip.getStatus() == 0) {
                // For a status-0 issue, a tap with access starts a download, but does nothing
                // without a network; without access the buy screen opens. Taps in states 1 and 2
                // do nothing.
                if (MMApp.get().hasDocAccess(mDoc)) {
                    if (getMainActivity().noNetwork()) {
                        return;
                    }
                    App.get().downloadDoc(mDoc);
                } else {
                    getMainActivity().showBuyFragment(mDoc);
                }
            }
        }

        /**
         * The delete mark is visible only for downloaded issues in delete mode. Other items reset
         * both visibility and activation, so a recycled cell keeps no old mark.
         */
        public void setupEditMode(boolean isInDelete, boolean isMarkedForDelete) {
            if (mZip.getStatus() == 3) {
                this.mDeleteMark.setVisibility(isInDelete ? View.VISIBLE : View.INVISIBLE);
                this.mDeleteMark.setActivated(isMarkedForDelete);
            } else {
                this.mDeleteMark.setVisibility(View.INVISIBLE);
                this.mDeleteMark.setActivated(false);
            }
        }

        /**
         * Maps the zip status onto the overlay, progress views and download mark; a status other
         * than 0 to 3 leaves the views as they were.
         */
        protected void setupZipState(ZipDir zip) {
            this.mZip = zip;

            switch (this.mZip.getStatus()) {
                case 3:
                    // heruntergeladen
                    if (mArchivedDoc != null && mArchivedDoc.isUpdateAvailable()) {
                        mDownloadMark.setVisibility(View.VISIBLE);
                    } else {
                        mDownloadMark.setVisibility(View.INVISIBLE);
                    }

                    this.mOverlay.setVisibility(View.INVISIBLE);
                    break;

                case 1:
                case 2:
                    // Download läuft
                    ZipDownload download = mZip.getDownload();
                    // Without a download object the bar shows 0 of 1000, that is an empty bar.
                    if (download == null) {
                        this.mProgressText.setText(FormatUtil.formatProgress(0, 1000));
                        this.mProgressBar.setMax(1000);
                        this.mProgressBar.setProgress(0);
                    } else {
                        this.mProgressText.setText(FormatUtil.formatProgress(download.getProgress(), download.getProgressMax()));
                        this.mProgressBar.setMax(download.getProgressMax());
                        this.mProgressBar.setProgress(download.getProgress());
                    }
                    this.mProgressText.setVisibility(View.VISIBLE);
                    this.mProgressBar.setVisibility(View.VISIBLE);
                    this.mProgressBar.invalidate();

                    this.mOverlay.setVisibility(View.VISIBLE);
                    this.mDownloadMark.setVisibility(View.INVISIBLE);
                    break;

                case 0:
                    // nicht heruntergeladen
                    this.mOverlay.setVisibility(View.INVISIBLE);
                    this.mDownloadMark.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        @Override
        public boolean thumbAvailable(Thumb thumb) {
            // Callbacks for a thumb the holder no longer shows, after it was recycled to another
            // issue, are ignored and return false.
            if (thumb != this.mThumb) {
                return false;
            }

            Bitmap thumbImage = thumb.getBitmap();
            mCover.setImageBitmap(thumbImage);
            if (thumbImage != null) {
                mCover.animate().alpha(1f);
            }
            return true;
        }

        public void thumbError(Thumb thumb, int errorCode) {
            // On error the cover is cleared; its alpha stays as loadThumb left it.
            mCover.setImageBitmap(null);
        }

        @Override
        public boolean uiEvent(String eventName, Object payload) {
            // The payload of the issue's zip event is its updated ZipDir, which refreshes the
            // overlay and progress views.
            if (eventName.equals(mZipDirEventName)) {
                mZip = (ZipDir) payload;
                this.setupZipState(mZip);
                return true;
            }

            return false;
        }
    }

    /**
     * Removes issues on a background thread: first from the archive and through abo(), then each
     * issue's zip directory and cloud bookmarks.
     */
    class DeleteDocsTask extends DocumentBackgroundTask {

        public DeleteDocsTask(Collection<Issue> c, Dialog pd) {
            super(c, null);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // delete from archiv, download liste und favorit liste
            App.get().archive().deleteDocs(mDocs);
            App.get().abo().removeIssues(mDocs);

            // Each issue is handled in its own try block, so a failure on one issue does not stop
            // the remaining deletions.
            for (int i = 0; i < mDocs.size(); i++) {
                try {
                    Issue doc = mDocs.get(i);
                    App.get().getZipDirForDoc(doc).delete();
                    CloudBookmarks.get().removeAllForPdf(doc.getId());
                } catch (Throwable t) {
                }
            }

            // The result type is Void, so null is the only value to return.
            return null;
        }
    }
}
