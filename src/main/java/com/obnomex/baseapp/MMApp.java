/*
 * Extends the shared application base with region, supplement and prospectus handling for an
 * issue-based PDF reader. setupRegionals splits the catalog's pdf groups by code prefix into
 * regional groups, a Beilagen group and a Prospekte group, and the chosen region is kept in
 * preferences by its code and id. Access decisions add DocAccessChecker instances to the abo
 * model: Beilagen and Prospekte issues borrow access from a same-day main issue, and main issues
 * gain access from same-day external-abo entries. downloadDoc and the setupAutoOpen methods record
 * one pending open target in shared fields, and onZipDownloadCompleted consumes it when the
 * matching zip directory finishes. TmgsCallback routes search and bookmark clicks to the main
 * activity, and the remaining methods wrap preferences, configuration parameters and date
 * formatting.
 */
package com.obnomex.baseapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.SparseArray;
import android.webkit.WebView;

import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.baseapp.audio.MMMediaBrowserService;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdMigrationTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.BuildConfig;
import com.obnomex.p4p.OldIssuesCleanupTask;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.Archive;
import com.obnomex.p4p.model.DocAccessChecker;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PriceItem;
import com.obnomex.p4p.model.Publication;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSSearch;
import com.obnomex.p4p.tmgs.TmgsAppCallback;
import com.obnomex.p4p.tmgs.TmgsArticleClick;
import com.obnomex.p4p.tmgs.TmgsBaseCallback;
import com.obnomex.p4p.tmgs.TmgsBookmark;
import com.obnomex.p4p.tmgs.TmgsSearchFragment;
import com.obnomex.pushlib.GcmPushManager;
import com.obnomex.util.zip.download.ZipDir;
import com.obnomex.util.zip.download.ZipDownload;

import de.berlinerzeitung.areader.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import androidx.core.content.ContextCompat;

import org.apache.commons.lang3.time.DateUtils;

import org.json.JSONArray;

/**
 * Abstract: subclasses supply the SSO and platform identifiers declared below, and they must
 * assign mTMGSAppCallback before use, because onArchivModelLoaded, onAppActivated and
 * onAppDeactivated pass or call it without a null check.
 */
public abstract class MMApp extends App implements EventListener {
    public static final String TAG = "MM_" + MMApp.class.getSimpleName();
    public static final boolean DBG = false;
    public static final String AGB_KEY = "termsOfUse";
    public static final String FAQ_KEY = "faq";
    public static final String TUTORIAL_KEY = "TutorialUrl";
    public static final String WELCOME_BOARDING_KEY = "WelcomeUrl";
    public static final String DATENSCHUTZ_KEY = "privacy";
    public static final String IMPRESSUM_KEY = "impressum";

    /**
     * Groups are classified by code prefix: codes starting with GROUP_CODE_PREFFIX_MAGAZINES are
     * Beilagen (isBeilagen), codes starting with GROUP_CODE_PREFFIX_BEILAGE are Prospekte
     * (isProspekte), and every other code, including a null one, counts as a main or regional
     * group. DEFAULT also marks the group that hasDocAccess's extended-entry fallback applies to.
     */
    public static final String GROUP_CODE_DEFAULT = "DEFAULT";
    public static final String GROUP_CODE_PREFFIX_MAGAZINES = "BLG";
    public static final String GROUP_CODE_PREFFIX_BEILAGE = "PRP";
    /**
     * Returned by getSelectedRegionCode when no region code was ever stored;
     * getSelectedRegionPdfGroup then falls back to the first region group.
     */
    public static final String GROUP_CODE_NOT_SET = "NOT_SET";

    public static final String MAIN_EDITION_SHORT_CODE = GROUP_CODE_DEFAULT;
    /**
     * Posted by setSelectedRegionPdfGroup with the newly selected Publication as its data.
     */
    public static final String EV_REGION_CHANGED = "evRegionChanged";
    public static final String EV_SSO_USER_INFO_UPDATED = "evSsoUserInfoUpdated";
    public static final String EV_OPENED_READER = "evOpenedReader";
    public static final String EV_TRIAL_ABO_ACTIVATED = "evTrialAboActivated";
    /**
     * Set once by requestNotificationPermission so that the system permission prompt is requested
     * at most once per installation.
     */
    public static final String PREFS_NOTIFICATION_PERMISSION_SHOWN = "prefNotificationPermissionShown";

    protected static final String PREF_GA_ENABLED = "prefGaEnabled";
    protected static final String PREF_NEW_ISSUE_PUSH_ENABLED = "prefNewIssuePushEnabled";
    protected static final String PREF_NEWSTICKER_PUSH_ENABLED = "prefNewstickerPushEnabled";
    /**
     * Read by OldIssuesDeleteTask through oldIssuesAutoDeleteExludeBookmarkedEnabled; when true,
     * issues that have cloud bookmarks survive the cleanup. It defaults to false.
     */
    public static final String PREF_AUTO_DELETE_OLD_PDFS_EXCLUDE_BOOKMARKED_ISSUES = "autodelete_exclude_bookmarked_issues";

    public static final String PREF_SSO_USER_EMAIL = "prefSsoUserEmail";
    /**
     * The stored region code is what getSelectedRegionPdfGroup matches against. The id under
     * PREF_SELECTED_REGION_PDFGROUP_ID is written next to it and refreshed by setupRegionals
     * whenever a catalog group carries the same code.
     */
    private static final String PREF_SELECTED_REGION_CODE = "selectedRegionCode";
    public static final String PREF_SELECTED_REGION_PDFGROUP_ID = "selectedRegionPdfGroupId";
    protected TmgsAppCallback mTMGSAppCallback = null;
    /**
     * Provisional region picked through the ev_temp_region_changed event, separate from the
     * persisted selection; getTmpRegion fills it lazily from the selected region.
     */
    private Publication mTmpRegion;
    /**
     * Replaced as a whole by setupRegionals on each catalog setup and empty until then, so region
     * lookups before setup find nothing.
     */
    protected List<Publication> mRegionGroups = new ArrayList<>();
    /**
     * When several visible groups share the prefix, setupRegionals keeps the last one in catalog
     * order; the field stays null until a visible group is found.
     */
    protected Publication mBeilageGroup = null;
    protected Publication mProspekteGroups = null;
    /**
     * Registered on the abo model by onAboModelLoaded and restoreAbos. It grants access in two
     * cases: a main issue on the same day as an external-abo entry, and a Beilagen issue whose
     * same-day main issue the abo grants. Both methods are synchronized on the checker, so the
     * cache below is never read while it is being written.
     */
    protected DocAccessChecker mMMDocAccessFilter = new DocAccessChecker() {
        // Access keys remembered per issue id when hasDocAccess grants access; getAccessKeys reads
        // them back, and entries are never removed.
        SparseArray<String[]> accessIdsByDocId = new SparseArray<>();

        @Override
        public synchronized boolean hasDocAccess(Issue doc) {
            if (isMainDoc(doc)) {
                try {
                    for (AboModel.AboEntry entry : abo().getEntries()) {
                        // isSameDay compares calendar days, not instants: an entry stamped 07.02
                        // at 08:00 still matches an issue dated 07.02 at 00:00.
                        if (PriceItem.isExtAboProduct(entry.getProductId())) {
                            if (DateUtils.isSameDay(entry.getDate(), doc.getDate())) {
                                PriceItem item = doc.getPublication().getPriceItem(false);
                                // Access is granted even when the publication has no price item;
                                // in that case nothing is cached and getAccessKeys later returns
                                // an empty array for this issue.
                                if (item != null) {
                                    accessIdsByDocId.put(doc.getId(), new String[]{item.getProductId()});
                                }
                                return true;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            if (isBeilagen(doc)) {
                try {
                    // plus beilagen logik

                    if (doc.getProperty("public") != null && doc.getProperty("public").equals("true")) {
                        return true;
                    }

                    // A Beilagen issue that carries its own price items is not unlocked through a
                    // main issue here; any other checkers on the abo model decide its access.
                    if (doc.getPriceItems().size() > 0) {
                        return false;
                    }

                    // Scans every catalog issue of the same date, across regions, and the first
                    // main issue the abo grants supplies the keys. If no such main issue exists,
                    // the method ends with false.
                    for (Issue mainDoc : getState().getCatalog().getIssuesForDate(doc.getDate())) {
                        if (isMainDoc(mainDoc)) {
                            if (abo().hasDocAccess(mainDoc)) {
                                String[] accessIds = abo().getAccessKeys(mainDoc);
                                // Cached under the beilage's own id, so getAccessKeys finds it.
                                accessIdsByDocId.put(doc.getId(), accessIds);
                                return true;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            return false;
        }

        @Override
        public synchronized String[] getAccessKeys(Issue doc) {
            // Returns only what hasDocAccess cached, so it is meaningful only after hasDocAccess
            // has granted access to that issue.
            String[] accessIds = accessIdsByDocId.get(doc.getId());

            if (accessIds != null) return accessIds;

            return new String[0];
        }
    };

    /**
     * Shared date formatters in the default locale; mIssueSdf prefixes the weekday name, mLeoSdf
     * gives e.g. 07.02.2019, and mProspekteSimplifiedSdf drops the year, e.g. 07.02., for the
     * start of a date range.
     */
    SimpleDateFormat mIssueSdf = new SimpleDateFormat("EEEE, dd.MM.yyyy");
    SimpleDateFormat mLeoSdf = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat mProspekteSimplifiedSdf = new SimpleDateFormat("dd.MM.");
    /**
     * Filled in by formatDateWithAusgabe with one formatted date or with a start and an end date.
     */
    String mProspekteFormatSingleDate = "Ausgabe vom %s";
    String mProspekteFormatDoubleDate = "Ausgabe vom %s - %s";

    /**
     * Asks for the notification permission at most once. The flag is committed before the request,
     * so a dismissed dialog, an exception or a missing activity still count as the single attempt.
     */
    @SuppressLint("ApplySharedPref")
    public void requestNotificationPermission(Activity activity) {
        SharedPreferences prefs = App.getPreferences();
        if (prefs.getBoolean(PREFS_NOTIFICATION_PERMISSION_SHOWN, false)) return;
        prefs.edit().putBoolean(PREFS_NOTIFICATION_PERMISSION_SHOWN, true).commit();
        try {
            // An exception here or in the permission check is printed and skips the request, while
            // the flag stays set.
            GcmPushManager.getInstance();
            // The runtime notification permission exists only from Android 13 (TIRAMISU) on; older
            // versions send no request.
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // The user's answer arrives in the activity's onRequestPermissionsResult under
                    // this request code.
                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 192837);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After the base settings load, the device identity is pinned to German as both the only
     * supported language and the current language.
     */
    @Override
    protected void afterInitSettings() {
        super.afterInitSettings();

        DeviceIdentity.getInstance().setSupportedLanguages(new String[]{"de"});
        DeviceIdentity.getInstance().setLanguage("de");
    }

    /**
     * Per-build identifiers and SSO endpoints and credentials that each concrete app subclass must
     * return; nothing in this class reads them directly.
     */
    public abstract String getFBApplicationId();

    public abstract String getGoogleApplicationId();

    public abstract String getAppleApplicationId();

    public abstract String getAppCenterApplicationId();

    public abstract String getSSOAuthorizationToken();

    public abstract String getSSOBasicAuthLogin();

    public abstract String getSSOBasicAuthPass();

    public abstract String getSSOEntitlementsEndpoint();

    public abstract String getSSOSocialAccountCreationEndpoint();

    public abstract String getSSOSocialAuthorizationEndpoint();

    public abstract String getSSOPaymentsRegistrationEndpoint();

    public abstract String getSSOIAPAppId();

    public abstract String getSSOXTokenId();

    public abstract String getSSOXClientId();

    public abstract String getSSOXClientPassword();

    public abstract String getSSOEntitlementId();

    /**
     * Prefixes every external-abo product id with "ExtAbo_", writing into the array returned by
     * the base class; for example, an external-abo id X is reported as ExtAbo_X while other ids
     * pass through unchanged.
     */
    @Override
    public String[] getProductsForTracking(Issue doc) {
        String[] productIds = super.getProductsForTracking(doc);

        for (int i = 0; i < productIds.length; i++) {
            if (PriceItem.isExtAboProduct(productIds[i])) {
                productIds[i] = "ExtAbo_" + productIds[i];
            }
        }

        return productIds;
    }

    /**
     * Reads the email and password kept under a separate preferences file; missing keys yield
     * empty strings. The result always has two slots: index 0 holds the email and index 1 the
     * password.
     */
    public String[] getSSOCredentialFromOldApp() {
        String[] ret = new String[2];

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        String email = prefs.getString("user_email", "");
        String password = prefs.getString("user_password", "");
        ret[0] = email;
        ret[1] = password;
        return ret;

    }

    /**
     * Fixed process name the base class uses to recognise the main process.
     */
    @Override
    protected String getAppMainProcessName() {
        return "de.berlinerzeitung.areader";
    }

    /**
     * Needs a current activity to hide the blocking progress dialog. Only when the app-id state is
     * 3 is it moved to 1 and app initialisation fired again; any other state is left as it is.
     */
    @Override
    public void appIdUnregisterCompleted(boolean success) {
        getCurrActivity().hideBlockingProgressDialog();

        if (getState().getAppIdState() == 3) {
            getState().setAppIdState(1);
            fireAppInit();
        }
    }

    @Override
    public synchronized void appIdGetOldIdFromUserOrUnregister(String email) {
        new AppIdMigrationTask(getState()).execute((Void) null);
    }

    /**
     * Handles only ev_temp_region_changed, whose data must be an Integer pdf group id; an unknown
     * id falls back to the persisted region. Every event returns true.
     */
    @Override
    public boolean uiEvent(String key, Object data) {
        if (key.equals("ev_temp_region_changed")) {
            mTmpRegion = get().getState().getCatalog().getPdfGroup((Integer) data);
            if (mTmpRegion == null) {
                mTmpRegion = get().getSelectedRegionPdfGroup();
            }
        }
        return true;
    }

    /**
     * Casts the base singleton, so it requires the running application object to be an MMApp
     * subclass.
     */
    public static MMApp get() {
        return (MMApp) App.get();
    }

    /**
     * Search and bookmark support is started through the app callback once the archive is loaded,
     * because hasXmlFeatures returns true here.
     */
    @Override
    protected void onArchivModelLoaded(Archive model) {
        super.onArchivModelLoaded(model);
        if (hasXmlFeatures()) {
            TMGSManager.init(mTMGSAppCallback);
        }
    }

    /**
     * After the base handling, the access filter is added to the freshly loaded model and a
     * doc-access update is fired so that listeners re-evaluate access with the filter in place.
     */
    @Override
    protected void onAboModelLoaded(AboModel model) {
        super.onAboModelLoaded(model);

        new SsoEntitlementCheck();
        model.addDocAccessChecker(mMMDocAccessFilter);
        fireDocAccessUpdated();
    }

    /**
     * Keeps the supplement issues that belong to the given group and can be opened. An issue with
     * a pdfPlaces property is kept only if one of its comma-separated ids equals the group id.
     * Issues without that property are kept for any group, in their archived form.
     */
    private List<Issue> filterDocsFromSuplements(Vector<Issue> docList, Publication group) {
        List<Issue> filteredDocs = new ArrayList<>();
        Archive archive = App.get().archive();

        // check for pdfPlaces
        for (int i = 0; i < docList.size(); i++) {
            String pdfPlacesStr = docList.get(i).getProperty("pdfPlaces");
            if (pdfPlacesStr != null) {
                String[] pdfGroupsStr = pdfPlacesStr.split(",");
                for (int j = 0; j < pdfGroupsStr.length; j++) {
                    int pdfGrpId = 0;
                    try {
                        // Entries that do not parse are skipped. Example: with pdfPlaces "12, x,
                        // 7" and group id 7, "12" does not match, "x" is skipped, and "7" matches
                        // after trimming.
                        pdfGrpId = Integer.valueOf(pdfGroupsStr[j].trim());
                    } catch (Exception e) {
                        continue;
                    }
                    if (group.getId() == pdfGrpId) {
                        // Abo-only issues need abo access; other issues need
                        // isSupplementDocPurchasable. Either way the list loop stops at the first
                        // matching id, so one issue is added at most once.
                        if (!docList.get(i).isAboOnly() ? isSupplementDocPurchasable(docList.get(i)) : App.get().abo().hasDocAccess(docList.get(i))) {
                            filteredDocs.add(docList.get(i));
                        }
                        break;
                    }
                }
            } else {
                // Without pdfPlaces the same access rules apply, but the archive's copy of the
                // issue is added instead of the catalog entry.
                if (docList.get(i).isAboOnly()) {
                    if (abo().hasDocAccess(docList.get(i))) {
                        filteredDocs.add(archive.getArchivedIssue(docList.get(i)));
                    }
                } else {
                    if (isSupplementDocPurchasable(docList.get(i))) {
                        filteredDocs.add(archive.getArchivedIssue(docList.get(i)));
                    }
                }
            }
        }
        return filteredDocs;
    }

    /**
     * The catalog state is returned unchanged. Outside setup mode, and only when an activity is
     * current, the old-issue cleanup is posted to the UI thread before it starts and the
     * preferred-version cleanup is started directly.
     */
    @Override
    public AppState processPdfPlaces(AppState state) {
        if (!state.isSetupMode()) {

            if (getCurrActivity() != null) {
                getCurrActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new OldIssuesDeleteTask().executeOnP4PExecutor((Void) null);
                    }
                });

                new PreferredVersionCleanupTask().execute();
            }
        }

        return state;
    }

    /**
     * Picks installed issues to delete. Issues dated before the cutoff go first, and issues with a
     * PDF file last modified before the cutoff follow. Both paths skip bookmarked issues when the
     * exclusion preference is on.
     */
    protected class OldIssuesDeleteTask extends OldIssuesCleanupTask {
        @Override
        protected List<Issue> getDocsToRemove(Date keepNewerDate, int keepNewerDateOffsetDays) {
            List<Issue> ret = new ArrayList<>(App.get().archive().getAllIssues());

            // Sorting by date makes the returned list come out in date order.
            Collections.sort(ret, Issue.BY_DATE);
            List<Issue> docsToRemove = new ArrayList<>();
            Calendar cmp = Calendar.getInstance();
            cmp.setTime(keepNewerDate);
            cmp.add(Calendar.DAY_OF_MONTH, -keepNewerDateOffsetDays);
            Date cutoffDate = cmp.getTime();
            boolean delExcludeBookmarkedIssues = MMApp.get().oldIssuesAutoDeleteExludeBookmarkedEnabled();

            for (Issue issue : ret) {
                ZipDir zipDir = getZipDirForDoc(issue);
                // only installed docs can be removed
                if (zipDir.getState() == 3) {
                    // An issue without a date skips this branch and can only be removed through
                    // the age of its PDF files.
                    if (issue.getDate() != null && issue.getDate().before(cutoffDate)) {
                        if (delExcludeBookmarkedIssues && pdfHasBookmarks(issue.getId())) {
                            continue;
                        }
                        docsToRemove.add(issue);
                        continue;
                    }
                    // Only files whose names match the issue id with a pdf extension are checked;
                    // each one modified before the cutoff adds the issue to the result.
                    for (File file : zipDir.listFiles(String.valueOf(issue.getId()), "pdf")) {
                        if (new Date(file.lastModified()).before(cutoffDate)
                                && (!delExcludeBookmarkedIssues || !pdfHasBookmarks(issue.getId()))) {
                            docsToRemove.add(issue);
                        }
                    }
                }
            }

            return docsToRemove;
        }
    }

    /**
     * Session start and end are forwarded to the callback, which therefore must already be
     * assigned.
     */
    @Override
    protected void onAppActivated() {
        mTMGSAppCallback.appSessionStarted();
    }

    @Override
    protected void onAppDeactivated() {
        mTMGSAppCallback.appSessionEnded();
    }

    /**
     * Rebuilds the region list from the catalog. Groups are classified by code prefix and hidden
     * Prospekte or Beilagen groups are not stored, while regional groups are kept even when
     * hidden. The stored region id is refreshed for the group whose code matches the saved code.
     */
    @Override
    public AppState setupRegionals(AppState state) {
        List<Publication> regionalGroups = new ArrayList<>();
        List<Publication> groupsList = state.getCatalog().getPdfGroups();

        String selectedRegionPdfGroupCode = getSelectedRegionCode();

        for (int i = 0; i < groupsList.size(); i++) {
            String currGroupCode = groupsList.get(i).getCode();
            if (currGroupCode == null) {
                currGroupCode = "";
            }
            Publication currPublication = groupsList.get(i);
            // The comparison ignores case, and a null code is treated as empty, so it can never
            // match the NOT_SET default.
            if (currGroupCode.equalsIgnoreCase(selectedRegionPdfGroupCode)) {
                editPreferences().putInt(PREF_SELECTED_REGION_PDFGROUP_ID, currPublication.getId()).commit();
            }

            if (currGroupCode.startsWith(GROUP_CODE_PREFFIX_BEILAGE)) {
                if (!groupsList.get(i).isHidden()) {
                    mProspekteGroups = groupsList.get(i);
                }
            } else if (currGroupCode.startsWith(GROUP_CODE_PREFFIX_MAGAZINES)) {
                if (!groupsList.get(i).isHidden()) {
                    mBeilageGroup = groupsList.get(i);
                }
            } else {
                regionalGroups.add(groupsList.get(i));
            }
        }

        // Regional groups are ordered by name unless a subclass overrides sortGroupsByName; index
        // 0 of this list is the fallback region everywhere in this class.
        if (sortGroupsByName()) {
            Collections.sort(regionalGroups, Publication.BY_NAME);
        }
        mRegionGroups = regionalGroups;

        return state;
    }

    /**
     * Override hook; returning false keeps regional groups in catalog order.
     */
    public boolean sortGroupsByName() {
        return true;
    }

    public boolean isProspekte(Issue d) {
        return isProspekte(d.getPublication());
    }

    /**
     * A null group or a null code counts as not Prospekte, so such issues are treated as main
     * issues by isMainDoc.
     */
    public boolean isProspekte(Publication group) {
        return group != null && (group.getCode() != null) && group.getCode().startsWith(GROUP_CODE_PREFFIX_BEILAGE);
    }

    public boolean isBeilagen(Issue d) {
        return isBeilagen(d.getPublication());
    }

    public boolean isBeilagen(Publication group) {
        return group != null && (group.getCode() != null) && group.getCode().startsWith(GROUP_CODE_PREFFIX_MAGAZINES);
    }

    /**
     * Main issues are everything that is neither Beilagen nor Prospekte, including groups without
     * a code.
     */
    public boolean isMainDoc(Issue d) {
        return !isBeilagen(d) && !isProspekte(d);
    }

    public boolean isMainGroup(Publication group) {
        return !isBeilagen(group) && !isProspekte(group);
    }


    /**
     * Lazily defaults to the persisted region, and can stay null when no region groups exist.
     */
    public Publication getTmpRegion() {
        if (mTmpRegion == null) {
            mTmpRegion = getSelectedRegionPdfGroup();
        }
        return mTmpRegion;
    }

    /**
     * Resets the provisional region to the persisted one and posts the event that uiEvent handles,
     * with the group id as data. Nothing is posted when no region is selected.
     */
    public void resetTmpRegion() {
        Publication selectedGroup = getSelectedRegionPdfGroup();
        mTmpRegion = selectedGroup;
        if (selectedGroup == null) {
            return;
        }
        EventBus.post("ev_temp_region_changed", selectedGroup.getId());
    }

    /**
     * Completes at most one pending open for each finished download. Branches are checked in
     * order: cloud bookmark, plain issue, then article. Each acts only when the finished zip
     * directory's name equals the stored name, and otherwise leaves the pending state for later
     * downloads.
     */
    @Override
    public void onZipDownloadCompleted(ZipDownload zipDownload) {
        // Another screen (the archive grid's PdfTestActivity) opens nothing: each branch then fails
        // in its try and drops the pending open.
        final MainActivity activity = getCurrActivity() instanceof MainActivity ? (MainActivity) getCurrActivity() : null;
        // setupAutoOpenCloudBookmark fills the issue, the name and the bookmark together, so this
        // branch is taken first, and the plain-issue branch below is reached only when no bookmark
        // is pending.
        if (mAutoOpenDoc != null && mAutoOpenDocName != null && mAutoOpenCloudBookmark != null) {
            try {
                if (zipDownload.getZipDir().getName().equals(mAutoOpenDocName)) {
                    if (activity.getCurrentFullscreenFragment() != null && activity.getCurrentFullscreenFragment().isVisible()) {
                        activity.hideFullscreenFragment();
                    }
                    activity.openPdf(mAutoOpenCloudBookmark);
                    mAutoOpenDoc = null;
                    mAutoOpenDocName = null;
                    mAutoOpenCloudBookmark = null;
                }
            } catch (Throwable ignored) {
                // After a failure the pending bookmark is cleared only if this download was its
                // target, so an unrelated download cannot discard it.
                if (zipDownload.getZipDir().getName().equals(mAutoOpenDocName)) {
                    mAutoOpenDoc = null;
                    mAutoOpenDocName = null;
                    mAutoOpenCloudBookmark = null;
                }
            }
        } else if (mAutoOpenDoc != null && mAutoOpenDocName != null) {
            try {
                if (zipDownload.getZipDir().getName().equals(mAutoOpenDocName)) {
                    if (activity.getCurrentFullscreenFragment() != null && activity.getCurrentFullscreenFragment().isVisible()) {
                        activity.hideFullscreenFragment();
                    }
                    // A plain issue is opened through the three-argument openPdf with -1 and
                    // false, while the article branch below passes the article id instead.
                    activity.openPdf(mAutoOpenDoc, -1, false);
                    mAutoOpenDoc = null;
                    mAutoOpenDocName = null;
                }
            } catch (Throwable ignored) {
                if (zipDownload.getZipDir().getName().equals(mAutoOpenDocName)) {
                    mAutoOpenDoc = null;
                    mAutoOpenDocName = null;
                }
            }
        } else if (mAutoOpenArticleId != null && mAutoOpenArticleDocName != null && mAutoOpenDoc != null) {
            try {
                if (zipDownload.getZipDir().getName().equals(mAutoOpenArticleDocName)) {
                    if (activity.getCurrentFullscreenFragment() != null && activity.getCurrentFullscreenFragment().isVisible()) {
                        activity.hideFullscreenFragment();
                    }
                    // setupAutoOpenArticle clears mAutoOpenDocName, so pending articles always
                    // skip the plain-issue branch and are matched here by mAutoOpenArticleDocName.
                    activity.openPdf(mAutoOpenDoc, mAutoOpenArticleId);
                    mAutoOpenDoc = null;
                    mAutoOpenArticleId = null;
                    mAutoOpenArticleDocName = null;
                }
            } catch (Throwable ignored) {
                if (zipDownload.getZipDir().getName().equals(mAutoOpenArticleDocName)) {
                    mAutoOpenDoc = null;
                    mAutoOpenArticleId = null;
                    mAutoOpenArticleDocName = null;
                }
            }
        }

    }

    /**
     * True when the cloud bookmark store has at least one bookmark for the issue id; any failure
     * in the lookup yields false.
     */
    public boolean pdfHasBookmarks(int pdfId) {
        try {
            List<CloudBookmark> bookmarks = CloudBookmarks.get().getBookmarksForPdf(pdfId);
            if (bookmarks != null && !bookmarks.isEmpty()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public boolean pdfHasMerks(int pdfId) {
        try {
            List<CloudBookmark> bookmarks = CloudBookmarks.get().getBookmarksForPdf(pdfId);
            if (bookmarks != null && !bookmarks.isEmpty()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public boolean useRatingPopup() {
        return false;
    }

    public boolean useXmlArticles() {
        return true;
    }

    public boolean hasXmlFeatures() {
        return true;
    }

    /**
     * Analytics and both push preferences default to enabled until the user turns them off; each
     * setter commits synchronously.
     */
    public boolean isGaEnabled() {
        return getPreferences().getBoolean(PREF_GA_ENABLED, true);
    }

    public void setGaEnabled(boolean val) {
        editPreferences().putBoolean(PREF_GA_ENABLED, val).commit();
    }

    public boolean getPushEnabledForNewIssue() {
        return getPreferences().getBoolean(PREF_NEW_ISSUE_PUSH_ENABLED, true);
    }

    public void setPushEnabledForNewIssue(boolean val) {
        editPreferences().putBoolean(PREF_NEW_ISSUE_PUSH_ENABLED, val).commit();
    }

    public boolean getPushEnabledForNewsticker() {
        return getPreferences().getBoolean(PREF_NEWSTICKER_PUSH_ENABLED, true);
    }

    public void setPushEnabledForNewsticker(boolean val) {
        editPreferences().putBoolean(PREF_NEWSTICKER_PUSH_ENABLED, val).commit();
    }

    /**
     * Defaults to false, so bookmarked issues are deleted like any other until the user opts in.
     */
    public boolean oldIssuesAutoDeleteExludeBookmarkedEnabled() {
        final SharedPreferences prefs = App.getPreferences();
        return prefs.getBoolean(PREF_AUTO_DELETE_OLD_PDFS_EXCLUDE_BOOKMARKED_ISSUES, false);
    }

    public void setOldIssuesAutoDeleteExludeBookmarkedEnabled(boolean _val) {
        App.editPreferences().putBoolean(PREF_AUTO_DELETE_OLD_PDFS_EXCLUDE_BOOKMARKED_ISSUES, _val).commit();
    }

    public String getChannelNewIssue() {
        return "100";
    }

    public String getChannelNews() {
        return "101";
    }

    /**
     * Compares two integer resources, swdp against min_tablet_swdp. Example: with 360 and 600 the
     * device counts as a smartphone, and isTablet is simply the opposite.
     */
    public boolean isSmartphone() {
        int swdp = getResources().getInteger(R.integer.swdp);
        int min_tablet_swdp = getResources().getInteger(R.integer.min_tablet_swdp);
        return (swdp < min_tablet_swdp);
    }

    public boolean isTablet() {
        return !isSmartphone();
    }

    public boolean isLandscape() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public boolean isPortrait() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    public void setBoardingDone(boolean val) {
        editPreferences().putBoolean("boardingDone", val).commit();
    }

    /**
     * Reports false whenever no region group can be resolved, even if the boardingDone flag is
     * stored as true.
     */
    public boolean isBoardingDone() {
        Publication pdfGroup = getSelectedRegionPdfGroup();
        if (pdfGroup == null) {
            return false;
        }
        return getPreferences().getBoolean("boardingDone", false);
    }

    /**
     * Uses the same zip directory state 3 that OldIssuesDeleteTask treats as installed.
     */
    public boolean isDocDownloaded(Issue doc) {
        ZipDir zd = getZipDirForDoc(doc);
        return zd.getState() == 3;
    }

    /**
     * Finds a main issue on the same calendar day, searching the selected region's issues first
     * and then every region group in list order. It returns null when no main issue shares that
     * day.
     */
    public Issue getCurrentParrentDoc(Issue supplementDoc) {
        // find the main doc with the same date, selected region first

        for (Issue mainDoc : get().getSelectedRegionPdfGroup().getIssues()) {
            if (DateUtils.isSameDay(mainDoc.getDate(), supplementDoc.getDate())) {
                // found
                return mainDoc;
            }
        }

        for (Publication groups : get().getRegionGroups()) {
            for (Issue mainDoc : groups.getIssues()) {
                if (DateUtils.isSameDay(mainDoc.getDate(), supplementDoc.getDate())) {
                    // found
                    return mainDoc;
                }
            }
        }
        return null;
    }

    /**
     * Runs each Beilagen-prefixed group through filterDocsFromSuplements for the given group and
     * concatenates the results in group order.
     */
    public List<Issue> getAllBeilagenDocs(Publication groupId) {
        List<Issue> returnDocList = new ArrayList<>();

        for (Publication beilage : getAllBeilageGroups()) {

            List<Issue> filtered = filterDocsFromSuplements(beilage.getIssues(), groupId);
            returnDocList.addAll(filtered);
        }

        return returnDocList;
    }

    /**
     * Get supplements/beilage doc for main doc
     */
    public Issue getBeilagenForDoc(Issue mainDoc) {
        // Non-main issues get null. Candidates come from getBeilagenDocs, must have a date exactly
        // equal to the main issue's date rather than merely the same day, and must not offer a
        // single-purchase product; the earliest such match by date order is returned.
        if (!isMainDoc(mainDoc)) {
            return null;
        }

        List<Issue> list = getBeilagenDocs(mainDoc.getPublication());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getDate().equals(mainDoc.getDate())) {
                if (!hasSinglePurchaseProductAvailable(list.get(i))) {
                    return list.get(i);
                }
            }
        }


        return null;
    }

    /**
     * Same matching rules as getBeilagenForDoc, but every match is collected, and non-main issues
     * get an empty list instead of null.
     */
    public List<Issue> getAllBeilagenForDoc(Issue mainDoc) {
        List<Issue> returnIssuesList = new ArrayList<>();
        if (!isMainDoc(mainDoc)) {
            return returnIssuesList;
        }

        List<Issue> list = getBeilagenDocs(mainDoc.getPublication());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getDate().equals(mainDoc.getDate())) {
                if (!hasSinglePurchaseProductAvailable(list.get(i))) {
                    returnIssuesList.add(list.get(i));
                }
            }
        }


        return returnIssuesList;
    }

    /**
     * Null-safe over the app state and the catalog: it returns an empty list before the catalog is
     * loaded. The prefix test is case-sensitive.
     */
    public List<Publication> getAllBeilageGroups() {
        List<Publication> returnPublications = new ArrayList<>();
        if (getState() != null && getState().getCatalog() != null && getState().getCatalog().getPdfGroups() != null) {
            List<Publication> pdfGroups = getState().getCatalog().getPdfGroups();
            for (Publication pdfGroup : pdfGroups) {
                String code = pdfGroup.getCode();
                if (code == null) {
                    code = "";
                }
                if (code.startsWith(GROUP_CODE_PREFFIX_MAGAZINES)) {
                    returnPublications.add(pdfGroup);
                }
            }
        }

        return returnPublications;
    }

    /**
     * Same as getAllBeilageGroups but for the Prospekte prefix; it gathers every matching group,
     * hidden ones included, unlike mProspekteGroups.
     */
    public List<Publication> getAllProspekteGroups() {
        List<Publication> returnPublications = new ArrayList<>();
        if (getState() != null && getState().getCatalog() != null && getState().getCatalog().getPdfGroups() != null) {
            List<Publication> pdfGroups = getState().getCatalog().getPdfGroups();
            for (Publication pdfGroup : pdfGroups) {
                String code = pdfGroup.getCode();
                if (code == null) {
                    code = "";
                }
                if (code.startsWith(GROUP_CODE_PREFFIX_BEILAGE)) {
                    returnPublications.add(pdfGroup);
                }
            }
        }

        return returnPublications;
    }



    /**
     * Records the issue for auto-open first, so the pending target exists before any download can
     * complete, then logs the action, starts an abo download when access is granted, notifies the
     * media browser service, and finally delegates to the base download.
     */
    @Override
    public boolean downloadDoc(Issue doc) {
        // hold doc for auto open
        setupAutoOpenDoc(doc);

        doc.getName();
        if (!isMainDoc(doc) && !isBeilagen(doc)) {
            isProspekte(doc);
        }

        // analytics track action
        AnalyticsTracker.logEvent("PDF Download", "Download", doc.getTitle());

        if (hasDocAccess(doc)) {
            abo().requestDownload(doc);
        }

        // The service receives an UPDATE_DOCUMENT action with the issue id under documentId, and
        // it is started on every download request whether or not access was granted.
        Intent mediaServiceIntent = new Intent(this, MMMediaBrowserService.class);
        mediaServiceIntent.setAction("de.berlinerzeitung.areader.p4pmediabrowser.action.UPDATE_DOCUMENT");
        mediaServiceIntent.putExtra("documentId", doc.getId());
        startService(mediaServiceIntent);


        return super.downloadDoc(doc);
    }

    /**
     * Builds the groups searched for bookmarks: all regions, then any Beilagen group not yet
     * present, then the Prospekte group. The contains check relies on Publication equality.
     */
    private List<Publication> getAllBookmarksPdfGroups() {
        List<Publication> allPdfGroups = new ArrayList<>(MMApp.get().getRegionGroups());
        for (Publication pubBlg : MMApp.get().getAllBeilageGroups()) {
            if (!allPdfGroups.contains(pubBlg)) {
                allPdfGroups.add(pubBlg);
            }
        }
        Publication pubPrp = MMApp.get().getProspekteGroups();
        if (pubPrp != null && !allPdfGroups.contains(pubPrp)) {
            allPdfGroups.add(pubPrp);
        }
        return allPdfGroups;
    }

    /**
     * Starts at the current time and lowers it to the earliest archived issue date across all pdf
     * groups, so the result is now when the archive is empty.
     */
    private Date getMinBookmarkDate() {
        Date minDate = new Date();
        for (Publication pub : App.get().getState().getCatalog().getPdfGroups()) {
            if (pub != null) {
                List<Issue> issues = App.get().archive().getIssues(pub, pub.getIssues(), true, null);
                for (Issue currIss : issues) {
                    if (currIss.getDate().before(minDate)) {
                        minDate = currIss.getDate();
                    }
                }
            }
        }
        return minDate;
    }


    /**
     * Formats a single date or a date range and drops the start year when both years match.
     * Example: 07.02.2019 to 10.02.2019 becomes 07.02. - 10.02.2019, while 30.12.2018 to
     * 02.01.2019 keeps both years in full.
     */
    public String formatLeoDate(Issue issue) {
        Date startDate = issue.getDate();
        Date endDate = issue.getEndDate();

        if (endDate == null) {
            return mLeoSdf.format(startDate);
        } else {
            String startDateStr = mLeoSdf.format(startDate);
            String endDateStr = mLeoSdf.format(endDate);

            // substring(6) is the four-digit year of the dd.MM.yyyy pattern, and substring(0, 6)
            // keeps dd.MM. including the trailing dot.
            if (startDateStr.endsWith(endDateStr.substring(6))) {
                startDateStr = startDateStr.substring(0, 6);
            }

            return startDateStr + " - " + endDateStr;
        }
    }

    /**
     * Override hook for display names; here names are returned unchanged.
     */
    public String formatRegionGroupName(String name) {
        return name;
    }

    @Override
    public PriceItem.AboTexts getAboDescriptionTexts() {
        // Builds the abo description texts from string resources, in the order the AboTexts
        // constructor takes them.
        return new PriceItem.AboTexts(
                getText(R.string.product_singlepurchase),
                getText(R.string.product_probeabo_day),
                getText(R.string.product_probeabo_days),
                getText(R.string.product_abo_xdays),
                getText(R.string.product_abo_month),
                getText(R.string.product_abo_xmonths),
                getText(R.string.product_abo_year)
        );
    }

    /**
     * Override hook; no extra group information by default.
     */
    public String getCustomDocInfoForGroup(Publication pub) {
        return null;
    }

    /**
     * A single date uses the full pattern, e.g. Ausgabe vom 07.02.2019. A range always drops the
     * start year, unlike formatLeoDate, which drops it only when the years match.
     */
    public String formatDateWithAusgabe(Issue issue) {

        // e.g. Ausgabe vom 07.02. - 10.02.2019

        Date startDate = issue.getDate();
        Date endDate = issue.getEndDate();

        if (endDate == null) {
            String parsedStartDate = mLeoSdf.format(startDate);
            return String.format(mProspekteFormatSingleDate, parsedStartDate);
        } else {
            String startDateStr = mProspekteSimplifiedSdf.format(startDate);
            String endDateStr = mLeoSdf.format(endDate);

            return String.format(mProspekteFormatDoubleDate, startDateStr, endDateStr);
        }
    }

    public String formatIssueDate(Date date) {
        return mIssueSdf.format(date);
    }

    /**
     * Returns GROUP_CODE_NOT_SET until a region has been saved by setSelectedRegionPdfGroup.
     */
    public String getSelectedRegionCode() {
        SharedPreferences prefs = App.getPreferences();
        return prefs.getString(PREF_SELECTED_REGION_CODE, GROUP_CODE_NOT_SET);
    }

    /**
     * Null or empty names return an empty string rather than defValue, and a failure reading the
     * configuration also leaves the empty string.
     */
    public String getP4PSetting(String sectionName, String paramName, String defValue) {
        String val = "";
        if (paramName == null || paramName.isEmpty() || sectionName == null || sectionName.isEmpty()) {
            return val;
        }
        try {
            val = getState().getConfig().getSettings().getSetting(sectionName, paramName, defValue);
        } catch (Exception ex) {
            String ex_str = "getP4PSetting() ex, for parameter: " + paramName + "\n" + ex;
        }

        return val;
    }

    /**
     * Never returns null: empty names, configuration failures and missing parameters all produce
     * an empty string.
     */
    public String getP4PParameter(String paramName) {
        String val = "";
        if (paramName == null || paramName.isEmpty()) {
            return val;
        }
        try {
            val = getState().getConfig().getParameter(paramName);
        } catch (Exception ex) {
            val = "";
            String ex_str = "getP4PParameter() ex, for parameter: " + paramName + "\n" + ex;
        }

        return val != null ? val : "";
    }

    /**
     * Resolves the persisted code to a region group, ignoring case, and falls back to the first
     * region when nothing is saved or nothing matches. An empty region list makes get(0) throw,
     * which is caught and turned into null.
     */
    public Publication getSelectedRegionPdfGroup() {
        try {
            String regionCode = getSelectedRegionCode();

            if (regionCode.equals(GROUP_CODE_NOT_SET)) {
                return getRegionGroups().get(0);
            }

            List<Publication> pdfGroups = getRegionGroups();
            for (int i = 0; i < pdfGroups.size(); i++) {
                if (pdfGroups.get(i).getCode() != null && pdfGroups.get(i).getCode().equalsIgnoreCase(regionCode)) {
                    return pdfGroups.get(i);
                }
            }

            return getRegionGroups().get(0);
        } catch (Throwable ex) {
            // ignore ex, and return NULL at last.
        }

        return null;
    }

    /**
     * Trial abos are enabled unless DisableTrialAbo is set to a non-zero value; unreadable
     * configuration leaves them enabled.
     */
    public boolean trialAboEnabled() {
        boolean enabled = true;
        try {
            int trialAboDisabled = getState().getConfig().getIntParameter("DisableTrialAbo", 0);
            enabled = trialAboDisabled == 0;
        } catch (Throwable ignored) {
        }
        return enabled;
    }

    public boolean trialAboCheckDone() {
        return getPreferences().getBoolean("trialChecked", false);
    }

    public void trialAboCheckSetDone(boolean done) {
        editPreferences().putBoolean("trialChecked", done).commit();
    }

    /**
     * Runs the trial activation at most while unchecked. Disabled trials, a finished check and
     * unfinished boarding return early, and a hidden probe abo marks the check done without
     * running the task. Otherwise the activation task runs for the selected region, which may be
     * null.
     */
    public void trialAboCheck() {
        try {
            boolean enabled = trialAboEnabled();
            if (!enabled) {
                return;
            }
            if (trialAboCheckDone()) {
                return;
            }

            if (!isBoardingDone()) {
                return;
            }

            if (App.get().shouldHideProbeAbo()) {
                trialAboCheckSetDone(true);
                return;
            }

            Publication pdfGroup = getSelectedRegionPdfGroup();
            final TrialAboActivationTask aboCheckTask = new TrialAboActivationTask();
            aboCheckTask.executeOnP4PExecutor(pdfGroup);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null group is ignored. Otherwise the code and id are committed together before
     * EV_REGION_CHANGED is posted, so listeners already read the new selection.
     */
    public void setSelectedRegionPdfGroup(Publication pdfGroup) {
        if (pdfGroup != null) {
            editPreferences().putString(PREF_SELECTED_REGION_CODE, pdfGroup.getCode()).putInt(PREF_SELECTED_REGION_PDFGROUP_ID, pdfGroup.getId()).commit();
            EventBus.post(EV_REGION_CHANGED, pdfGroup);
        }
    }


    /**
     * Chooses the region in four tiers: a region of an entry whose product id ends in .prefered,
     * then the alphabetically first region among active entries, then the same among all entries,
     * and finally a default. Only groups present in mRegionGroups qualify, so setupRegionals must
     * have run first.
     */
    public void setRegionWithLatestBoughtIssueOrDefault() {
        // try the region of a preferred product first
        {
            for (AboModel.AboEntry entry : abo().getEntries()) {
                if (entry.getProductId().endsWith(".prefered")) {
                    Publication pdfGroup = App.get().getState().getCatalog().getPdfGroup(entry.getPdfGroupId());
                    if (pdfGroup != null && mRegionGroups.contains(pdfGroup)) {
                        setSelectedRegionPdfGroup(pdfGroup);
                        return;
                    }
                }
            }
        }
        // try regions of currently active entries
        {

            List<Publication> candidates = new ArrayList<>();
            // Entries count as active relative to the current time.
            for (AboModel.AboEntry entry : abo().getActiveEntries(new Date())) {
                Publication pdfGroup = App.get().getState().getCatalog().getPdfGroup(entry.getPdfGroupId());
                if (pdfGroup != null && mRegionGroups.contains(pdfGroup)) {
                    candidates.add(pdfGroup);
                }
            }
            // select "nearest" alphabetically
            Publication selected = getAlphabeticallyOrderedFirstGroup(candidates);
            if (selected != null) {
                setSelectedRegionPdfGroup(selected);
                return;
            }

        }
        // as fallback, try regions of all entries
        {
            List<Publication> candidates = new ArrayList<>();
            for (AboModel.AboEntry entry : abo().getEntries()) {
                Publication pdfGroup = App.get().getState().getCatalog().getPdfGroup(entry.getPdfGroupId());
                if (pdfGroup != null && mRegionGroups.contains(pdfGroup)) {
                    candidates.add(pdfGroup);
                }
            }
            // select "nearest" alphabetically
            Publication selected = getAlphabeticallyOrderedFirstGroup(candidates);
            if (selected != null) {
                setSelectedRegionPdfGroup(selected);
                return;
            }

        }

        // getSelectedRegionPdfGroup already falls back to the first region, so the DEFAULT search
        // below runs only when it returns null. A null default is then ignored by
        // setSelectedRegionPdfGroup.
        Publication defaultGroup = get().getSelectedRegionPdfGroup();
        // at last, try find GROUP_CODE_DEFAULT or take the first region
        if (defaultGroup == null) {
            if (get().getRegionGroups().size() > 0) {
                defaultGroup = get().getRegionGroups().get(0);
            }
            for (Publication currPub : get().getRegionGroups()) {
                String pubCode = currPub.getCode() == null ? "" : currPub.getCode();
                if (pubCode.equals(MMApp.GROUP_CODE_DEFAULT)) {
                    defaultGroup = currPub;
                    break;
                }
            }
        }
        get().setSelectedRegionPdfGroup(defaultGroup);
    }


    /**
     * Sorts the caller's list in place and returns its first element by name, or null for a null
     * or empty list.
     */
    private Publication getAlphabeticallyOrderedFirstGroup(List<Publication> list) {
        Publication selected = null;

        if (list != null && list.size() > 0) {
            Collections.sort(list, Publication.BY_NAME);

            selected = list.get(0);
        }

        return selected;
    }

    /**
     * Returns the live list held by mRegionGroups, not a copy, so callers share it until the next
     * setupRegionals.
     */
    public List<Publication> getRegionGroups() {
        return mRegionGroups;
    }

    public Publication getBeilageGroup() {
        return mBeilageGroup;
    }

    public Publication getProspekteGroups() {
        return mProspekteGroups;
    }

    /**
     * Gathers the issues of every Prospekte-prefixed group into one list sorted by date, and
     * returns null if anything fails.
     */
    public List<Issue> getProspekteDocs(Publication groupId) {
        try {
            List<Issue> returnDocList = new ArrayList<>();

            for (Publication prospekteGroup : getAllProspekteGroups()) {
                returnDocList.addAll(prospekteGroup.getIssues());
            }

            Collections.sort(returnDocList, Issue.BY_DATE);


            return returnDocList;
        } catch (Throwable ex) {

        }


        return null;
    }

    /**
     * Takes only groups whose code is exactly BLG, ignoring case, out of the prefix-matched
     * Beilagen groups; the result is sorted by date, and any failure returns null.
     */
    public List<Issue> getBeilagenDocs(Publication groupId) {
        try {
            List<Issue> returnDocList = new ArrayList<>();

            for (Publication beilagenGroup : getAllBeilageGroups()) {

                if (GROUP_CODE_PREFFIX_MAGAZINES.equalsIgnoreCase(beilagenGroup.getCode())) {
                    returnDocList.addAll(beilagenGroup.getIssues());
                }

            }
            Collections.sort(returnDocList, Issue.BY_DATE);

            return returnDocList;
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Pending auto-open state. A plain issue uses the issue and its name, a cloud bookmark adds
     * the bookmark, and an article uses the issue, the article id and mAutoOpenArticleDocName. The
     * names are zip directory names compared in onZipDownloadCompleted.
     */
    private String mAutoOpenDocName = null;
    private Issue mAutoOpenDoc = null;
    private String mAutoOpenArticleDocName = null;
    private String mAutoOpenArticleId = null;
    private CloudBookmark mAutoOpenCloudBookmark = null;


    /**
     * True while any part of the pending auto-open state remains set.
     */
    public boolean autoOpenActive() {
        return mAutoOpenDocName != null || mAutoOpenDoc != null || mAutoOpenArticleDocName != null
                || mAutoOpenArticleId != null || mAutoOpenCloudBookmark != null;
    }

    /**
     * Does nothing while a bookmark is already pending. Otherwise it clears pending issue and
     * article state and stores the bookmark, its issue and that issue's zip directory name.
     */
    public void setupAutoOpenCloudBookmark(CloudBookmark _bookmark) {

        if (mAutoOpenCloudBookmark != null) {
            return;
        }

        disableAutoOpenDoc();
        disableAutoOpenArticle();

        mAutoOpenCloudBookmark = _bookmark;
        mAutoOpenDoc = _bookmark.getIssue();
        mAutoOpenDocName = getZipDirForDoc(_bookmark.getIssue()).getName();
    }

    /**
     * A later download does not replace a pending issue or article, so the first target requested
     * stays pending until it is consumed or disabled.
     */
    public void setupAutoOpenDoc(Issue doc) {
        if (mAutoOpenDoc == null && mAutoOpenArticleId == null) {
            mAutoOpenDoc = doc;
            mAutoOpenDocName = getZipDirForDoc(doc).getName();
        }
    }

    public void disableAutoOpenDoc() {
        mAutoOpenDoc = null;
        mAutoOpenDocName = null;
    }

    /**
     * Also clears the issue and its name, because a bookmark shares those fields with the
     * plain-issue mode.
     */
    public void disableAutoCloudBookmark() {
        mAutoOpenDocName = null;
        mAutoOpenDoc = null;
        mAutoOpenCloudBookmark = null;
    }

    /**
     * Clears the plain-issue fields too, since article mode stores its issue in mAutoOpenDoc.
     */
    public void disableAutoOpenArticle() {
        mAutoOpenDocName = null;
        mAutoOpenDoc = null;

        mAutoOpenArticleDocName = null;
        mAutoOpenArticleId = null;
    }

    /**
     * Does nothing while an article is already pending. Otherwise it clears the issue and bookmark
     * modes first, so only the article branch of onZipDownloadCompleted can match.
     */
    public void setupAutoOpenArticle(Issue doc, String articleId) {
        if (mAutoOpenArticleId != null) {
            return;
        }

        disableAutoOpenDoc();
        disableAutoCloudBookmark();

        mAutoOpenArticleId = articleId;
        mAutoOpenDoc = doc;
        mAutoOpenArticleDocName = getZipDirForDoc(doc).getName();
    }


    /**
     * Takes the first active external abo; an empty list or an abo of another type yields null
     * instead of an exception.
     */
    public SsoEntitlementCheck getActiveExtAbo() {
        try {
            return (SsoEntitlementCheck) ExternalAbo.getActiveAbos().get(0);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Login is judged only by the presence of an active external abo of this type.
     */
    public boolean isUserLoggedIn() {
        return getActiveExtAbo() != null;
    }

    @Override
    public boolean ssoLoggedIn() {
        return getActiveExtAbo() != null;
    }

    /**
     * Adds to the abo model a DEFAULT-group fallback; issues of any other group depend on the abo
     * model alone.
     */
    public boolean hasDocAccess(Issue doc) {
        // beilage or main abo check
        if (doc == null) {
            return false;
        }
        if (abo().hasDocAccess(doc)) {
            return true;
        }

        Publication pdfGroup = doc.getPublication();
        if (!GROUP_CODE_DEFAULT.equalsIgnoreCase(pdfGroup.getCode())) {
            return false;
        }

        Issue latestDoc = pdfGroup.getLatestIssue();
        // The group's newest issue is never granted by this fallback. An older issue in the group
        // is granted when an extended, non-external entry is valid on the newest issue's date and
        // covers the group by id or by product group. Example: such an entry unlocks last week's
        // issue but not the newest one itself.
        if (latestDoc.getId() == doc.getId()) {
            return false;
        }

        for (AboModel.AboEntry entry : abo().getEntries()) {
            if (PriceItem.isExtAboProduct(entry.getProductId())) {
                continue;
            }
            if (entry instanceof AboModel.ExtendedAboEntry) {
                AboModel.ExtendedAboEntry extended = (AboModel.ExtendedAboEntry) entry;
                if (extended.isValidAt(latestDoc.getDate())) {
                    if (extended.getPdfGroupId() == pdfGroup.getId() || pdfGroup.getProductGroup().containsProductId(extended.getProductId())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Decided by the first price item, in iteration order, that is either an abo or a single
     * purchase. Example: [abo, single] gives false and [single, abo] gives true, and an issue with
     * no such item gives false.
     */
    public boolean hasSinglePurchaseProductAvailable(Issue doc) {
        boolean allowForBeilage = false;

        Collection<PriceItem> priceItems = doc.getPriceItems();

        if (priceItems.size() > 0) {
            for (PriceItem item : priceItems) {
                if (item.isAbo()) {
                    allowForBeilage = false;
                    break;
                } else if (item.isSinglePurchase()) {
                    allowForBeilage = true;
                    break;
                }
            }
        }

        return allowForBeilage;
    }

    /**
     * A supplement counts as openable when the abo grants it, when it has any price item, or when
     * a same-day main issue exists.
     */
    public boolean isSupplementDocPurchasable(Issue doc) {
        if (abo().hasDocAccess(doc)) {
            return true;
        }
        Collection<PriceItem> priceItems = doc.getPriceItems();
        if (priceItems.size() > 0) {
            return true;
        }

        Issue parrentDoc = getCurrentParrentDoc(doc);
        return parrentDoc != null;
    }

    public boolean hideLoginOptions() {
        return false;
    }

    /**
     * Only the first external-abo entry found decides: the issue is free when it falls on that
     * entry's day, and later external entries are not consulted.
     */
    public boolean isFreeIssue(Issue doc) {
        if (!isMainDoc(doc)) {
            return false;
        }
        for (AboModel.AboEntry entry : abo().getEntries()) {
            if (PriceItem.isExtAboProduct(entry.getProductId())) {
                return DateUtils.isSameDay(entry.getDate(), doc.getDate());
            }
        }
        return false;
    }

    /**
     * Remote WebView debugging is switched on for debug builds only.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The flag is the imported com.obnomex.p4p BuildConfig.
        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public boolean singleRegion() {
        return false;
    }

    public Set<String> getHtmlExternalBrowseeUrlPreffixes() {
        Set<String> ret = new HashSet<>();
        try {
            String val = getState().getConfig().getParameter("htmlExternalUrls");
            JSONArray array = new JSONArray(val);

            for (int i = 0; i < array.length(); i++) {
                String url = array.getString(i);

                if (!url.startsWith("http")) {
                    ret.add("http://" + url);
                    url = "https://" + url;
                }

                ret.add(url);
            }
        } catch (Throwable ignored) {
        }
        return ret;
    }

    /**
     * Connects the search and bookmark module to this app's regions, access rules and main
     * activity.
     */
    public class TmgsCallback extends TmgsBaseCallback {

        /**
         * Returns a copy of the region groups, so Beilagen and Prospekte groups are not searchable
         * by default.
         */
        @Override
        public List<Publication> genSearchablePdfGroups() {
            List<Publication> activePdfGroup = new ArrayList<>();
            if (mRegionGroups != null && mRegionGroups.size() > 0) {
                activePdfGroup.addAll(mRegionGroups);
            }
            return activePdfGroup;
        }

        @Override
        public List<Publication> getSearchablePdfGroups(TMGSSearch.SearchMode mode) {
            if (mode != null && mode != TMGSSearch.SearchMode.BOOKMARKS_ORGANIZE) {
                return super.getSearchablePdfGroups(mode);
            }

            return getAllBookmarksPdfGroups();
        }

        /**
         * Groups are compared by id with the persisted region; no selection means no group is the
         * user's.
         */
        @Override
        public boolean isUserSelectedGroup(Publication group) {
            Publication selectedGroup = getSelectedRegionPdfGroup();
            if (selectedGroup == null)
                return false;
            return getSelectedRegionPdfGroup().getId() == group.getId();
        }

        /**
         * Any failure, including a current activity that is not a MainActivity, is reported as no
         * network.
         */
        @Override
        public boolean noNetworkForTMGSAction() {
            try {
                return ((MainActivity)getCurrActivity()).noNetwork();
            } catch (Throwable ignored) {}
            return true;
        }

        /**
         * Collects every archived issue, across all pdf groups, that passes isIssueAccessible.
         */
        @Override
        protected List<Issue> genAccessibleDocuments() {
            final List<Issue> ret = new ArrayList<>();

            List<Publication> pdfGroups = App.get().getState().getCatalog().getPdfGroups();

            for (Publication pdfGroup : pdfGroups) {
                if (pdfGroup == null) {
                    continue;
                }
                List<Issue> docsOfCurrPdfGroup = App.get().archive().getIssues(pdfGroup, pdfGroup.getIssues(), true, null);
                for (Issue issue : docsOfCurrPdfGroup)
                {
                    if (isIssueAccessible(issue)) {
                        ret.add(issue);
                    }
                }

            }

            return ret;
        }

        /**
         * Like getMinBookmarkDate but limited to main groups, so older Beilagen or Prospekte
         * issues do not extend the selectable range.
         */
        @Override
        public Date getMinSelectableDate() {
            Date minDate = new Date();
            for (Publication currPdfGroup : App.get().getState().getCatalog().getPdfGroups()) {
                if (currPdfGroup != null) {
                    if (MMApp.get().isMainGroup(currPdfGroup)) {
                        List<Issue> docsForPdfGroup = App.get().archive().getIssues(currPdfGroup, currPdfGroup.getIssues(), true, null);
                        for (Issue issue : docsForPdfGroup) {
                            if (issue.getDate().before(minDate)) {
                                minDate = issue.getDate();
                            }
                        }
                    }
                }
            }
            return minDate;
        }

        /**
         * Bookmark views default to bookmarks only, across the wider bookmark groups, and go back
         * to the earliest archived issue date.
         */
        @Override
        public TMGSFilter getDefaultBookmarksFilter() {
            TMGSFilter ret;
            TMGSFilter.Builder builder = new TMGSFilter.Builder();

            builder.minDate(getMinBookmarkDate());
            builder.pdfGroups(getAllBookmarksPdfGroups());
            builder.bookmarksOnly();

            ret = builder.build();
            return ret;
        }

        /**
         * Article bookmarks are delegated to articleClicked. An accessible issue opens in the
         * reader if it is in state 3 and otherwise triggers the missing-document dialog. An
         * inaccessible issue records the bookmark for auto-open and shows the buy screen. The
         * result is false only when the issue is inaccessible and has no document.
         */
        @Override
        public boolean onBookmarkClicked(P4PFragment origin, TmgsBookmark bookmark) {
            // action 3: bookmark points to an article
            if (bookmark.getAction() == 3 && bookmark.getArticleClick() != null) {
                return articleClicked(origin, bookmark.getArticleClick());
            }

            final Issue doc = bookmark.getDoc();
            boolean isIssueAccessible = isIssueAccessible(bookmark.getIssue());
            if (isIssueAccessible) {
                if (doc != null && App.get().getZipDirForDoc(doc).getState() == 3) {
                    return origin.getP4PActivity().openReader(bookmark.getCloudBookmark());
                } else {
                    ((MainActivity) getCurrActivity()).showDocumentMissingDialog(doc, bookmark.getArticleId(), bookmark.getCloudBookmark());
                    return true;
                }
            } else {
                if(doc != null) {
                    setupAutoOpenCloudBookmark(bookmark.getCloudBookmark());

                    ((MainActivity) getCurrActivity()).showBuyFragment(doc);
                    return true;
                }
            }

            return false;
        }

        /**
         * Opens an accessible, installed issue at the article and returns openPdf's result. In
         * every other case it shows a dialog or the buy screen and returns true.
         */
        @Override
        public boolean articleClicked(P4PFragment origin, TmgsArticleClick click) {
            boolean isIssueAccesible = isIssueAccessible(click.getIssue());
            if (isIssueAccesible) {
                final Issue doc = click.getDoc();
                if (doc != null && App.get().getZipDirForDoc(doc).getState() == 3) {
                    return ((MainActivity) getCurrActivity()).openPdf(doc, click.getArticleId());
                }

                ((MainActivity) getCurrActivity()).showDocumentMissingDialog(doc, click.getArticleId());
            } else {
                ((MainActivity) getCurrActivity()).showBuyFragment(click.getDoc(), click.getArticleId());
                return true;
            }

            return true;
        }

        /**
         * In the main activity, back closes the fullscreen fragment; other activities get the base
         * handling.
         */
        @Override
        public void onSearchFragmentBackPressed(TmgsSearchFragment fragment, P4PActivity parentActivity) {
            if (parentActivity instanceof MainActivity) {
                ((MainActivity) parentActivity).hideFullscreenFragment();
            } else {
                super.onSearchFragmentBackPressed(fragment, parentActivity);
            }
        }
    }

    /**
     * After the base restore, the main-issue filter and a new Prospekte filter are added to the
     * model.
     */
    @Override
    public synchronized boolean restoreAbos(AppState state, AboModel model, Archive archive, boolean preserveExisting, boolean forceInvalidate) {
        boolean ret = super.restoreAbos(state, model, archive, preserveExisting, forceInvalidate);
        model.addDocAccessChecker(mMMDocAccessFilter);
        model.addDocAccessChecker(new ProspekteDocAccessFilter());

        return ret;
    }

    /**
     * The list-based restore adds only a new Prospekte filter.
     */
    @Override
    public synchronized boolean restoreAbosFromList(List<ServerApi.AboInfo> abos, AppState state, AboModel model, Archive archive, boolean preserveExisting, boolean forceInvalidate) {
        boolean ret = super.restoreAbosFromList(abos, state, model, archive, preserveExisting, forceInvalidate);
        model.addDocAccessChecker(new ProspekteDocAccessFilter());

        return ret;
    }

    /**
     * Grants access to Prospekte issues through their same-day main issue, using
     * MMApp.hasDocAccess with its DEFAULT-group fallback.
     */
    class ProspekteDocAccessFilter implements DocAccessChecker {

        @Override
        public boolean hasDocAccess(Issue doc) {
            if (doc != null && doc.getPublication() != null) {

                if (!isProspekte(doc)) {
                    return false;
                }

                Issue parrentDoc = getCurrentParrentDoc(doc);

                if (parrentDoc == null) {
                    return false;
                }

                return MMApp.this.hasDocAccess(parrentDoc);
            }

            return false;
        }

        /**
         * Returns one fixed label rather than per-issue keys, chosen by whether the issue has a
         * publication.
         */
        @Override
        public String[] getAccessKeys(Issue doc) {
            String groupName = doc.getPublication() == null ? "unknown" : "beilagen";
            return new String[]{groupName};
        }
    }

    /**
     * Hooks for HTTP credentials used when sharing; both return null by default.
     */
    public String getShareHttpUsername() {
        return null;

    }

    public String getShareHttpPassword() {
        return  null;
    }

}
