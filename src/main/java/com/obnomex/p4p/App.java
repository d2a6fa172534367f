/*
 * Boots and holds the engine for the whole process: onCreate stores the singleton, takes the
 * AppConfig from the subclass and starts tracking, and mainActivityOnCreate sets up caches,
 * downloads and the pay adapter once. initApp starts an InitTask when needed, and fireAppInit acts
 * on the status code of the state stored by setState, calling the current activity or an
 * InitListener and posting EventBus events. loadSS must run before abo() and archive() return
 * anything; the abo model and archive it loads are then filled from server abo lists, store
 * purchases, restores and coupons. Entries that are not yet synced are pushed to the payment
 * server by runP2PSync. Many of these methods are synchronized on this instance, which serializes
 * access to mState, the models and the sync-thread marker.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.WebView;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.cloud.CloudSync;
import com.obnomex.p4p.content.ContentResolverFactory;
import com.obnomex.p4p.inappmsg.CouponTask;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AppInfo;
import com.obnomex.p4p.model.Archive;
import com.obnomex.p4p.model.Bundle;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.Catalog;
import com.obnomex.p4p.model.DocAccessChecker;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Period;
import com.obnomex.p4p.model.PriceItem;
import com.obnomex.p4p.model.Publication;
import com.obnomex.p4p.model.Purchase;
import com.obnomex.p4p.pagecache.PageCache;
import com.obnomex.p4p.sso.SSOWebViewActivity;
import com.obnomex.p4p.sso.SsoSession;
import com.obnomex.p4p.tracking.PurchaseTracker;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.GcmPushManager;
import com.obnomex.util.AppUtils;
import com.obnomex.util.DeviceFingerprint;
import com.obnomex.util.Http;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.TextAssetManager;
import com.obnomex.util.gui.ActivityTask;
import com.obnomex.util.render.RenderCache;
import com.obnomex.util.thumbs.ThumbCache;
import com.obnomex.util.zip.download.ZipDir;
import com.obnomex.util.zip.download.ZipDirManager;
import com.obnomex.util.zip.download.ZipDownload;
import com.obnomex.util.zip.download.ZipDownloadListener;

import common.enums.product.ProductTypes;

import de.berlinerzeitung.areader.R;

import lib.core.lifetracking.LifeTracker;
import lib.core.lifetracking.LifeTrackingParams;
import lib.core.lifetracking.LifeTrackingPrefs;
import lib.core.payment.PayAdapter;
import lib.core.payment.PayItem;
import lib.core.payment.store.StoreAdapter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base for the Application: a subclass must supply setupConfig and getAppMainProcessName
 * and may override the many hooks that do nothing here (onAppActivated, onAboModelLoaded,
 * processPdfPlaces, setupProducts and others). The same instance also serves as AppIdService
 * listener, zip-download listener, pay-lib listener and life-tracking parameter source.
 */
public abstract class App extends Application implements
        AppIdService.AppIdListener,
        ZipDownloadListener,
        PayAdapter.Listener,
        LifeTrackingParams {

    /**
     * Single worker thread shared by every App instance and by the cyclic update check below;
     * queued jobs run strictly one after another, so a long job delays the next. Nothing in this
     * class shuts it down.
     */
    private static ScheduledExecutorService P4P_TASK_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Second single-thread executor, kept apart from the task executor so a slow job on one does
     * not hold up jobs queued on the other.
     */
    private static ScheduledExecutorService P4P_REPORTING_TASK_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Set in onCreate; until then get() returns null, so static helpers such as getPreferences()
     * and getAllBundleProducts() depend on onCreate having run.
     */
    private static App smSingleton = null;
    /** Activity launched by getSimpleAppStartPendingIntent() */
    private Class<?> mStartActivityClass = null;

    /**
     * Name of the private SharedPreferences file; getPreferencesBackup opens a second file with
     * the same name prefixed by "backup_".
     */
    private static final String PREF_STORE_NAME = "appPreferences";
    /**
     * Key for the auto-delete age in days, written only through setOldIssuesAutoDeleteDays, which
     * clamps it to the MIN..MAX range below.
     */
    private static final String PREF_AUTO_DELETE_OLD_PDFS_DAYS =
                                              "autoDeleteOldIssuesDays";
    /**
     * Key for the on/off switch of that auto-delete; read with
     * DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED as fallback.
     */
    private static final String PREF_AUTO_DELETE_OLD_PDFS_ENABLED =
                                              "autoDeleteOldIssuesEnabled";
    /* this set contains fingerprints of android devices on which this
       application was runned */
    private static final String BACKED_PREF_APP_RUNNED_ON_DEVICES =
                                              "prefAppRunnedOnDevicesSet";

    /**
     * Preferences key holding a server time in milliseconds; latestServerTimeMillis reads it with
     * -1 as the not-yet-known value. Nothing in this class writes it.
     */
    public static final String K_SERVER_TIME = "currServerTime";

    public static final String DBG_TAG_LIFECYCLE = "AppLifeCycle";
    public static final String DBG_TAG_DLREPORTS = "DlReports";

    /**
     * Zone id in the form overrideTimeZoneWith expects.
     */
    public final static String TIMEZONE_DE = "Europe/Berlin";

    /**
     * The defaults and bounds are static but not final, so a subclass can change them, for example
     * in a static initializer, before they are first read.
     */
    protected static int DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 7;
    public static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN = 3;
    public static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX = 90;
    protected static boolean DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = false;

    /**
     * Non-null while an init task is queued, running, or finished but not yet released. initApp
     * starts a new task only when this is null; fireAppInit releases it once the state is no
     * longer loading, and cancelInit releases it after cancelling.
     */
    private P4PTask<Boolean, Void, AppState> mInitTask = null;
    /**
     * Set at the end of mainActivityOnCreate only when every setup step there succeeded, so a
     * failed attempt is repeated on the next main-activity creation.
     */
    private boolean mAppCoreInitialized = false;

    /**
     * Current init result. Replaced by setState, dropped by initApp when the account uid no longer
     * matches, and replaced by an error state in fireAppInit when null.
     */
    private AppState mState;

    /**
     * Both models are created by loadSS and stay null before it runs; abo() and archive() return
     * them as they are.
     */
    private AboModel mAboModel;
    private Archive mArchiveModel;

    /**
     * Set by syncPaymentsToP2P when it starts a background sync and cleared at the end of
     * runP2PSync(Vector); while non-null, syncPaymentsToP2P starts no second sync.
     */
    private Thread mP2PSyncThread = null;
    private P4PTask<Void,Void,Boolean> mP4PDownloadReportsSyncTask = null;

    /**
     * Handle of the fixed-rate job from startCyclicP4PUpdateCheck, kept so
     * stopCyclicP4PUpdateCheck can cancel it.
     */
    ScheduledFuture<?> mCyclicP4PUpdateCheckScheduledFuture;

    /**
     * Set through setCurrP4PActivity and may be null, so most uses below check it first.
     */
    private P4PActivity mActivity;
    private InitListener mInitListener;

    // Text handling
    private TextAssetManager mTextAssetManager;

    /**
     * At most one timeout dialog task exists at a time: setupAppInitTimeout returns early while
     * this is set, and cancelAppInitTimeout clears it.
     */
    private AppInitTimeoutDialog mAppInitTimeout = null;

    /**
     * Lazily filled from the config's ignored-products JSON by ignoreProductOnPurchase;
     * fireAppInit resets it to null so a new config is parsed again.
     */
    private HashSet<String> mIgnoredProducts = null;

    /**
     * Created at the end of onCreate by initP4PTracking; p4pTracking() returns null before that.
     */
    private PurchaseTracker mP4PTracking = null;
    /**
     * Both this and mP4PHttp are created on first access by p4pInstanceParams() and p4pHttp(),
     * through overridable factory methods.
     */
    private InstanceParams mP4PInstanceParams = null;
    private P4PHttp mP4PHttp = null;

    private ActivityManager.RunningAppProcessInfo mProcessInfo;

    /**
     * True after checkIsFirstStartOfTheApp found no matching device fingerprint;
     * markAppFirstStartDone clears it again.
     */
    protected boolean mIsAppFirstStart = false;

    /**
     * Outcome of appIdRegisterDevice; ERR_UNKNOWN also covers network failures and abo restores
     * that could not be saved.
     */
    public enum InitResult {
        OK, ERR_MAX_DEVICES, ERR_UNKNOWN
    }

    /** Implement to return if this app is running on an Amazon Kindle */
    public boolean AMAZON_KINDLE() {
        return false;
    }

    /** Implement to return if this app is running on a BlackBerry */
    public boolean BLACKBERRY() {
        return false;
    }

    /**
     * When true, restoreManagedItemsFromStoreAndPurgeInaccesibleContent asks the store to restore
     * items and leaves purging to payLibRestoreFinished; when false it purges at once.
     */
    public boolean USES_NONCONSUMABLE_IAP_ITEMS() {
        return true;
    }

    /** Returns true if this app is running on an Android tablet */
    public boolean ANDROID_TABLET() {
        // smallestScreenWidthDp is 0 when the value is undefined, and that case counts as a
        // tablet. Example: 600 gives true, 360 gives false; 530 is the smallest width still
        // counted as a tablet.
        int r = getResources().getConfiguration().smallestScreenWidthDp;
        return r == 0 || r >= 530;
    }

    public static boolean appIsReleaseBuild() {
        return true;
    }

    /**
     * Registers or looks up the app id on the server. Returns null when the request throws, when
     * the server answers with a failure status, or when the parsed info reports no success. A
     * pending info is returned without touching identity or abos; the migrated, restored and plain
     * cases store the app id and SSO id, rebuild the abo model from the server and start a store
     * restore before returning the info.
     */
    public ServerApi.AppIdInfo appIdGet(boolean allowRestore) {
        ServerApi.AppIdInfo appIdInfo = null;
        boolean appSuccessIdGet = false;

        final String appIdRegistrationUrl =
                this.getState().getConfig().getAppIdUrl();
        DeviceIdentity.get().getUdid();
        try {
            String appIdUrl;
            // The base URL is expected to carry no query string yet. Example: base U with push
            // enabled and old udid X gives U?push_enabled=1&old_udid=X.
            appIdUrl = appIdRegistrationUrl + "?push_enabled=" +
                    ((GcmPushManager.getInstance().isPushEnabled()) ? "1" : "0");
            try {
                // Reading the old udid may fail; the failure is swallowed and the request goes out
                // without that parameter.
                String oldUdid = DeviceIdentity.get().getOldUdid();
                if (oldUdid != null && oldUdid.length() > 0) {
                    appIdUrl += "&old_udid=" + oldUdid;
                }
            } catch (Throwable e) {}

            final Http.HttpResult<String> regResult = Http.get(appIdUrl);
            // Only a successful HTTP result is parsed; any other status yields an empty info and,
            // through appSuccessIdGet, a null return.
            if (regResult.isSuccess()) {
                appIdInfo = new ServerApi.AppIdInfo(regResult.getData());
                appSuccessIdGet = true;
            } else {
                appIdInfo = new ServerApi.AppIdInfo();
                appSuccessIdGet = false;
            }
        } catch (Throwable t2) {
            appIdInfo = null;
            appSuccessIdGet = false; //no values...
        }

        if (appSuccessIdGet) {
            boolean restoreAbos = true;
            // An info that parsed but reports no success also ends in the null return at the
            // bottom.
            if (appIdInfo.success) {
                // Migration case: adopts the server's app id, rebuilds the abos, then calls the
                // new-app-ids URL. That follow-up's outcome does not change the result; control
                // falls through to the store restore after this if chain.
                if (appIdInfo.migrated) {
                    // Server-Migrationssituation
                    DeviceIdentity.get().setAppId(appIdInfo.appId);

                    if (ssoEnabled()) sso().setSsoId(appIdInfo.ssoId);
                    restoreAbos(this.mState, this.mAboModel, mArchiveModel, allowRestore, restoreAbos);

                    final String newAppIdsUrl = this.getState().getConfig().getNewAppIdsUrl();

                    DeviceIdentity.get().getUdid();

                    try {
                        // Exceptions here, JSON errors included, are swallowed so the migration
                        // still reaches the restore and return below.
                        final Http.HttpResult<String> result2 = Http.get(newAppIdsUrl);
                        if (result2.isSuccess()) {
                            final JSONArray resultJ =
                                    new JSONArray(result2.getData());
                            final JSONObject statusJ =
                                    resultJ.getJSONObject(0);
                            final String status =
                                    statusJ.getString("status");
                            if (!status.equalsIgnoreCase("ok")) {
                                final String errMsg = statusJ.optString("error",
                                        "error");
                            }
                        }
                    } catch (Throwable t2) {
                    }
                } else if (appIdInfo.restored) {
                    // Old APP ID has been restored
                    DeviceIdentity.get().setAppId(appIdInfo.appId);
                    // Restored case: the same steps as migration without the follow-up call, plus
                    // the first-start check. It returns here, so the shared store restore below
                    // does not run a second time.
                    if (ssoEnabled()) sso().setSsoId(appIdInfo.ssoId);
                    restoreAbos(this.mState, this.mAboModel, mArchiveModel, allowRestore, restoreAbos);

                    get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();

                    checkIsFirstStartOfTheApp();
                    return appIdInfo;
                } else if (appIdInfo.pending) {
                    // Pending case: nothing is stored or restored; the caller gets the info and
                    // decides how to go on.
                    return appIdInfo;
                } else {
                    // only the appUid is valid: a new device takes the app id it was given
                    if (DeviceIdentity.get().getAppId() == null) DeviceIdentity.get().setAppId(appIdInfo.appId);
                    // Plain case: an app id already present is kept, while SSO id and abos are
                    // still refreshed.
                    if (ssoEnabled()) sso().setSsoId(appIdInfo.ssoId);
                    restoreAbos(this.mState, this.mAboModel, mArchiveModel, allowRestore, restoreAbos);
                }

                get().restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
                // Reached by the migrated and plain cases after the store restore.
                return appIdInfo;
            }
        }
        return null;
    }

    /**
     * Throws unless a subclass overrides it. fireAppInit calls it for status 3 and rethrows this
     * exact exception because its cause is a NoSuchMethodException, so an app that can reach
     * status 3 needs an override.
     */
    public void appIdGetOldIdFromUserOrUnregister(String appUID) {
        throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet", new NoSuchMethodException());
    }


    /***
     * This method calls the p4p server for registering a device.
     *
     * @param oldUDID if you have one already
     * @return the result, defaults to InitResult.ERR_UNKNOWN if the call fails
     * for some reason.
     */
    public InitResult appIdRegisterDevice(String oldUDID) {
        // OK only when the call succeeds, the server reports success and the abos are stored:
        // restoreAbosFromList keeps the archive (clearBefore false), merges pay-lib abos and
        // returns the save result. A refusal whose message is exactly "max devices!" maps to
        // ERR_MAX_DEVICES; every other outcome stays ERR_UNKNOWN.
        InitResult result = InitResult.ERR_UNKNOWN;
        final ServerApi.ApiResult<ServerApi.RegisterResult> resultObj =
                ServerApi.registerDevice(
                    getState().getConfig().getRegisterDeviceUrl(),
                    oldUDID,
                    DeviceIdentity.get().getUdid());
        if (resultObj.success) {
            if (resultObj.data.success) {
                if (restoreAbosFromList(
                    resultObj.data.abos,
                    mState,
                    mAboModel,
                    mArchiveModel,
                    false,
                    true)) {
                    get().abo().syncWithState(mState);
                    result = InitResult.OK;
                }
            }
            else if (resultObj.data.message.equals("max devices!")) {
                result = InitResult.ERR_MAX_DEVICES;
            }
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void appIdUnregisterCompleted(boolean success) {
        // Same contract as appIdGetOldIdFromUserOrUnregister: throws unless overridden.
        throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet", new NoSuchMethodException());
    }

    /**
     * Returns null until loadSS has run.
     */
    public synchronized Archive archive() {
        return mArchiveModel;
    }

    public App() {
        super();
    }

    /**
     * @param baseContext a base context to attach
     */
    public App(Application baseContext) {
        // Lets an App be built around another Application's context instead of being created by
        // the system; the singleton is still set only by onCreate.
        super();
        attachBaseContext(baseContext);
    }

    /**
     * With no timeout pending, close() is called on null, throws and is caught, so the method only
     * clears the field. Otherwise the task's close() dismisses a shown dialog on the UI thread.
     */
    protected void cancelAppInitTimeout() {
        try {
            mAppInitTimeout.close();
        } catch (Throwable t) {

        }

        mAppInitTimeout = null;
    }

    /**
     * cancel(true) asks the running task to stop; clearing the field lets the next initApp start a
     * fresh task.
     */
    public synchronized void cancelInit() {
        if (mInitTask != null) {
            mInitTask.cancel(true);
            mInitTask = null;
        }
    }

    /**
     * Checks if this application has already run on this device
     */
    protected void checkIsFirstStartOfTheApp() {
        // Uses the backup preferences file, whose changes are reported to BackupManager, so the
        // fingerprint set can follow the user to a new device through backup and restore.
        final SharedPreferences prefs = getPreferencesBackup();

        // A copy is made because the set returned by getStringSet must not be modified in place.
        Set<String> deviceFingerprints = new HashSet<String>(prefs.getStringSet(
                BACKED_PREF_APP_RUNNED_ON_DEVICES, new HashSet<String>()));

        final DeviceFingerprint fp = new DeviceFingerprint(
                this);
        boolean isFirstStart = true;

        // The device counts as known if any stored fingerprint matches; on a new device restored
        // from backup none matches, so the device is recorded and treated as a first start.
        for (String str : deviceFingerprints) {
            if (compareAndroidFingerprint(str, fp.getFingerprint())) {
                isFirstStart = false;
                break;
            }
        }

        if (isFirstStart) {
            // Save the new current fingerprint
            deviceFingerprints.add(fp.getFingerprint());
            prefs.edit()
                    .putStringSet(
                            BACKED_PREF_APP_RUNNED_ON_DEVICES, deviceFingerprints)
                    .commit();
            // Tells the backup service the data changed, so the new set goes into the next backup.
            BackupManager.dataChanged(getPackageName());

            // Save Flag
            mIsAppFirstStart = true;

            // notify
            EventBus.post("evAppFirstStartOnThisDevice", null);
        }
    }

    /** Check if the devices these two fingerprints belong to are the same */
    private boolean compareAndroidFingerprint(String fingerprintA,
                                              String fingerprintB) {
        // Both fingerprints need at least five dash-separated parts. Parts 0, 2, 3 and 4 must be
        // equal; part 1 may differ. Example: "a-x-b-c-d" and "a-y-b-c-d" count as the same device,
        // "a-x-b-c-e" does not.
        if (fingerprintA == null || fingerprintB == null) {
            return false;
        }
        boolean isSame = true;
        String[] valuesA = fingerprintA.split("-");
        String[] valuesB = fingerprintB.split("-");

        isSame &= valuesA[0].equals(valuesB[0]);
        // part 1 is not compared
        isSame &= valuesA[2].equals(valuesB[2]);
        isSame &= valuesA[3].equals(valuesB[3]);
        isSame &= valuesA[4].equals(valuesB[4]);

        return isSame;
    }

    /**
     Checks all external abos and removes the expired ones.
     */
    public void checkExternalAbosOnInit() {
        List<ExternalAbo> list;

        SparseArray<ExternalAbo> array = ExternalAbo.REGISTRY;

        list = new ArrayList<>();
        // Takes a snapshot of the registry under its lock; the expiry checks and removals then run
        // on that snapshot after the lock is released.
        synchronized (ExternalAbo.REGISTRY) {
            for (int i = 0; i < array.size(); i++) {
                ExternalAbo abo = array.get(array.keyAt(i));
                list.add(abo);
            }
        }

        for (ExternalAbo abo : list) {
            if (abo.isExpired()) {
                abo.remove();
            }
        }
    }

    /**
     * Adds the issue to the archive and starts its download.
     *
     * @param forIssue the issue to download
     */
    public boolean downloadDoc(Issue forIssue) {
        // The space check is best effort: any exception in it is ignored and the download goes
        // ahead.
        try {
            boolean lowOnDiskSpace = false;

            DiskSpace.Info diskSpaceInfo;
            diskSpaceInfo = DiskSpace.get().getInfo(true);
            if (diskSpaceInfo != null && diskSpaceInfo.isValid()) {
                long size = forIssue.getSize();
                // Needs free space of at least 2.5 times the issue size, computed as size * 2 +
                // size / 2. Example: a 100 MB issue needs 250 MB free; with 240 MB free the dialog
                // is shown and false is returned.
                if (diskSpaceInfo.getFreeBytes() <
                        (size * 2 + (size >> 1))) { // 2,5
                    lowOnDiskSpace = true;
                }
            }

            if (lowOnDiskSpace) {
                getCurrActivity().showMsgInsufficientDiskSpaceDialog(
                        null,
                        getString(R.string.lowMemoryWarning),
                        getString(R.string.ok), null);
                return false;
            }
        } catch (Throwable t) {
        }

        // The issue is added to the archive and saved before any download starts, so it is listed
        // even when no download starts or the download fails.
        Archive arc = get().archive();

        ZipDir zipDir =
                getZipDirForDoc(forIssue);
        ZipDownload dziDownloader =
                zipDir.createDownload(true);

        dziDownloader.addDownloadCompletedListener(this);
        arc.add(forIssue, true);
        arc.save();
        // A download is registered with the abo model only when the issue was bought singly or a
        // period covers the current server date.
        if (abo().isIssuePurchased(forIssue)
                || abo().hasActivePeriod(
                forIssue.getPublication(),
                DeviceIdentity.get().getServerDate())) {
            abo().registerDownload(forIssue);
        }

        // A zip directory in state 3 gets no new download and the method returns false; the
        // archive entry added above is kept.
        if (zipDir.getState() != 3) {
            // For PDF issues a post-processor is attached before the download starts, so it is in
            // place for the completion callback.
            if (Issue.isPdf(zipDir.getPath()))
                dziDownloader
                        .addDownloadCompletedListener(new PdfPPDService.PostDownloadProcessor(
                                zipDir.getDir(),
                                forIssue.getMirrorUrlFormat(),
                                forIssue.getPdfKey(),
                                isSecureDownload(),
                                false));
            if (dziDownloader.startDownload()) {
                // Tracking gets the issue id, whether the download runs off Wi-Fi, and the start
                // time in Unix seconds.
                p4pTracking().setDownloadProperties(
                        forIssue.getId(),
                        !GlobalAppMonitor.isOnWifi(),
                        get().getUnixTimestamp());
                // true only when startDownload accepted the download.
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a bundle purchase to the payment server and, if accepted, turns each returned abo
     * period into entries. A period ends its day count after its start: starting on the 1st with
     * 30 days ends on the 31st. Returns true on acceptance even if some issues were not found. A
     * failed request stores the purchase as pending for a later retry; a rejection or a missing
     * catalog only returns false.
     */
    public boolean finalizeBundlePurchase(
            Bundle bundle,
            String transactionId,
            String receipt,
            String signature,
            double price,
            String currency) {

        final String paymentUrl = mState.getConfig().getPaymentUrl();
        // Double.toString gives "4.99" for 4.99 and "5.0" for 5.
        final String priceString = Double.toString(price);
        // Product type 0 and a null start date are sent; the server's answer decides which abos
        // the bundle yields.
        final ServerApi.ApiResult<ServerApi.PaymentSyncResult> result =
                ServerApi.syncPayment(
                        bundle.getSku(),
                        0,
                        bundle.getPublication().getId(),
                        bundle.getIssue().getId(),
                        null,
                        transactionId,
                        paymentUrl,
                        receipt,
                        signature,
                        priceString,
                        currency);

        final Catalog catalog;
        if (getState() == null) {
            catalog = null;
        } else {
            catalog = getState().getCatalog();
        }
        final AboModel aboModel = abo();

        if (catalog != null && result.success) {
            if (result.data.accepted && result.data.abos != null) {
                for (int i = 0; i < result.data.abos.size(); i++) {
                    final ServerApi.AboInfo apiAbo = result.data.abos.get(i);
                    final Publication pub = catalog.getPublication(apiAbo.publicationId);
                    final Calendar cal = Calendar.getInstance();
                    for (ServerApi.AboPeriod period : apiAbo.periods) {
                        cal.setTime(period.startDate);
                        cal.add(Calendar.DAY_OF_YEAR, period.days);

                        final PurchaseTracker.Properties properties =
                                new PurchaseTracker.Properties(transactionId);
                        properties.setPrice(Double.toString(price));
                        properties.setCurrency(currency);
                        properties.setSignature(signature);
                        properties.setReceipt(receipt);
                        p4pTracking().trackPurchase(
                                apiAbo.sku,
                                PurchaseTracker.Type.BUNDLE,
                                apiAbo.issueId,
                                apiAbo.publicationId,
                                period.startDate,
                                cal.getTime(),
                                properties);

                        // Any type other than 1 becomes a period entry in every publication that
                        // offers the sku, so one bundle abo can cover several publications.
                        if (apiAbo.type != 1) {
                            for (Publication thisPub : catalog.getPublications()) {
                                if (thisPub.hasProduct(apiAbo.sku)) {
                                    aboModel.addBundlePeriodAbo(
                                            thisPub,
                                            apiAbo.sku,
                                            apiAbo.type,
                                            period.startDate,
                                            cal.getTime(),
                                            transactionId,
                                            receipt,
                                            signature);
                                }
                            }
                        } else {
                            // Type 1 means one issue: looked up by id in the publication, then in
                            // the archive, then by the period's start date, the last only when
                            // that issue's price item has the same sku ignoring case. No issue
                            // found means no entry.
                            Issue iss = pub.findIssue(apiAbo.issueId);
                            if (iss == null) {
                                iss = mArchiveModel.findIssue(apiAbo.issueId);
                            }
                            if (iss == null) {
                                final Issue byDate = pub.findIssueOn(period.startDate);
                                if (byDate != null) {
                                    final PriceItem infoItem = byDate.getPriceItem();
                                    if (infoItem != null && infoItem.getSku().equalsIgnoreCase(apiAbo.sku)) {
                                        iss = byDate;
                                    }
                                }
                            }
                            if (iss != null) {
                                abo().addBundleIssueAbo(iss, apiAbo.sku, transactionId, receipt, signature);
                            }
                        }
                    }
                }
                return true;
            }
        }
        // Only a failed request leaves a pending purchase; an answered rejection does not.
        if (!result.success) {
            abo().addPendingBundlePurchase(bundle, transactionId, receipt, signature, Double.toString(price), currency);
        }
        return false;
    }

    public boolean finalizeBundlePurchase(Bundle bundle, Purchase purchase) {
        return finalizeBundlePurchase(
                bundle,
                purchase.getTransactionId(),
                purchase.getReceipt(),
                purchase.getSignature(),
                purchase.getPrice(),
                purchase.getCurrency());
    }

    /**
     * Same as the Purchase overload, with the fields read from the pay-lib item; getPriceAmount
     * supplies the numeric price.
     */
    public boolean finalizeBundlePurchase(Bundle bundle, PayItem item) {
        return finalizeBundlePurchase(
                bundle,
                item.getTransactionId(),
                item.getReceipt(),
                item.getSignature(),
                item.getPriceAmount(),
                item.getCurrency());
    }

    /**
     * Grants a probe abo locally. The transaction id is built from publication name and formatted
     * issue date, so calls for the same issue produce the same id. The period comes from
     * AboModel.calcPeriod on the server's start date and the abo publication's price item; the
     * entry is then synced in the background and, if asked, the issue downloaded.
     */
    public void finalizeProbeAboSuccess(Issue issue, ServerApi.ProbeAboResult probeResult, boolean download) {
        final PriceItem priceItem =
                issue.getPublication().getAboPublication().findPriceItem(probeResult.sku);
        final String transactionId = "android.probeAbo." +
                issue.getPublication().getName() + "." +
                AppConfig.ISSUE_DATE_FORMAT.format(issue.getDate());
        final AboModel.DateRange range =
                AboModel.calcPeriod(priceItem, probeResult.startDate, issue);
        get().abo().addPeriodPurchase(
                issue.getPublication().getAboPublication(),
                priceItem,
                range.start,
                range.end,
                transactionId,
                null, null, null, null);
        get().syncPaymentsToP2P(true);
        if (download) {
            downloadDoc(issue);
        }
    }

    public boolean finalizePurchaseSuccess(Purchase purchase, String transactionId, boolean download) {
        return finalizePurchaseSuccess(purchase, transactionId, download, false);
    }

    /**
     * Records a store purchase by product-type ordinal: 1 gives an issue entry, 3 to 8 a period
     * entry, other ordinals no entry. For any non-null purchase it then starts a background P2P
     * sync, optionally downloads the issue, consumes the purchase with the pay lib, notifies the
     * abo model and returns true.
     */
    public boolean finalizePurchaseSuccess(
            Purchase purchase,
            String transactionId,
            boolean download,
            boolean restored) {
        if (purchase == null) {
            return false;
        }
        // ordinal of the unboxed product type
        switch (ProductTypes.ordinal(purchase.getPriceItem().getType())) {
            case 1: {
                // A restored purchase becomes an abo entry that keeps its own transaction id or,
                // if it has none, the configured prefix plus the given id; a new purchase is
                // stored with price and currency instead.
                if (restored) {
                    abo().addIssueAbo(
                            purchase.getIssue(),
                            purchase.getPriceItem(),
                            purchase.getTransactionId() != null ?
                                    purchase.getTransactionId() :
                                    AppConfig.current.transactionPrefix + transactionId,
                            purchase.getReceipt(),
                            purchase.getSignature());
                    break;
                }
                abo().addIssuePurchase(
                        purchase.getIssue(),
                        purchase.getPriceItem(),
                        transactionId,
                        purchase.getReceipt(),
                        purchase.getSignature(),
                        purchase.getPriceString(),
                        purchase.getCurrencyCode());
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                // The period is computed from the current server date, not from a purchase date.
                final AboModel.DateRange range = AboModel.calcPeriod(
                        purchase.getPriceItem(),
                        DeviceIdentity.get().getServerDate(),
                        purchase.getIssue());
                final AboModel aboModel = abo();
                final Publication pub = purchase.getPublication();
                final PriceItem priceItem = purchase.getPriceItem();
                if (restored) {
                    aboModel.addPeriodAbo(
                            pub,
                            priceItem,
                            range.start,
                            range.end,
                            purchase.getTransactionId() != null ?
                                    purchase.getTransactionId() :
                                    AppConfig.current.transactionPrefix + transactionId,
                            purchase.getReceipt(),
                            purchase.getSignature());
                    break;
                }
                aboModel.addPeriodPurchase(
                        pub,
                        priceItem,
                        range.start,
                        range.end,
                        transactionId,
                        purchase.getReceipt(),
                        purchase.getSignature(),
                        purchase.getPriceString(),
                        purchase.getCurrencyCode());
                break;
            }
            default:
                break;
        }
        get().syncPaymentsToP2P(true);
        if (download) {
            downloadDoc(purchase.getIssue());
        }
        final ArrayList<Purchase> list = new ArrayList<>();
        list.add(purchase);
        PayAdapter.get().consume(list);
        abo().onPurchaseFinalized(purchase);
        return true;
    }

    /**
     * The folder of the issue's download (named by its id); its per-issue event is the issue's
     * key.
     */
    public ZipDir getZipDirForDoc(Issue issue) {
        // Example: issue 42 maps to directory id "42".
        return ZipDirManager.get().get(String.valueOf(issue.getId()), issue.getKey(), issue.getZipUrl());
    }

    /** The folder of the issue's preview download ("p" and its id); it posts no per-issue event. */
    public ZipDir getPreviewZipDirForDoc(Issue issue) {
        // Example: issue 42 maps to "p42". That id is not numeric, so purgeInaccesiblePdfsFromDisc
        // fails to parse it and skips preview directories.
        return ZipDirManager.get().get("p" + issue.getId(), null, issue.getPreviewZipUrl());
    }

    /**
     * Throws a NullPointerException when there is no state yet; restoreSubscriptionProduct catches
     * it.
     */
    public PriceItem findAboProduct(String sku) {
        return getState().getCatalog().findPriceItem(sku);
    }

    protected void fireAppActivated() {

        // Only a cloud sync that is already running is nudged; starting it is left to fireAppInit
        // and the id-change handlers.
        if (AppConfig.CLOUD_BOOKMARKS_ENABLED && CloudSync.isRunning()) {
            CloudSync.get().sync();
        }

        onAppActivated();
    }

    /**
     * Invalidates the state.
     */
    protected void fireAppDeactivated() {
        get().getState().invalidate();
        Log.i(DBG_TAG_LIFECYCLE, "state invalidated");

        onAppDeactivated();
    }

    /**
     * Handles the result of the app initialization.
     */
    public synchronized void fireAppInit() {
        // The timeout dialog is cancelled first so it does not appear after init has ended.
        cancelAppInitTimeout();
        mIgnoredProducts = null;
        // Uses the new state; it takes effect only for status 1 or 2.
        setupPayLibSkuMapping(this.mState);
        // While the state is still loading the task stays registered, so initApp does not start a
        // second one.
        if (this.mState != null) {
            if (!this.mState.isLoading()) {
                mInitTask = null;
            }
        }
        // A missing state becomes an error state with code -1000. Because this branch is taken,
        // the -1000 branch below is skipped and the method goes on to post evAppInitDone with that
        // error state.
        if (this.mState == null) {
            this.mState = new AppState(-1000);
        } else if (this.mState.getStatusCode() == 3) {
            try {
                // Status 3 hands over to appIdGetOldIdFromUserOrUnregister and returns without
                // posting any event; other failures of that call are swallowed.
                appIdGetOldIdFromUserOrUnregister(this.mState.appId.appId);
            } catch(IllegalStateException ex) {
                if(ex.getCause() instanceof NoSuchMethodException) {
                    throw ex;
                }
            } catch(Throwable t) {
            }
            return;
        } else if (this.mState.getStatusCode() == 100
                && getCurrActivity() != null) {
            // Status 100 with an activity: the forced-update dialog points to the store URL for
            // whichever platform flag is set, the default store URL otherwise.
            final AppInfo appInfo = this.mState.getConfig();
            String storeUpdateUrl = appInfo.getStoreUrl();
            if (this.AMAZON_KINDLE()) {
                storeUpdateUrl = appInfo.getAmazonStoreUrl();
            } else if (this.BLACKBERRY()) {
                storeUpdateUrl = appInfo.getBlackberryStoreUrl();
            }
            getCurrActivity().launchForcedUpdateDialog(null,
                    appInfo.getUpdateMessage(), storeUpdateUrl);
            return;
        } else if (this.mState.getStatusCode() == -1
                && getCurrActivity() != null) {
            // The error branches for -1, -1000 and -1001 return only when an activity exists.
            // Without one, control falls through: code -1 with no activity posts evAppInitDone and
            // calls the init listener if one is set.
            getCurrActivity().handleINIT_ERROR_NO_NETWORK();
            return;
        } else if (this.mState.getStatusCode() == -1000
                && getCurrActivity() != null) {
            getCurrActivity().handleINIT_ERROR();
            return;
        } else if (this.mState.getStatusCode() == -1001
                && getCurrActivity() != null) {
            getCurrActivity().handleINIT_ERROR_AMAZON_ENV_MISSING();
            return;
        } else if (this.mState.getStatusCode() == 2
                && getCurrActivity() != null) {
            // Status 2 needs an activity, status 1 does not. Both start cloud sync when it is
            // enabled and not already running.
            getCurrActivity().handleINIT_OK_CACHED();

            if (AppConfig.CLOUD_BOOKMARKS_ENABLED && !CloudSync.isRunning()) {
                CloudSync.start();
            }
        } else if (this.mState.getStatusCode() == 1) {
            P4PActivity.mShouldShowLoadedFromCacheMsg = true;
            if (AppConfig.CLOUD_BOOKMARKS_ENABLED && !CloudSync.isRunning()) {
                CloudSync.start();
            }
        }

        // Publish Event
        EventBus.post(
                "evAppInitDone",
                this.mState);

        // Handle Customized Internal Init-Done-Listener
        if ((mInitListener) == null) {
            // A registered InitListener replaces the activity callback; only one of the two is
            // told. initApp sets the listener to null on each call.
            if (getCurrActivity() != null) {
                getCurrActivity().fireOnApplicationInitDone(this.mState);
            }
        } else {
            mInitListener.onApplicationInitDone(this.mState);
        }

        // trigger initial modal popups, inappmessages
        if (AppConfig.inappMessages != 0 && getCurrActivity() != null) {
            // In-app messages are handled only when the activity is resumed and the state allows
            // them. Each COUPON message starts a coupon task before the messages are laid out.
            if (getCurrActivity().isResumedAux() && mState != null && mState.showsInappMessages()) {
                List<InappMessage> messages =
                        InappMessageManager.get().getNewMessages();
                for (int i = 0; i < messages.size(); i++) {
                    InappMessage msg = messages.get(i);
                    if (msg.getType().equals("COUPON")) {
                        processInappMessageCoupon(msg);
                    }
                }
                getCurrActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread because the current activity can change
                        // before the runnable runs.
                        if (getCurrActivity() != null) {
                            getCurrActivity().layoutShowNewInappMessages(null);
                        }
                    }
                });
            }
        }

        //fire presentation of hello messages
        if (AppConfig.helloMessages != 0 && getCurrActivity() != null &&
        getCurrActivity().isResumedAux()) {
            getCurrActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getCurrActivity() != null) {
                        getCurrActivity().layoutShowNewHelloMessages(null);
                    }
                }
            });
        }
    }

    /**
     * Call to indicate app-wide that accessible content might have changed
     */
    public void fireDocAccessUpdated() {
        EventBus.post("evDocAccessUpdated", null);
    }

    /**
     * Order: subclass hook, cloud sync start, evAppIdChanged with the old id, then
     * evDocAccessUpdated because a new id can change which documents are accessible.
     */
    protected void fireOnAppIdChanged(String oldId, String newId) {
        onAppIdChanged(oldId, newId);
        if (AppConfig.CLOUD_BOOKMARKS_ENABLED) {
            CloudSync.start();
        }
        EventBus.post("evAppIdChanged", oldId);
        fireDocAccessUpdated();
    }

    /**
     * Unlike an app-id change, no doc-access event follows.
     */
    protected void fireOnSsoIdChanged(String oldId) {
        onSsoIdChanged(oldId);
        if (AppConfig.CLOUD_BOOKMARKS_ENABLED) {
            CloudSync.start();
        }
        EventBus.post("evSsoIdChanged", oldId);
    }

    public PriceItem.DescriptionTexts getAboDescriptionTexts() {
        // The argument order must match the DescriptionTexts constructor; onCreate and
        // onConfigurationChanged store the result in AppConfig.aboDescriptionTexts.
        return new PriceItem.DescriptionTexts(
                getText(R.string.product_singlepurchase),
                getText(R.string.product_probeabo_day),
                getText(R.string.product_probeabo_days),
                getText(R.string.product_abo_xdays),
                getText(R.string.product_abo_month),
                getText(R.string.product_abo_xmonths),
                getText(R.string.product_abo_year));
    }

    /**
     * @return the activity
     */
    public P4PActivity getCurrActivity() {
        return mActivity;
    }

    public long getInitTimeStamp() {
        // 0 stands for no state yet.
        if (mState == null) {
            return 0;
        } else {
            return mState.getTimestamp();
        }
    }

    public int getOldIssuesAutoDeleteDays() {
        // Returns the stored value, or DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS when none was saved.
        return getPreferences().getInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS);
    }

    /**
     * @return the preferences
     */
    public static SharedPreferences getPreferences() {
        // Static, so it goes through the singleton; called before onCreate it fails with a
        // NullPointerException.
        return get().getSharedPreferences(
                PREF_STORE_NAME, MODE_PRIVATE);
    }

    public SharedPreferences getPreferencesBackup() {
        // Separate file named "backup_appPreferences"; in this class only
        // checkIsFirstStartOfTheApp reads and writes it.
        return getSharedPreferences("backup_" + PREF_STORE_NAME, MODE_PRIVATE);
    }

    /**
     * Be sure to call commit() on the returned editor to save any changes to
     * preferences!
     */
    public static SharedPreferences.Editor editPreferences() {
        return getPreferences().edit();
    }

    /**
     * Override this to adapt to platforms' different issue storage paths.
     */
    public File getBaseStorageDir() {
        // getExternalFilesDir can return null when shared storage is unavailable; loadSS builds
        // its file paths on this directory.
        return getApplicationContext().getExternalFilesDir(null);
    }

    public String[] getProductsForTracking(Issue forIssue) {
        return get().abo().getProductIds(forIssue);
    }

    /**
     * Implement this in subclass and return the email address that you
     * want to preconfigure for feedback.
     *
     * @return the (default) email to give feedback to
     */
    public String getDefaultFeedbackEmail() {
        return "";
    }

    public Class<?> getStartActivityClass() {
        return mStartActivityClass;
    }

    public void setStartActivityClass(Class<?> startActivityClass) {
        this.mStartActivityClass = startActivityClass;
    }

    /**
     * Current state, updated asynchronously.
     */
    public AppState getState() {
        return this.mState;
    }

    public TextAssetManager getTextAssetManager() {
        return mTextAssetManager;
    }

    /**
     * Set your language in the string resource texts_language.
     *
     * @return String with the language of the app texts
     */
    public String getTextsLanguage() {
        return getString(R.string.texts_language);
    }

    /** The language to be used for the app texts title, etc. */
    public Locale getTextsLocale() {
        return Locale.getDefault();
    }

    /**
     * @return App-Revision (#Build-Number)
     */
    public String getAppVersionFull() {
        // Fills the format resource with the config's version name, the app revision and the
        // library revision, in that order.
        final String appRev = this.getString(R.string.appRev);
        String p4pLibRev = this.getString(R.string.p4pLibRev);
        return this.getString(
                R.string.fullAppVersionFormat,
                AppConfig.current.versionName,
                appRev,
                p4pLibRev);
    }

    public Date getTime() {
        return new Date();
    }

    /**
     * @return current time in milliseconds, not based on server time
     */
    public long getTimestampMillis() {
        return System.currentTimeMillis();
    }

    /**
     * @return UNIX timestamp
     */
    public long getUnixTimestamp() {
        // Integer division drops the milliseconds: 12345 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * @return the current device-uid
     */
    @Override
    public String getUDID() {
        // Throws IllegalStateException instead of returning null when no device identity exists.
        if (DeviceIdentity.get() == null) {
            throw new IllegalStateException();
        }
        return DeviceIdentity.get().getUdid();
    }

    public boolean ignoreProductOnPurchase(String pid) {
        try {
            // The set is built once per config. With no ignored-products string the empty set
            // stays cached, so later calls return false without reading the config until
            // fireAppInit resets it. Example: ["a","b"] makes "a" ignored and "c" not.
            if (mIgnoredProducts == null) {
                mIgnoredProducts = new HashSet<String>();

                String ignProdString =
                        getState().getConfig().getIgnoredProducts();

                if (ignProdString == null) return false;

                JSONArray array = new JSONArray(ignProdString);

                for (int i = 0; i < array.length(); i++) {
                    mIgnoredProducts.add(array.getString(i));
                }
            }

            return mIgnoredProducts.contains(pid);
        } catch (Throwable t) {

        }

        return false;
    }

    /**
     * Starts the {@link InitTask} if needed.
     *
     * @return true if a new initialization was necessary
     */
    public synchronized boolean initApp(boolean sendEvents) {
        // A listener set for an earlier init is dropped, so the activity callback is used from
        // here on.
        mInitListener = null;
        Boolean forceRefresh = false;

        // A state belonging to another account is thrown away, which makes isReady false and
        // forces a new init task.
        if (this.mState != null && !DeviceIdentity.get().getAccountUid().equals(
                this.mState.getAccountUid())) {
            this.mState = null;
        }
        // Status 1, 2 or 3 counts as a usable state.
        boolean isReady =
                this.mState != null
                    && (this.mState.getStatusCode() == 1
                || this.mState.getStatusCode() == 2
                || this.mState.getStatusCode() == 3);
        if (mInitTask == null) {

            // early pay-adapter init
            if (PayAdapter.get() == null) {
                // Without a pay adapter nothing starts and false is returned. PayAdapter.setup
                // runs in initOnMainActivityCreate, so mainActivityOnCreate has to run before init
                // can start.
                return false;
            } else {
                PayAdapter.get().prepare();
            }

            // An account-uid change wins over everything else: the state is invalidated, the
            // afterInitSettings hook runs, and a task with forced refresh starts.
            if (DeviceIdentity.hasAccountUidChanged(
                    getApplicationContext(),
                    "NULL_ACCOUNT_UID")
            ) {
                forceRefresh = true;

                if (mState != null) mState.invalidate();
                afterInitSettings();

                mInitTask = new InitTask(
                        "NULL_ACCOUNT_UID",
                        false);
                mInitTask.executeOnP4PExecutor(forceRefresh);
                return true;
            }

            // A usable state without event sending is reported at once from what is cached.
            if (isReady && !sendEvents) {
                fireAppInit();
            }
            // A new task also starts for sendEvents, even with a usable state. Example: state code
            // 2, no task, sendEvents false: fireAppInit runs, no task starts, false is returned.
            // The same with sendEvents true: no immediate report, a task starts, and false is
            // still returned because isReady is true.
            if (mState == null || !mState.isValid() || sendEvents) {
                mInitTask = new InitTask(
                        "NULL_ACCOUNT_UID",
                        isReady);
                mInitTask.executeOnP4PExecutor(forceRefresh);
            }
            return !isReady;
        } else {
            // A task is already running: a usable state is reported again only without sendEvents;
            // otherwise the running task is left alone and true is returned.
            if (isReady && !sendEvents) {
                fireAppInit();
                return false;
            }
        }
        return true;
    }

    /**
     * Called from {@link #onCreate()}.
     */
    protected abstract AppConfig setupConfig();

    /**
     * Hook called only on initApp's account-uid change path, after the old state is invalidated
     * and before the new task starts.
     */
    protected void afterInitSettings() {}

    protected void initOnMainActivityCreate() {
        // Sets up the pay adapter; initApp returns false until this has run.
        PayAdapter.setup(this);
    }

    /**
     * @return If the app runned on this device before
     */
    public boolean isAppFirstStart() {
        return mIsAppFirstStart;
    }

    public boolean isBundleProduct(PriceItem product) {
        Vector<BundleProduct> bps = getAllBundleProducts();
        if (bps != null) {
            for (BundleProduct bp : bps) {
                // Exact, case-sensitive sku comparison against all bundle products; false when the
                // list cannot be read.
                if (bp.getSku().equals(product.getSku())) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isSecureDownload() {
        AppState state = getState();
        // Secure downloads apply only when the config parameter is exactly "1"; a missing state,
        // config or parameter means false.
        return state != null && state.getConfig() != null
                && state.getConfig().getParam("secureDownload") != null
                && state.getConfig().getParam("secureDownload").equals("1");
    }

    /**
     * @return the latest server date we know, null if unknown
     */
    public Date latestServerDate() {
        // -1 is the marker for no stored server time.
        if (latestServerTimeMillis() == -1) {
            return null;
        } else {
            return new Date(latestServerTimeMillis());
        }
    }

    /**
     * @return the latest server time or -1
     */
    public long latestServerTimeMillis() {
        return getPreferences().getLong(K_SERVER_TIME, -1);
    }

    /**
     * Loads the abo model, the archive and the push data
     *
     * @param appUid
     */
    public synchronized void loadSS(String appUid) {
        // File names and keys both derive from the app uid, so each app id gets its own abo,
        // archive and push files; the salt is appended to the uid before the keys are derived.
        final String salt = DeviceIdentity.getSalt();

        final String amFileName = DeviceIdentity.fileName(appUid, "am");
        final String archFileName = DeviceIdentity.fileName(appUid, "arch");

        final File amFile = new File(getBaseStorageDir(), amFileName);
        final File archFile = new File(getBaseStorageDir(), archFileName);

        // load AbosModel
        mAboModel = new AboModel(amFile.getAbsolutePath(),
                AppConfig.current.aboModelKey(appUid + salt));
        // Order matters for subclasses: onAboModelLoaded runs after the abo model loads but before
        // the archive exists, and onArchivModelLoaded runs only after the push manager has been
        // initialised too.
        mAboModel.load();

        onAboModelLoaded(mAboModel);

        // load Archive
        mArchiveModel = new Archive(archFile.getAbsolutePath(),
                AppConfig.current.archiveKey(appUid + salt));
        mArchiveModel.load();

        final String pushFileName = DeviceIdentity.fileName(appUid, "push");
        final File pushFile = new File(getBaseStorageDir(), pushFileName);
        // The push data uses the same archive key as the archive.
        GcmPushManager.init(pushFile.getAbsolutePath(),
                AppConfig.current.archiveKey(appUid + salt));

        onArchivModelLoaded(mArchiveModel);
    }

    /**
     * @param activity the currently active activity
     */
    void setCurrP4PActivity(P4PActivity activity) {
        mActivity = activity;
    }

    /**
     * @param isDarkTheme true to switch to night mode, false for day mode
     */
    public void setUiNightMode(boolean isDarkTheme) {
        Configuration config = getResources().getConfiguration();

        int oldUiMode = config.uiMode;

        if (isDarkTheme) {
            // The night bits are cleared before the new value is set, so only that part of uiMode
            // changes.
            config.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
            config.uiMode |= Configuration.UI_MODE_NIGHT_YES;
        } else {
            config.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
            config.uiMode |= Configuration.UI_MODE_NIGHT_NO;
        }

        // Resources are updated and uiNightModeChange posted only when the mode really changed.
        if (oldUiMode != config.uiMode) {
            getResources().updateConfiguration(config, null);
            EventBus.post("uiNightModeChange", isDarkTheme);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ActivityManager.RunningAppProcessInfo processInfo =
                AppUtils.getProcessInfo(getApplicationContext());
        Log.e(DBG_TAG_LIFECYCLE, "App.onCreate: " + processInfo.processName);

        // Main-process detection here uses the subclass's getAppMainProcessName.
        boolean isMainProcess =
            processInfo.processName.equals(getAppMainProcessName());
        // WebView data directories must differ between processes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isMainProcess) {
            String mainProcessName = getAppMainProcessName();
            String suffix;
            // Example: main process "app" and current process "app:pdf" give the suffix ":pdf".
            // From Android 9 on, each process needs its own WebView data directory, and the suffix
            // must be set before the process first uses a WebView.
            if (processInfo.processName.startsWith(mainProcessName)) {
                suffix =
                    processInfo.processName.substring(mainProcessName.length());
            } else {
                suffix = processInfo.processName;
            }
            Log.i(DBG_TAG_LIFECYCLE,
                "WebView.setDataDirectorySuffix(" + suffix + ")");
            WebView.setDataDirectorySuffix(suffix);
        }

        if (LibraryLoader.instance == null) LibraryLoader.init();

        // From here on get() works; the config set just below is needed by most of the engine.
        smSingleton = this;

        NetworkMonitor.init(this);

        AppConfig.current = setupConfig();
        AppConfig.aboDescriptionTexts = getAboDescriptionTexts();

        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable e) {
            Log.e("getAppVersion", "Error", e);
            versionName = "0.0.0";
        }
        String configVersion = AppConfig.current.getVersion();
        // Startup fails when the installed versionName does not begin with the config's version:
        // "5.2.1" with config "5.2" passes, with "5.3" it throws. If the package info cannot be
        // read, "0.0.0" is compared.
        if (!versionName.startsWith(configVersion)) {
            throw new IllegalArgumentException(
                    "app version IS: " + configVersion + " SHOULD BE: " + versionName);
        }

        InappBrowserActivity.init(this);

        // Glide needs its own resource id for view tags so it does not clash with other uses of
        // View.setTag.
        ViewTarget.setTagId(R.id.glide_tag);
        LifeTrackingPrefs.init(this);
        LifeTracker.Builder apiBuilder =
                LifeTracker.builder(this, this, true);
        if (AppConfig.current.getTrackingId() == null) {
            apiBuilder.setAccountId(AppConfig.current.getTrackingId());
        } else {
            apiBuilder.setAccountId(AppConfig.current.getTrackingId());
        }
        apiBuilder.setReleaseMode(AppConfig.RELEASE_MODE);


        // Here the package name, not getAppMainProcessName, decides whether tracking counts as
        // running in the main process.
        if(!getPackageName().equals(processInfo.processName)) {
            Log.e(LifeTracker.TAG, "setNotInMainProcess(), now is: " + processInfo.processName);
            apiBuilder.setNotInMainProcess();
        }

        apiBuilder.start();

        //init p4p-analytics
        mP4PTracking = initP4PTracking();
    }

    /**
     * Factory hook; the tracker it creates is what p4pTracking() returns after onCreate.
     */
    protected PurchaseTracker initP4PTracking() {
        return new PurchaseTracker(this, false);
    }

    /**
     * Compared with the current process name in onCreate to decide whether a WebView data suffix
     * is needed.
     */
    protected abstract String getAppMainProcessName();

    protected void onAppActivated() {}

    protected void onAppDeactivated() {}

    /** Called after the app id has changed. Does nothing by default.
      */
    protected void onAppIdChanged(String oldId, String newId) {}

    /** Called after the archive has been loaded. Does nothing by default.
     * @param archive
     * */
    protected void onArchivModelLoaded(Archive archive) {}

    /** Called after the abo model has been loaded. Does nothing by default.
     * @param aboModel
     * */
    protected void onAboModelLoaded(AboModel aboModel) {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            AppState appState = getState();
            if (appState != null) {
                // A locale change invalidates the state, so the next initApp loads it again in the
                // new language; the abo description texts are rebuilt from the new resources
                // either way.
                if (!newConfig.locale.toString().equals(appState.getLocaleCode())) {
                    appState.invalidate();
                }
            }
            AppConfig.aboDescriptionTexts = getAboDescriptionTexts();
        } catch (Throwable t) {
        }
    }


    public void onPushTokenReceived(String token) {}

    public void onRestoreError() {

    }

    protected void onSsoIdChanged(String oldId) {}

    /**
     * Registered on every issue download in downloadDoc; does nothing by default.
     */
    @Override
    public void onZipDownloadCompleted(ZipDownload w) {
    }

    /**
     * Called with the result of each payment synchronization
     */
    protected void onPaymentSyncResult(ServerApi.ApiResult<ServerApi.PaymentSyncResult> resultObj) {}

    public String getAppTargetPlatfrom() {
        if (AMAZON_KINDLE()) {
            return "Kindle";
        } else if (BLACKBERRY()) {
            return "BlackBerry";
        } else {
            return "Android";
        }
    }

    /**
     * @return the store url of this app; null on BlackBerry
     */
    public String getStoreUrlForThisApp() {
        // Builds a store listing URL from the package name; the platform flags decide which store.
        if (AMAZON_KINDLE()) {
            return "http://www.amazon.com/gp/mas/dl/android?p=" +
                    getPackageName();
        } else if(BLACKBERRY()) {
            return null;
        } else {
            return "https://play.google.com/store/apps/details?id=" + getPackageName();
        }
    }

    protected boolean webViewShouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    protected boolean webViewShouldOverrideUrlLoadingForNewWindow(WebView view, String url) {
        return false;
    }

    /**
     * Override the default timezone
     *
     * @param timezoneID
     * @return true if tz set successfully
     */
    public boolean overrideTimeZoneWith(String timezoneID) {

        boolean didChangeTimeZone = false;

        // Ids are matched ignoring case, and the id from the list is the one applied:
        // "europe/berlin" sets "Europe/Berlin". An unknown id leaves the zone as it was and
        // returns false.
        String[] timeZoneIDs = TimeZone.getAvailableIDs();

        for (int i = 0; i < timeZoneIDs.length; i++) {
            if (timeZoneIDs[i].equalsIgnoreCase(timezoneID)) {
                TimeZone timezone = TimeZone.getTimeZone(timeZoneIDs[i]);
                // Changes the default zone for the whole process, which affects every later
                // Calendar and default date formatting.
                TimeZone.setDefault(timezone);
                // the issue date format was made before, in the device's zone
                AppConfig.ISSUE_DATE_FORMAT.setTimeZone(timezone);
                didChangeTimeZone = true;
                break;
            }
        }

        return didChangeTimeZone;
    }

    public static App get() {
        return smSingleton;
    }

    /**
     * Initializes the app core once, called from the main activity.
     *
     * @param activity - Main activity in stack.
     */
    public void mainActivityOnCreate(P4PActivity activity) {
        try {
            // After one successful run the setup is skipped for the rest of the process.
            if(mAppCoreInitialized) {
                return;
            }

            GlobalAppMonitor.start(this);

            // The disk-space info read here is handed to the zip directory manager.
            DiskSpace.Info diskSpaceInfo = DiskSpace.get().getInfo(true);

            ThumbCache
                    .init(getApplicationContext(), getExternalCacheDir());
            RenderCache.init(getApplicationContext(), getExternalCacheDir());

            ZipDirManager.init(getApplicationContext(), diskSpaceInfo);
            // Must follow ZipDirManager.init, since it takes that manager's directory.
            ContentResolverFactory.init(ZipDirManager.get().getDirectory());

            mTextAssetManager = new TextAssetManager(
                    getApplicationContext());

            // Last step: pay-adapter setup, which initApp depends on.
            initOnMainActivityCreate();

            mAppCoreInitialized = true;
        } catch (Throwable t) {
        }
    }

    /**
     * Signals that the current app's first start is over
     */
    public void markAppFirstStartDone() {
        mIsAppFirstStart = false;
    }

    public boolean oldIssuesAutoDeleteEnabled() {
        return getPreferences().getBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED);
    }

    /**
     * Called when the pay lib restores a bought item.
     */
    @Override
    public void payLibItemRestored(
            String sku,
            String msg,
            Object price,
            String purchaseData,
            String receiptId,
            String signature) {

        AppState state = getState();

        // Without a state there is no catalog to map the item to, so the restore is ignored.
        if (state == null) {
            return;
        }

        Purchase purchase =
                Purchase.parse(purchaseData, receiptId, signature, msg);
        if (purchase != null) {
            // Kind 2 is a bundle: skipped if its transaction is already in the abo model,
            // otherwise finalized against the bundle with that sku, if the state knows one.
            if (purchase.getKind() == 2) {

                if (abo().findByTransaction(purchaseData) != null) {
                    return;
                }

                Bundle product =
                        state.getBundleList().findBySku(purchase.getBundleSku());

                if (product != null) {
                    this.finalizeBundlePurchase(product, purchase);
                }

                return;
            }
            if (purchase.getIssue() != null) {
                // An issue purchase is looked up by transaction data, then by sku and purchase
                // date. Unknown means it is finalized as a new purchase without download, with the
                // purchase data as transaction id; known but unsynced means only a P2P sync.
                AboModel.AboEntry abo =
                        abo().findByTransaction(purchaseData);
                if (abo == null) {
                    abo = abo().findEntry(sku, purchase.getPurchaseDate());
                }
                if (abo == null) {
                    finalizePurchaseSuccess(purchase, purchaseData, false);
                    return;
                }
                // Only synchronize entries that have not been
                // synchronized with P2P, yet
                if (!abo.isSynced()) {
                    runP2PSync(abo);
                }
                return;
            }
            // A parsed purchase without issue is passed on only if its sku is in the catalog; a
            // purchase that could not be parsed goes straight to restoreProduct.
            if (state.getCatalog().findPriceItem(sku) == null) {
                // Sku is not known by the App
                return;
            }
        }

        // The arguments go, in this order, into restoreProduct's sku, dateCompact, title and
        // productId parameters.
        this.restoreProduct(
                sku,
                purchaseData,
                receiptId,
                signature);
    }

    /**
     * Called for subscriptions.
     */
    @Override
    public void payLibSubscriptionPeriodRestored(
            final String sku,
            final String msg,
            final Object price,
            final String orderId,
            final Date dateStart,
            final Date dateEnd,
            final String receiptId,
            final String purchaseToken) {
        // msg and price are not passed on; orderId, receiptId and purchaseToken go into the
        // conversionId, receipt and title parameters.
        this.restoreSubscriptionProduct(sku, orderId, dateStart, dateEnd, receiptId, purchaseToken);
    }

    @Override
    public void payLibRestoreFinished(boolean isSuccess, int groupId) {
        // Inaccessible files are purged only after a successful restore, so a failed restore does
        // not delete content the user may still own.
        if (isSuccess) {
            purgeInaccesiblePdfsFromDisc(abo());
        }
    }

    public void postOnUIThread(Runnable run) {
        // Posts to the main looper from any thread; a new Handler is created on each call.
        new Handler(Looper.getMainLooper()).post(run);
    }

    /**
     * Restores the abos after a coupon was redeemed and tracks the
     * entries created by the coupon.
     */
    public void processCouponResult(Vector<ServerApi.CouponInfo> result) {
        final PurchaseTracker.Type purchaseType = PurchaseTracker.Type.COUPON;
        // Runs under the App lock so the abo model is not restored concurrently. The restore
        // keeps the archive.
        synchronized (this) {
            // Rebuilds the abos from the server without clearing the archive and with pay-lib abos
            // merged.
            boolean success = this.restoreAbos(getState(), abo(), archive(),
                    false, true);
            if (result != null) {
                try {
                    if (result.size() > 0 && success) {
                        final Catalog catalog = getState().getCatalog();
                        // Only the first coupon code is used: code "abc12" gives sku
                        // "COUPON-ABC12", matched ignoring case against every abo entry.
                        final String matchSku =
                                "COUPON-" + result.get(0).code.toUpperCase();
                        final Calendar calendar = Calendar.getInstance();
                        for (AboModel.AboEntry abo : abo().getEntries()) {
                            if (abo.getSku().equalsIgnoreCase(matchSku)) {
                                final PurchaseTracker.Properties properties =
                                        new PurchaseTracker.Properties(abo.getTransactionId());
                                if (abo instanceof AboModel.IssueEntry) {
                                    final AboModel.IssueEntry generic =
                                            (AboModel.IssueEntry) abo;
                                    // An issue entry is tracked as a one-day range from its start
                                    // date.
                                    calendar.setTime(generic.getStartDate());
                                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                                    p4pTracking().trackPurchase(
                                            matchSku,
                                            purchaseType,
                                            generic.getIssueId(),
                                            generic.getPublicationId(),
                                            generic.getStartDate(),
                                            calendar.getTime(),
                                            properties);
                                } else if (abo instanceof AboModel.PeriodEntry) {
                                    final AboModel.PeriodEntry doc =
                                            (AboModel.PeriodEntry) abo;
                                    // A period entry is tracked with the issue at its start date
                                    // and its own range. Any exception here ends tracking
                                    // silently; the restored abos stay.
                                    final Issue iss =
                                            catalog.getPublication(doc.getPublicationId())
                                                    .getIssueAt(doc.getStartDate());
                                    p4pTracking().trackPurchase(
                                            matchSku,
                                            purchaseType,
                                            iss.getId(),
                                            doc.getPublicationId(),
                                            doc.getStartDate(),
                                            doc.getEndDate(),
                                            properties);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                }
            }
        }
    }

    protected void processInappMessageCoupon(final InappMessage message) {
        // Needs a current activity; fireAppInit checks that before calling. The task is started
        // from the UI thread.
        getCurrActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CouponTask().executeOnP4PExecutor(message);
            }
        });
    }

    /**
     * @param state - the basic app state with issue data
     * @return - the state with processed pdf places
     */
    public AppState processPdfPlaces(AppState state) {
        return state;
    }

    /**
     * Free issues can be purchased without a valid product.
     *
     * @param issue - the issue to purchase
     * @param identifier - the identifier of the issue
     * @param noWaitingScreen - true / false
     * @return - a boolean telling if the issue is free at all.
     */
    public boolean purchaseFreeIssue(
            final Issue issue,
            final Object identifier,
            final boolean noWaitingScreen,
            final FreeIssuePurchaseListener listener) {

        // A non-free issue returns false and starts nothing; a free one returns true at once and
        // the task reports to the listener later.
        if (!issue.isFree()) {
            return false;
        }

        FreeIssuePurchaseTask purchase =
                new FreeIssuePurchaseTask(
                        issue,
                        identifier,
                        noWaitingScreen,
                        listener);
        purchase.executeOnP4PExecutor((Void) null);

        return true;
    }

    public String purchaseWithPayLib(
            final Activity act,
            final PayAdapter.PurchaseCallback callback,
            final PriceItem product,
            final PayItem item,
            final Object payload) {

        // The pay-lib item must carry the product's sku (ignoring case), else null is returned and
        // no purchase starts. The item's own payload is cleared; the payload argument is handed to
        // PayAdapter separately.
        if (item.getSku().equalsIgnoreCase(product.getSku())) {
            item.setConsumable(
                    product.isConsumed());
            item.setPayload(null);
            return PayAdapter.get().purchase(act, callback, item, payload);
        }

        return null;
    }

    public String purchaseWithPayLib(
            final Activity act,
            final PayAdapter.PurchaseCallback callback,
            final Bundle product,
            final PayItem item,
            final Object payload) {

        if (item.getSku().equalsIgnoreCase(product.getSku())) {
            // Bundle items are bought as consumables whatever the product settings are.
            item.setConsumable(true);
            item.setPayload(null);
            return PayAdapter.get().purchase(act, callback, item, payload);
        }

        return null;
    }

    /**
     * Remove all archive-entries and downloaded files that we no longer have access to.
     */
    public synchronized void purgeInaccesiblePdfsFromDisc(
            DocAccessChecker accessChecker) {
        // Each download directory is matched to an issue by its numeric id, first in the catalog,
        // then in the archive. Unknown issues lose their directory; issues without access also
        // lose their archive entry and cached pages. Non-numeric ids such as preview directories
        // "p42" throw on parsing and are skipped, and so is every directory when there is no
        // state.
        for (ZipDir dzi : ZipDirManager.get().getAll()) {
            try {
                int id = Integer.parseInt(dzi.getId());
                Issue issue =
                        this.getState().getCatalog().findIssue(id);
                if (issue == null) {
                    issue = this.archive().findIssue(id);
                }
                if (issue == null) {
                    dzi.delete();
                    continue;
                }
                if (!accessChecker.hasDocAccess(issue)) {
                    get().archive().remove(issue);
                    dzi.delete();
                    if (PageCache.getInstance() != null) {
                        PageCache.getInstance().removeGroup(
                                issue.getId());
                    }
                }
            } catch (final Throwable ignore) {
            }
        }
        // The archive is saved once, after the loop.
        archive().save();
    }

    /**
     * Resets loaded-from-cache message for subsequent fetches.
     */
    public void resetShowLoadedFromCacheMessage() {
        P4PActivity.mShouldShowLoadedFromCacheMsg = true;
    }

    /**
     * Fetches the abos from the server and restores them.
     */
    public boolean restoreAbos(
            final AppState appState,
            final AboModel aboModel,
            final Archive archiveModel,
            final boolean clearBefore,
            boolean usePayLibAbosForStillActive) {

        // A failed request returns false and leaves the abo model untouched.
        final ServerApi.ApiResult<Vector<ServerApi.AboInfo>> getAboResult =
                ServerApi.getAbos(appState.getConfig().getAbosUrl());

        if (getAboResult.success) {
            return this.restoreAbosFromList(
                    getAboResult.data,
                    appState,
                    aboModel,
                    archiveModel,
                    clearBefore,
                    usePayLibAbosForStillActive);
        }
        return false;
    }

    public void restoreManagedItemsFromStoreAndPurgeInaccesibleContent() {
        // With non-consumable store items the store restore runs first and payLibRestoreFinished
        // purges afterwards; otherwise purging happens at once.
        if (!USES_NONCONSUMABLE_IAP_ITEMS()) {
            get().purgeInaccesiblePdfsFromDisc(abo());
        } else {
            PayAdapter.get().restore(this, null);
        }
    }

    /**
     * Adds all abos received in the list to the abo model.
     *
     * @return the result of saving the abo model
     */
    public synchronized boolean restoreAbosFromList(
            final List<ServerApi.AboInfo> getAboResult,
            final AppState appState,
            final AboModel aboModel,
            final Archive archiveModel,
            final boolean clearBefore,
            boolean usePayLibAbosForStillActive) {

        // All server-derived entry kinds are cleared first, so the server list replaces them;
        // external abos are added back below.
        aboModel.clearIssueAbos();
        aboModel.clearPeriodAbos();
        aboModel.clearCouponAbos();
        aboModel.clearProbeAbos();
        aboModel.clearPrintAboEntries();

        // Snapshot of the print abos after clearing, searched below so a matching print entry can
        // be taken over instead of created anew.
        final List<AboModel.AboEntry> existingAbos = new ArrayList<>(aboModel.getPrintAbos());

        // With usePayLibAbosForStillActive, payment abos are merged in here and the model is
        // synced with the state at the end.
        if (usePayLibAbosForStillActive) {
            aboModel.mergePaymentAbos();
        }
        // clearBefore also empties the archive.
        if (clearBefore) {
            archiveModel.clear(true);
        }

        for (ServerApi.AboInfo apiAbo : getAboResult) {
            final Publication pub =
                    appState.getCatalog().getPublication(apiAbo.publicationId);
            // Abos for publications missing from the catalog are skipped.
            if (pub == null)
                continue;
            final PriceItem priceItem =
                    pub.findPriceItem(apiAbo.sku);
            if (priceItem == null) {
                // Skus unknown to the publication are kept only as coupon-like abos, starting with
                // "COUPON-" or made of exactly eight ASCII letters or digits, and only when they
                // have periods; only the first period is used. Example: sku "AB12CD34", issue id
                // -1, 14 days from S gives a period entry from S to S plus 14 days.
                if (apiAbo.periods != null && !apiAbo.periods.isEmpty() &&
                (
                    apiAbo.sku.startsWith("COUPON-") ||
                    apiAbo.sku.matches("([[A-Z][a-z][0-9]]){8}")
                )
                ) {
                    final ServerApi.AboPeriod firstPeriod =
                            apiAbo.periods.firstElement();
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(firstPeriod.startDate);
                    cal.add(Calendar.DAY_OF_YEAR, firstPeriod.days);
                    final PriceItem probeItem =
                            new PriceItem(
                                pub,
                                apiAbo.sku,
                                apiAbo.type
                            );
                    // A non-negative issue id turns the coupon into a single-issue entry; the
                    // issue is looked up in the publication, then in the archive, and the entry is
                    // skipped if neither has it.
                    if (apiAbo.issueId >= 0) {
                        Issue singleIss =
                            pub.findIssue(apiAbo.issueId);
                        if (singleIss == null) {
                            singleIss =
                                mArchiveModel.findIssue(apiAbo.issueId);
                        }
                        if (singleIss != null) {
                            aboModel.addIssueAbo(
                                singleIss,
                                probeItem,
                                firstPeriod.transactionId != null ?
                                firstPeriod.transactionId :
                                AppConfig.current.transactionPrefix + probeItem.getSku(),
                                firstPeriod.receipt,
                                firstPeriod.signature
                            );
                        }
                    } else {
                        aboModel.addPeriodAbo(
                            pub,
                            probeItem,
                            firstPeriod.startDate,
                            cal.getTime(),
                            firstPeriod.transactionId != null ?
                                firstPeriod.transactionId :
                                AppConfig.current.transactionPrefix + probeItem.getSku(),
                            firstPeriod.receipt,
                            firstPeriod.signature
                        );
                    }
                } else if (apiAbo.sku.startsWith("PrintAbo.")) {
                    // Print abos are handled only with pay-lib merging. An entry already in the
                    // model is left alone; one from the snapshot with the same publication is
                    // added back; otherwise a new one is created from the parsed ids and the first
                    // period's start.
                    if (usePayLibAbosForStillActive) {
                        final String[] idNums =
                                ServerApi.parsePrintAboIds(
                                        apiAbo.sku);
                        if (idNums != null) {
                            AboModel.AboEntry printAbo =
                                    aboModel.findPrintAbo(
                                            apiAbo.sku);
                            if (printAbo == null) {
                                printAbo = aboModel.findPrintAboIn(
                                        apiAbo.sku,
                                        existingAbos
                                );
                                if (printAbo != null &&
                                        printAbo.getPublicationId() == apiAbo.publicationId) {
                                    aboModel.getPrintAbos()
                                                .add(printAbo);
                                }  else {
                                    aboModel.addPrintAbo(
                                        pub,
                                        idNums[0],
                                        idNums[1],
                                        apiAbo.periods.firstElement().startDate);
                                }
                            }
                        }
                    }
                }
                // Unknown skus never reach the period loop below.
                continue;
            }
            Issue iss = null;
            Calendar cal = Calendar.getInstance();
            // Each period ends its day count after its start: start S with 30 days ends at S plus
            // 30 days.
            for (ServerApi.AboPeriod period : apiAbo.periods) {
                cal.setTime(period.startDate);
                cal.add(Calendar.DAY_OF_YEAR, period.days);
                // ordinal of the unboxed product type
                if (ProductTypes.ordinal(priceItem.getType()) != 1) {
                    // Types other than single issue give one period entry per publication offering
                    // the sku.
                    for (Publication thisPub : appState.getCatalog().getPublications()) {
                        if (thisPub.hasProduct(priceItem.getSku())) {
                            aboModel.addPeriodAbo(
                                    thisPub,
                                    priceItem,
                                    period.startDate,
                                    cal.getTime(),
                                    period.transactionId != null ?
                                            period.transactionId :
                                            AppConfig.current.transactionPrefix + priceItem.getSku(),
                                    period.receipt,
                                    period.signature
                            );
                        }
                    }
                } else {
                    // Single issues are looked up as in finalizeBundlePurchase: by id, in the
                    // archive, then by date with a matching sku. The fallback transaction id is
                    // the prefix plus the issue id.
                    iss = pub.findIssue(apiAbo.issueId);
                    if (iss == null) {
                        iss =
                                mArchiveModel.findIssue(apiAbo.issueId);
                    }
                    if (iss == null) {
                        iss = pub.findIssueOn(period.startDate);
                        if (iss != null) {
                            PriceItem infoItem = iss.getPriceItem();
                            if (infoItem == null || !infoItem.getSku().equalsIgnoreCase(apiAbo.sku)) {
                                iss = null;
                            }
                        }
                    }
                    if (iss != null) {
                        aboModel.addIssueAbo(
                                iss,
                                priceItem,
                                period.transactionId != null ?
                                        period.transactionId :
                                        AppConfig.current.transactionPrefix + apiAbo.issueId,
                                period.receipt,
                                period.signature
                        );
                    }
                }
            }
        }

        // External abos are added after the server entries.
        final List<ExternalAbo> externalAbos =
                ExternalAbo.getAll();
        if (!externalAbos.isEmpty()) {
            for (ExternalAbo externalAbo : externalAbos) {
                aboModel.addExternalAbo(externalAbo);
            }
        }
        if (usePayLibAbosForStillActive)
            aboModel.syncWithState(mState);
        // The caller gets the save result, so the restore counts as failed when the model cannot
        // be written.
        return aboModel.save();
    }

    public synchronized boolean restoreProduct(
            String sku,
            String dateCompact,
            String title,
            String productId) {

        try {
            // A sku already restored reports success without doing anything again.
            if (mAboModel.isRestored(sku)) {
                // Item has already been restored before
                return true;
            }

            PriceItem product =
                    getState().getCatalog().findPriceItem(
                            sku);
            if (product == null) {
                return false;
            }
            // Only raw product type 2 that is not consumed is restored; the issue comes from the
            // publication's findIssueFor.
            if (product.getType() != 2) {
                return false;
            }
            if (product.isConsumed()) {
                // Consumable items cannot be restored
                return false;
            }

            final Issue issue = product.getPublication().findIssueFor(product);
            if (issue != null) {
                PurchaseTracker.Properties properties =
                        new PurchaseTracker.Properties(dateCompact);
                properties.setRestored(true);
                properties.setSignature(productId);
                properties.setReceipt(title);
                Date date = issue.getDate();
                Calendar cal = Calendar.getInstance();
                cal.setTime(issue.getDate());
                cal.add(Calendar.DAY_OF_YEAR, 1);
                // Tracking uses a one-day range from the issue date, marks the purchase restored,
                // and happens before the abo entry is added.
                p4pTracking().trackPurchase(
                        product.getSku(), null,
                        issue.getId(),
                        issue.getPublicationId(),
                        date, cal.getTime(), properties);
                // dateCompact is used as transaction id; no download is started.
                this.finalizePurchaseSuccess(
                        new Purchase(
                                product,
                                issue,
                                title, productId),
                        dateCompact,
                        false);
                return true;
            }
            return false;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Called when the pay lib restores a subscription period. Adds the
     * missing periods to the abo model and tracks them.
     *
     * @param aboProductId the store product id
     * @param dateStart the start of the subscription
     * @param dateEnd   the end of the subscription period, null if unknown
     *
     * @return the result of saving the abo model, false if the product is
     *  unknown or not a subscription
     */
    public synchronized boolean restoreSubscriptionProduct(
            String aboProductId,
            String conversionId,
            Date dateStart,
            Date dateEnd,
            String receipt,
            String title) {

        // A start date is required; without one nothing is added.
        if (dateStart == null) {
            return false;
        }

        try {
            PriceItem priceItem = this.findAboProduct(
                    aboProductId);
            if (priceItem == null) {
                // Sku is not known by the App
                return false;
            }

            // ordinal of the unboxed product type
            int productType = ProductTypes.ordinal(priceItem.getType());

            // Product-type ordinals 0, 1, 2 and 9 are not treated as subscriptions here and return
            // false.
            if (productType == 0 ||
                    productType == 1 ||
                    productType == 2 ||
                    productType == 9) {
                return false;
            }

            // If the subscription starts after the latest issue, the first period is moved back to
            // that issue's date so the issue is covered. Example: latest issue on the 10th, start
            // on the 12th: the first period starts on the 10th.
            final Date firstPeriodStart = getFirstPeriodStartDate(
                    priceItem.getPublication().getLatestIssue(),
                    dateStart);

            // Without an end date the periods from the start up to now are computed from the
            // product's period. At least one is needed; otherwise get(0) throws and false is
            // returned.
            if (dateEnd == null) {
                // No end date given: the periods up to now are assumed valid
                List<Period> subscriptionPeriods =
                        Period.calculate(
                                dateStart,
                                this.getTime(),
                                priceItem.getPeriod());

                // The first period is checked from the adjusted start, the later ones from their
                // own starts.
                boolean knewIt =
                        this.abo().hasPeriod(
                        priceItem.getPublication(),
                        priceItem,
                        firstPeriodStart,
                        subscriptionPeriods.get(0).end);

                if (!knewIt) {
                    try {
                        PurchaseTracker.Properties properties
                                = new PurchaseTracker.Properties(conversionId);
                        properties.setRestored(true);
                        properties.setSignature(title);
                        properties.setReceipt(receipt);
                        // Tracking failures are swallowed so the abo entry is still added.
                        Issue issue = priceItem.getPublication().getIssueAt(firstPeriodStart);
                        p4pTracking().trackPurchase(
                                priceItem.getSku(), null,
                                issue.getId(),
                                priceItem.getPublication().getId(),
                                firstPeriodStart,
                                subscriptionPeriods.get(0).end,
                                properties);
                    } catch (Throwable t) {

                    }
                    this.abo().addPeriodAbo(
                            priceItem.getPublication(),
                            priceItem,
                            firstPeriodStart,
                            subscriptionPeriods.get(0).end,
                            conversionId,
                            receipt,
                            title
                    ).markRestored();
                }

                // Each later period not yet in the model is tracked as an auto-renewal with
                // is_renewal set and added as a restored entry.
                for (int j = 1; j < subscriptionPeriods.size(); j++) {
                    Period aboPeriod = subscriptionPeriods.get(j);
                    if (!this.abo().hasPeriod(priceItem.getPublication(),
                                         priceItem,
                                         aboPeriod.start,
                                         aboPeriod.end)) {
                        try {
                            PurchaseTracker.Properties properties =
                                    new PurchaseTracker.Properties(conversionId);
                            properties.setRestored(true);
                            try {
                                properties.put("is_renewal", "1");
                            } catch (Throwable t) {
                            }
                            properties.setSignature(title);
                            properties.setReceipt(receipt);
                            Issue issue = priceItem.getPublication().getIssueAt(aboPeriod.start);
                            p4pTracking().trackPurchase(
                                    priceItem.getSku(),
                                    PurchaseTracker.Type.AUTORENEWAL,
                                    issue.getId(),
                                    priceItem.getPublication().getId(),
                                    aboPeriod.start,
                                    aboPeriod.end,
                                    properties);
                        } catch (Throwable t) {
                        }
                        this.abo().addPeriodAbo(
                                priceItem.getPublication(),
                                priceItem,
                                aboPeriod.start,
                                aboPeriod.end,
                                conversionId,
                                receipt,
                                title
                        ).markRestored();
                    }
                }
                return this.abo().save();
            } else {
                // With an end date, one restored entry from the adjusted start to that end is
                // added, unless the end lies before the adjusted start, which returns false.
                if (!dateEnd.before(firstPeriodStart)) {
                    try {
                        PurchaseTracker.Properties properties =
                                new PurchaseTracker.Properties(conversionId);
                        properties.setRestored(true);
                        properties.setSignature(title);
                        properties.setReceipt(receipt);
                        Issue issue = priceItem.getPublication().getIssueAt(dateStart);
                        p4pTracking().trackPurchase(
                                priceItem.getSku(), null,
                                issue.getId(),
                                priceItem.getPublication().getId(),
                                dateStart,
                                dateEnd,
                                properties);
                    } catch (Throwable t) {
                    }
                    this.abo().addPeriodAbo(
                            priceItem.getPublication(),
                            priceItem,
                            firstPeriodStart,
                            dateEnd,
                            conversionId,
                            receipt,
                            title
                    ).markRestored();
                    return this.abo().save();
                } else {
                    return false;
                }
            }
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Pushes the given unsynchronized abo entries to the P2P server and
     * consumes the pending purchases if all of them succeeded.
     */
    public synchronized void runP2PSync(Vector<AboModel.AboEntry> payAbos) {
        try {
            // An empty list does not count as all done, so nothing is consumed or cleared then.
            boolean allDone = payAbos.size() > 0;

            for (int i = 0; i < payAbos.size(); i++) {
                if (!runP2PSync(payAbos.get(i))) {
                    allDone = false;
                }
            }
            ArrayList<Purchase> list;

            // Pending purchases are consumed only after every entry was finalized. Only those with
            // a receipt that need consuming are collected, each once; if none qualify, the pending
            // list is cleared instead.
            if (allDone && mAboModel.getPendingPurchases() != null &&
                    mAboModel.getPendingPurchases().size() > 0) {
                list = new ArrayList<Purchase>();
                for (Purchase p : mAboModel.getPendingPurchases()) {
                    if (p.getReceipt() != null && p.getReceipt().length() > 0) {
                        if (p.needsConsume()) {
                            if (!list.contains(p)) {
                                list.add(p);
                            }
                        }
                    }
                }

                if (list.size() > 0) {
                    PayAdapter.get().consume(list);
                } else {
                    mAboModel.clearPendingPurchases();
                }
            }
        } catch (Throwable t) {

        }

        // The model is saved and the thread marker cleared even when an exception stopped the
        // loop, and also when this ran on the caller's own thread.
        this.mAboModel.save();

        mP2PSyncThread = null;
    }

    /**
     * Pushes the given abo entry to the P2P server.
     *
     * @param abo an abo entry not yet synchronized with the P2P backend
     * @return true if the entry was finalized
     */
    public synchronized boolean runP2PSync(AboModel.AboEntry abo) {
        // Period entries send a sync type derived from their start and end dates.
        if (abo instanceof AboModel.PeriodEntry) {
            final AboModel.PeriodEntry pabo = (AboModel.PeriodEntry) abo;
            int productType =
                    AboModel.getSyncType(pabo.getStartDate(), pabo.getEndDate());

            Publication pub =
                    mState.getCatalog().getPublication(pabo.getPublicationId());

            // A publication missing from the catalog counts as finalized without any request.
            if (pub == null) {
                return true;
            }

            Issue issue = pub.getIssueAt(pabo.getStartDate());
            // 0 is sent when no issue falls on the start date.
            int issueId = issue != null ? issue.getId() : 0;
            final ServerApi.ApiResult<ServerApi.PaymentSyncResult> result =
                    ServerApi.syncPayment(
                            pabo.getSku(),
                            productType,
                            pabo.getPublicationId(),
                            issueId,
                            pabo.getStartDate(),
                            pabo.getTransactionId(),
                            mState.getConfig().getPaymentUrl(),
                            pabo.getReceipt(),
                            pabo.getSignature(),
                            pabo.getPrice(),
                            pabo.getCurrency());
            boolean success = false;
            boolean finalized = false;

            if (result.success && result.data.accepted) {
                PurchaseTracker.Properties properties =
                        new PurchaseTracker.Properties(abo.getTransactionId());
                properties.setPrice(abo.getPrice());
                properties.setCurrency(abo.getCurrency());
                properties.setSignature(abo.getSignature());
                properties.setReceipt(abo.getReceipt());
                // For environment 0 and types above 1, the local dates are tracked with is_sandbox
                // set; otherwise the server's dates are used.
                if (result.data.environment == 0 && productType > 1) {
                    try {
                        properties.put("is_sandbox", "1");
                    } catch (Throwable t) {
                    }
                    p4pTracking().trackPurchase(
                            pabo.getSku(), null,
                            result.data.issueId,
                            result.data.publicationId,
                            pabo.getStartDate(),
                            pabo.getEndDate(),
                            properties);
                } else {
                    p4pTracking().trackPurchase(
                            pabo.getSku(), null,
                            result.data.issueId,
                            result.data.publicationId,
                            result.data.startDate,
                            result.data.endDate,
                            properties);
                }
                pabo.applySyncResult(result.data);
                success = result.data.isFinalized();
            }

            finalized = success;
            // A result that was not accepted is applied only when the server neither finalized it
            // nor reported a temporary error; after a temporary error the entry is left as it was
            // for a later sync.
            if (result.success) {
                if (result.data.accepted) {
                    pabo.applySyncResult(result.data);
                    finalized = result.data.isFinalized();
                } else if (!result.data.isFinalized()
                        && !result.data.temporaryError) {
                    pabo.applySyncResult(result.data);
                }
            }

            // Subclasses see every sync result, accepted or not.
            onPaymentSyncResult(result);

            return finalized;
        } else if (abo instanceof AboModel.IssueEntry) {
            // Issue entries are sent with type 1 and follow the same acceptance rules as period
            // entries, tracked with the server's dates.
            final AboModel.IssueEntry issueAbo
                    = (AboModel.IssueEntry) abo;
            ServerApi.ApiResult<ServerApi.PaymentSyncResult> abosRequestResult
                    = ServerApi.syncPayment(
                    issueAbo.getSku(),
                    1,
                    issueAbo.getPublicationId(),
                    issueAbo.getIssueId(),
                    issueAbo.getStartDate(),
                    issueAbo.getTransactionId(),
                    mState.getConfig().getPaymentUrl(),
                    issueAbo.getReceipt(),
                    issueAbo.getSignature(),
                    issueAbo.getPrice(),
                    issueAbo.getCurrency());

            boolean finalized = false;
            if (abosRequestResult.success) {
                if (abosRequestResult.data.accepted) {
                    // abo was just synchronized for the first time
                    PurchaseTracker.Properties properties = new PurchaseTracker.Properties(abo.getTransactionId());
                    properties.setPrice(abo.getPrice());
                    properties.setCurrency(abo.getCurrency());
                    properties.setSignature(abo.getSignature());
                    properties.setReceipt(abo.getReceipt());

                    p4pTracking().trackPurchase(
                            issueAbo.getSku(), null,
                            abosRequestResult.data.issueId,
                            abosRequestResult.data.publicationId,
                            abosRequestResult.data.startDate,
                            abosRequestResult.data.endDate,
                            properties);

                    issueAbo.applySyncResult(abosRequestResult.data);
                    finalized = abosRequestResult.data.isFinalized();
                } else if (!abosRequestResult.data.isFinalized()
                        && !abosRequestResult.data.temporaryError) {
                    issueAbo.applySyncResult(abosRequestResult.data);
                }
            }

            onPaymentSyncResult(abosRequestResult);

            return finalized;
        } else if (abo instanceof AboModel.PrintAboEntry) {
            // Print abo entries carry no receipt, signature, price or currency. They are tracked
            // once accepted and this branch returns true either way, so they never hold back
            // consumption in runP2PSync(Vector).
            final AboModel.PrintAboEntry aboP2P
                    = (AboModel.PrintAboEntry) abo;
            ServerApi.ApiResult<ServerApi.PaymentSyncResult> abosRequestResult
                    = ServerApi.syncPayment(
                    aboP2P.getSku(),
                    0,
                    aboP2P.getPublicationId(),
                    aboP2P.getIssueId(),
                    aboP2P.getStartDate(),
                    aboP2P.getTransactionId(),
                    mState.getConfig().getPaymentUrl(),
                    null,
                    null,
                    null,
                    null);

            if (abosRequestResult.success
                    && abosRequestResult.data.accepted) {
                PurchaseTracker.Properties properties =
                        new PurchaseTracker.Properties(abo.getTransactionId());
                p4pTracking().trackPurchase(
                        aboP2P.getSku(), PurchaseTracker.Type.PRINTABO,
                        abosRequestResult.data.issueId,
                        abosRequestResult.data.publicationId,
                        abosRequestResult.data.startDate,
                        abosRequestResult.data.endDate,
                        properties);
                aboP2P.markTracked();
            }

            onPaymentSyncResult(abosRequestResult);

            return true;
        }
        // Any other entry kind returns false, which keeps pending purchases from being consumed.
        return false;
    }

    /**
     * Returns the issue's date if the given start date lies after it,
     * else the start date.
     *
     * @param issue     Latest issue, may be null
     * @param startDate The start date of the subscription
     * @return The start date from which on the periods apply
     */
    public Date getFirstPeriodStartDate(
            Issue issue,
            Date startDate) {
        // A null issue leaves the start date unchanged.
        if (issue != null) {
            if (startDate.after(issue.getDate())) {
                startDate = issue.getDate();
            }
        }

        return startDate;
    }

    public com.obnomex.p4p.AppState setupRegionals(AppState state) {
        // Throws a NullPointerException for a null state; otherwise returns it unchanged for
        // subclasses to adapt.
        java.util.Objects.requireNonNull(state);
        return state;
    }

    @Override
    public void setupP4PLifeTrackingCustomParams(
            Map<String, Object> params) {
        // Device identity, app uid and push manager are each required; a missing one throws
        // IllegalStateException before any parameter is written.
        if (DeviceIdentity.get() == null) {
            throw new IllegalStateException();
        }
        String appUid = DeviceIdentity.get().getAppUid();
        if (appUid == null) {
            throw new IllegalStateException();
        }
        if (GcmPushManager.getInstance() == null) {
            throw new IllegalStateException();
        }
        String accUID = DeviceIdentity.get().getSsoId();
        String isOptIn =
                GcmPushManager.getInstance().isPushActive() ? "1" : "0";

        String appBuildType = Integer.toString(0);

        // anonymous is "1" when tracking is anonymized; the build type is the constant "0", and
        // sso_id may be null.
        String isAnon = !p4pTracking().isTrackingAnonymized() ? "0" : "1";
        params.put("app_type", "p4p");
        params.put("app_build_type", appBuildType);
        params.put("push_enabled", isOptIn);
        params.put("app_id", appUid);
        params.put("sso_id", accUID);
        params.put("anonymous", isAnon);
    }

    /**
     * Stores the SKU mapping in the pay adapter if init was ok
     *
     * @param state
     */
    protected void setupPayLibSkuMapping(AppState state) {
        try {
            // The mapping is applied only for status 1 or 2, a present mapping string and a
            // store-based pay adapter; all errors are swallowed.
            if (state == null || PayAdapter.get() == null)
                return;
            if (state.getStatusCode() != 1
                    && state.getStatusCode() != 2) {
                return;
            }

            String idsJson = state.getConfig().getSkuMapping();

            if (idsJson == null)
                return;

            PayAdapter payAdapter = PayAdapter.get();

            if (payAdapter instanceof StoreAdapter) {
                PayAdapter.setSkuMapping(
                        idsJson);
            }
        } catch (Throwable t) {

        }
    }

    /**
     * @param state Product ids and prices only
     * @return State that will replace given ones
     */
    public AppState setupProducts(AppState state) {
        return state;
    }

    protected void setupAppInitTimeout() {
        // At most one pending timeout; with no activity nothing is scheduled.
        if (mAppInitTimeout != null) return;
        if (getCurrActivity() == null) return;

        mAppInitTimeout = new AppInitTimeoutDialog();
        // The dialog appears after 60 seconds unless cancelAppInitTimeout runs first.
        getCurrActivity().runOnUIThreadDelayed(
                            mAppInitTimeout,
                            60000);
    }

    public int setOldIssuesAutoDeleteDays(int days) {
        // Clamped into MIN..MAX before saving: 1 becomes 3, 120 becomes 90, 30 stays 30; the
        // stored value is returned.
        if (days < PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN) {
            days = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN;
        }
        if (days > PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX) {
            days = PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX;
        }
        editPreferences().putInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, days).commit();
        return days;
    }

    public void setOldIssuesAutoDeleteEnabled(boolean enabled) {
        editPreferences().putBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, enabled).commit();
    }

    public void setShouldHideProbeAbo(boolean hide) {
        editPreferences().putBoolean("probeAboUsed", hide).commit();
    }

    synchronized void setState(AppState state) {
        this.mState = state;
        ssoInit(state);
    }

    public boolean shouldHideProbeAbo() {
        try {
            // Only relevant when the config enables probe abos. While no flag is stored, the abo
            // entries are scanned and a probe abo found stores true; without one nothing is
            // written, so the scan repeats on the next call.
            if (getState().getConfig().isProbeAboEnabled()) {
                final SharedPreferences prefs = getPreferences();
                if (!prefs.contains("probeAboUsed")) {
                    try {
                        for (AboModel.AboEntry abo : abo().getEntries()) {
                            if (PriceItem.isProbeAbo(abo.getSku())) {
                                prefs.edit().putBoolean("probeAboUsed", true).commit();
                                break;
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
                return prefs.getBoolean("probeAboUsed", false);
            }
        } catch (Throwable e) {

        }
        return false;
    }


    /**
     * Null when the last ssoInit failed or none has run; ssoEnabled() tests exactly this.
     */
    private SsoSession mSSO = null;
    public SsoSession sso() { return mSSO; }
    public boolean ssoEnabled() { return mSSO != null; }
    /**
     * Called from setState. Builds a session from the state and keeps the old one when equal; a
     * failure while building sets the session to null, which turns SSO off.
     */
    public boolean ssoInit(AppState s) {
        try {
            SsoSession n = new SsoSession(s);
            if (mSSO == null) {
                mSSO = n;
            } else {
                if (n.equals(mSSO)) return true;
                mSSO = n;
            }
            return true;
        } catch (Throwable t) {
            mSSO = null;
        }
        return false;
    }
    public boolean ssoLoggedIn() { if (!ssoEnabled()) return false; return sso().isLoggedIn(); }
    public void ssoLoginForm(Activity activity) {
        // Opens the login form only when SSO is on and the user is not logged in.
        if (!ssoEnabled() || ssoLoggedIn()) return;
        SSOWebViewActivity.start(activity, false);
    }
    public void ssoLogout() {
        if (!ssoEnabled()) return;
        sso().logout();
    }

    public synchronized boolean startCyclicP4PUpdateCheck(int delaySecs, int intervalSecs) {
        // Any earlier schedule is cancelled first, so only one cyclic check exists at a time.
        stopCyclicP4PUpdateCheck();
        mCyclicP4PUpdateCheckScheduledFuture = App.getP4PTaskExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each run does nothing until a state with config exists.
                    if (App.get().getState() == null || App.get().getState().getConfig() == null) {
                        return;
                    }

                    AppConfig config = AppConfig.current;

                    String downloadUrlPath = config.initUrl;

                    final OkHttpClient client =
                            Http.createClient(
                                config.connectTimeout,
                                config.readTimeout
                            );

                    final Request.Builder builder =
                        new Request.Builder();
                    builder.url(downloadUrlPath);
                    builder.header("User-Agent", AppConfig.current.getUserAgent());
                    // A HEAD request fetches only headers; the Last-Modified header is compared
                    // with the date of the cached config.
                    builder.method("HEAD", null);

                    Request request =
                            builder.build();

                    final Response response =
                            client.newCall(request).execute();

                    if (response.code() == 200) {
                        Date ourCacheDate = App.this.getState().getConfig().getLastModified();
                        Date serversDate = response.headers().getDate("Last-Modified");

                        // A newer server date triggers initApp(true), which starts a fresh init
                        // task. Exceptions are caught and printed, so later runs of the schedule
                        // still happen.
                        if ((serversDate != null) && serversDate.after(ourCacheDate)) {
                            App.get().initApp(true);
                        }
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        }, delaySecs, intervalSecs, TimeUnit.SECONDS);

        return mCyclicP4PUpdateCheckScheduledFuture != null;
    }

    public synchronized void stopCyclicP4PUpdateCheck() {
        if (mCyclicP4PUpdateCheckScheduledFuture == null) return;
        try {
            // cancel(true) also interrupts a check in progress.
            mCyclicP4PUpdateCheckScheduledFuture.cancel(true);
            mCyclicP4PUpdateCheckScheduledFuture = null;
        } catch (Throwable t) {

        }
    }

    /**
     * Synchronizes the unsynchronized abo entries with the P2P server,
     * in a background thread if forceSync is set.
     */
    public synchronized boolean syncPaymentsToP2P(boolean forceSync) {
        final Vector<AboModel.AboEntry> entries =
                mAboModel.getUnsyncedEntries();

        // Nothing to sync, or a sync already in progress, returns false.
        if (entries.size() == 0 || mP2PSyncThread != null)
            return false;

        // forceSync means a new thread; otherwise the sync runs on the caller's thread while it
        // holds the App lock. The new thread's synchronized call waits until this method has
        // returned and released the lock.
        if (forceSync) {
            mP2PSyncThread = new Thread() {
                public void run() {
                    runP2PSync(entries);
                }
            };
            mP2PSyncThread.start();
        } else {
            runP2PSync(entries);
        }
        return true;
    }

    protected P4PHttp initP4PHttp() {
        return new P4PHttp();
    }

    protected InstanceParams initInstanceParams() {
        return new InstanceParams();
    }

    public InstanceParams p4pInstanceParams() {
        // Created on first use through the overridable factory and reused afterwards.
        if (mP4PInstanceParams == null) {
            mP4PInstanceParams = initInstanceParams();
        }
        return mP4PInstanceParams;
    }

    public P4PHttp p4pHttp() {
        if (mP4PHttp == null) {
            mP4PHttp = initP4PHttp();
        }
        return mP4PHttp;
    }

    public PurchaseTracker p4pTracking() {
        return mP4PTracking;
    }

    public AboModel abo() {
        return mAboModel;
    }

    public static Vector<BundleProduct> getAllBundleProducts() {
        Vector<BundleProduct> allBundleProducts =
                new Vector<BundleProduct>();

        try {
            // Returns a copy of the bundle products, empty when the list is missing, and null when
            // there is no state or reading throws.
            if (get().getState().getBundleProductList() != null) {
                allBundleProducts.addAll(
                        get().getState().getBundleProductList().getProducts());
            }

            return allBundleProducts;
        } catch(final Throwable t) {
        }
        return null;
    }

    public static ScheduledExecutorService getP4PReportingTaskExecutor() {
        return P4P_REPORTING_TASK_EXECUTOR;
    }

    public static ScheduledExecutorService getP4PTaskExecutor() {
        return P4P_TASK_EXECUTOR;
    }

    public PendingIntent getSimpleAppStartPendingIntent(String openUrl) {
        final Intent launchIntent;
        // A start activity class set through setStartActivityClass wins; otherwise the launch
        // intent from AppUtils is used, and without one null is returned.
        if (get().getStartActivityClass() != null) {
            launchIntent = new Intent(get(), get().getStartActivityClass());
        } else {
            final AppUtils.LaunchInfo launchInfo =
                    AppUtils.getLaunchInfo();
            if (launchInfo.hasIntent()) {
                launchIntent =
                        launchInfo.getIntent();
            } else {
                return null;
            }
        }
        if (launchIntent != null) {
            // With a URL the intent becomes ACTION_VIEW with that data; because data takes part in
            // intent matching, different URLs give different pending intents despite the shared
            // request code -1.
            if (openUrl != null) {
                launchIntent.setAction(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(openUrl));
            }
            return PendingIntent.getActivity(
                    get(),
                    -1,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE);
        }
        return null;
    }


    /**
     * Delayed UI task behind the init timeout. Its first run shows a dialog offering to wait or to
     * quit; touches outside do not close it, and close() marks it cancelled and runs it again to
     * dismiss it.
     */
    class AppInitTimeoutDialog extends ActivityTask {

        AlertDialog dialog;
        boolean cancelled = false;

        /**
         * Runs doTask() again on the UI thread with cancelled set, so a dialog already shown is
         * dismissed. Without a dialog the failing cancel() is caught.
         */
        public void close() {
            this.cancelled = true;
            activity.runOnUiThread(this);
        }

        @Override
        protected void doTask() {
            try {
                if (!this.cancelled) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.appInitTimeoutPopupMsg);

                    builder.setPositiveButton(
                            R.string.appInitTimeoutPopupWaitOpt,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Waiting schedules this same task again for another 60
                                    // seconds.
                                    try {
                                        getCurrActivity().runOnUIThreadDelayed(
                                                mAppInitTimeout,
                                                60000);
                                    } catch (Throwable t) {
                                    }
                                }
                            });

                    builder.setNegativeButton(
                            R.string.appInitTimeoutPopupExitOpt,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    try {
                                        // exit the app completely
                                        P4PTask initTask = mInitTask;
                                        // The process exits only while an init task is registered;
                                        // with none, the button just closes the dialog.
                                        if (initTask != null) {
                                            synchronized (initTask) {
                                                System.exit(0);
                                            }
                                        }
                                    } catch (Throwable t) {
                                    }
                                }
                            });

                    this.dialog = builder.create();
                    this.dialog.setCanceledOnTouchOutside(false);
                    // Back dismisses the dialog without either button, so no further timeout is
                    // scheduled.
                    this.dialog.setCancelable(true);
                    this.dialog.show();
                } else {
                    try {
                        this.dialog.cancel();
                        this.dialog = null;
                    } catch (Throwable t) {
                    }
                }
            } catch (Throwable t) {
            }
        }

    }

    /**
     * Listener notified when the app initialization is done.
     */
    public interface InitListener {
        /**
         * Called by fireAppInit instead of the activity's fireOnApplicationInitDone.
         */
        void onApplicationInitDone(AppState state);
    }

}
