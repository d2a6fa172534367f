/*
 * Holds one immutable set of settings in the static current, and init() replaces it with a new
 * instance that reads the server property again. A change to the property therefore takes effect
 * only after init(). ssoBaseUrl is built from p4pServerUrl during construction, so both always
 * share the same base.
 */
package com.obnomex.baseapp;

/**
 * The app's settings that CloneApp hands to AppConfig and the libraries, and that ConsentManager
 * reads. All servers are reached under p4pServerUrl, the base of the app's content server; it is
 * read from the system property "p4p.serverUrl" (so tests can point it elsewhere) and defaults to
 * the content server on this machine. Keys and credentials of outside services stay empty.
 */
public class AppConstants {

    /**
     * Read once per instance, so a test must set this property before the class is first used or
     * before calling init().
     */
    public static final String SERVER_URL_PROPERTY = "p4p.serverUrl";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8765/";

    /** The settings in use; init() reads them anew. */
    public static AppConstants current = new AppConstants();

    public static void init() {
        // Only current is reassigned; code that kept the old instance still sees the old values.
        current = new AppConstants();
    }

    // P4P server; the app info is read from <p4pServerUrl>app/<p4pAppId>/<p4pPlatform>/<p4pVersion>/
    public final String p4pServerUrl = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    /**
     * Together with p4pPlatform and p4pVersion it forms the app-info path, e.g.
     * app/areader/android/5.2/ under the server base.
     */
    public final String p4pAppId = "areader";
    public final String p4pAppKey = "";
    public final String p4pGroupId = "";
    public final String p4pPublicationId = "";
    public final String p4pRegionId = "";
    public final String p4pPlatform = "android";
    /** Must be the start of the manifest's versionName (App.onCreate checks it). */
    public final String p4pVersion = "5.2";
    public final String p4pStoreId = "";
    public final String p4pStoreKey = "";
    public final String p4pTrackingId = "";
    public final String p4pTrackingKey = "";
    public final String portalId = "";

    // store and billing
    public final String playStoreKey = "";
    public final String payLibKey = "";

    // SSO: the endpoints are ssoBaseUrl + path; a path with %s takes the subscriber id
    public final String ssoBaseUrl = p4pServerUrl + "sso/";
    public final String ssoPaymentsRegistrationPath = "subscribers/%s/payments";
    /**
     * String.format with subscriber id 42 turns this into subscribers/42/entitlements, which is
     * appended to ssoBaseUrl.
     */
    public final String ssoEntitlementsPath = "subscribers/%s/entitlements";
    public final String ssoSocialAuthorizationPath = "social/authorization";
    public final String ssoSocialAccountCreationPath = "social/accounts";
    public final String ssoEntitlementId = "EPAPER_DIGITAL";
    public final String ssoIapAppId = "";
    public final String ssoAuthorizationToken = "";
    public final String ssoXTokenId = "";
    public final String ssoXClientId = "";
    public final String ssoXClientPassword = "";
    public final String ssoBasicAuthLogin = "";
    public final String ssoBasicAuthPass = "";

    // sign-in providers
    public final String appleApplicationId = "";
    public final String fbApplicationId = "";
    public final String googleApplicationId = "";

    // article sharing
    public final String shareHttpUsername = "";
    public final String shareHttpPassword = "";

    // consent management
    public final int CMP_ACCOUNT_ID = 0;
    public final int CMP_PROPERTY_ID = 0;
    public final String CMP_PROPERTY_NAME = "";
    public final String CMP_PM_ID = "";
}
