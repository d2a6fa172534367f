/*
 * Application class that builds the AppConfig from AppConstants.current in setupConfig and sets
 * the app-wide static switches, launcher classes and services before returning the config. The
 * getters hand SSO, sharing and store ids from the same constants to the base class.
 * initOnMainActivityCreate defers payment setup and event registration until the main activity is
 * created. The start activity and PdfActivity set here are read back by GCMIntentService and the
 * advert classes.
 */
package com.obnomex.baseapp;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudSettings;
import com.obnomex.p4p.zip.ZipStorage;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfIntentExtras;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.thumbs.ThumbCache;

import de.berlinerzeitung.areader.R;

import pay.lib.core.PayLib;

import java.io.File;

public class CloneApp extends MMApp {

    @Override
    protected AppConfig setupConfig() {
        // Must run first, because every AppConstants.current field read below depends on it.
        AppConstants.init();
        final AppConfig config = new AppConfig(AppConstants.current.p4pServerUrl, AppConstants.current.p4pAppId, AppConstants.current.p4pAppKey,AppConstants.current.p4pGroupId,AppConstants.current.p4pPublicationId,AppConstants.current.p4pRegionId, AppConstants.current.p4pPlatform, AppConstants.current.p4pVersion, "", "", AppConstants.current.p4pStoreId, AppConstants.current.p4pStoreKey, AppConstants.current.p4pTrackingId, AppConstants.current.p4pTrackingKey);
        config.setPortalId(AppConstants.current.portalId);

        if (!AMAZON_KINDLE()) {
            String playStoreKey = AppConstants.current.playStoreKey;
        }
        // These are static app-wide switches; they take effect for code that reads them after this
        // point.
        AppConfig.NEW_CAROUSEL = true;
        AppConfig.IAPS_PROVIDERS_ENABLED = true;
        boolean releaseMode = AppConfig.RELEASE_MODE;
        AppConfig.OBNOMEX_AUTO_DOWNLOADS = true;
        AppConfig.HELLO_MESSAGE_DIALOG_LAYOUT = R.layout.hello_message_dialog_fullscreen;
        AppConfig.INAPP_MESSAGE_DIALOG_LAYOUT = R.layout.in_app_message_dialog_fullscreen;
        AppConfig.WELCOME_MESSAGE_DELAY = 10;
        AppConfig.OBNOMEX_AUTO_DOWNLOADS = true;

        // GCMIntentService asks for this start class through getStartActivityClass when it builds
        // notifications.
        setStartActivityClass(MainActivity.class);

        PdfIntentExtras.topPadding = 48;

        // Zip downloads go to a hidden .zips folder in the app's external files directory.
        ZipStorage.setZipFolder(new File(getExternalFilesDir(null), ".zips"));
        // PdfActivity is registered as the reader. AdvertListener and AdvertPageFragment act only
        // when the current reader is of this type.
        PdfIntentExtras.PdfActivityLauncher launcher = new PdfIntentExtras.PdfActivityLauncher(this, PdfActivity.class);
        launcher.setHtml5ActivityClass(PdfHTML5Activity.class);
        launcher.setAvActivityClass(PdfAVActivity.class);
        launcher.register();
        PdfIntentExtras.settings.thumbGridActivity = PdfIndexActivity.class;

        overrideTimeZoneWith(TIMEZONE_DE);

        ThumbCache.memoryCacheSize = 2048;
        ThumbCache.diskCacheSize = 32768;

        App.DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = false;
        PdfPPDService.setEngineFactory(new PdfEngineFactory());

        AppConfig.ADS_ENABLED = true;
        AppConfig.CLOUD_BOOKMARKS_ENABLED = true;
        // the cloud store is kept under the device's app id, which the init fetches
        AppConfig.USE_APP_ID = true;

        // Cloud settings must be set before CloudBookmarks.init. That init runs only while
        // CLOUD_BOOKMARKS_ENABLED is true, which it was set to just above.
        CloudManager.setSettings(new CloudSettings());
        if (AppConfig.CLOUD_BOOKMARKS_ENABLED) {
            CloudBookmarks.init(getApplicationContext());
        }
        // Push subscription defaults follow the stored preferences, and both default to subscribed
        // when the user has never changed them.
        PushManager.setDafaultSubscribeStatus(getChannelNewIssue(), App.getPreferences().getBoolean("prefNewIssuePushEnabled", true));
        PushManager.setDafaultSubscribeStatus(getChannelNews(), App.getPreferences().getBoolean("prefNewstickerPushEnabled", true));

        PdfArticleViewActivity.autoReloadEnabled = true;
        mTMGSAppCallback = new MMApp.TmgsCallback();

        // New-issue pushes download the newest readable issue, by default on Wi-Fi only.
        if (AppConfig.OBNOMEX_AUTO_DOWNLOADS) {
            // This factory decides what AutoDownloadService does for a push. GCMIntentService
            // hands each push to AutoDownloadService.processPush first.
            AutoDownloadService.setActionFactory(new NewIssueDownloadActionFactory());
            AutoDownloadService.setDefaultSettings(true, false);
        }

        return config;
    }

    @Override
    protected void initOnMainActivityCreate() {
        // The payment library and region-change events are set up only once the main activity is
        // created, not at application start.
        PayLib.init(getApplicationContext(), AppConstants.current.payLibKey, false);
        EventBus.register("ev_temp_region_changed", this);
    }

    @Override
    public String getSSOAuthorizationToken() {
        return AppConstants.current.ssoAuthorizationToken;
    }

    @Override
    public String getSSOXTokenId() {
        return AppConstants.current.ssoXTokenId;
    }

    @Override
    public String getSSOXClientId() {
        return AppConstants.current.ssoXClientId;
    }

    @Override
    public String getSSOXClientPassword() {
        return AppConstants.current.ssoXClientPassword;
    }

    @Override
    public String getSSOPaymentsRegistrationEndpoint() {
        // Endpoints are a plain concatenation of base URL and path with no separator added, so one
        // of them must carry the slash; for example, a base ending in /sso plus the path
        // /entitlements.
        return AppConstants.current.ssoBaseUrl + AppConstants.current.ssoPaymentsRegistrationPath;
    }

    @Override
    public String getSSOEntitlementsEndpoint() {
        return AppConstants.current.ssoBaseUrl + AppConstants.current.ssoEntitlementsPath;
    }

    @Override
    public String getSSOEntitlementId() {
        return AppConstants.current.ssoEntitlementId;
    }

    @Override
    public String getSSOIAPAppId() {
        return AppConstants.current.ssoIapAppId;
    }

    @Override
    public String getSSOBasicAuthLogin() {
        return AppConstants.current.ssoBasicAuthLogin;
    }

    @Override
    public String getSSOBasicAuthPass() {
        return AppConstants.current.ssoBasicAuthPass;
    }

    @Override
    public String getAppleApplicationId() {
        return AppConstants.current.appleApplicationId;
    }

    @Override
    public String getAppCenterApplicationId() {
        // No App Center id is configured for this app.
        return null;
    }

    @Override
    public String getFBApplicationId() {
        return AppConstants.current.fbApplicationId;
    }

    @Override
    public String getGoogleApplicationId() {
        return AppConstants.current.googleApplicationId;
    }

    @Override
    public boolean useRatingPopup() {
        return true;
    }

    @Override
    public String getShareHttpPassword() {
        return AppConstants.current.shareHttpPassword;
    }

    @Override
    public String getShareHttpUsername() {
        return AppConstants.current.shareHttpUsername;
    }

    @Override
    public boolean singleRegion() {
        // When this is the running app, returning true makes TutorialFragment's next button skip
        // the regions screen and go straight to push settings.
        return true;
    }

    @Override
    public String getSSOSocialAuthorizationEndpoint() {
        return AppConstants.current.ssoBaseUrl + AppConstants.current.ssoSocialAuthorizationPath;
    }

    @Override
    public String getSSOSocialAccountCreationEndpoint() {
        return AppConstants.current.ssoBaseUrl + AppConstants.current.ssoSocialAccountCreationPath;
    }

}
