/*
 * Hosts the app's single main screen: a top bar with a burger button, a drawer holding the
 * settings screen, a main container for kiosk, downloads, favourites and topic screens, and a
 * full-screen container layered above it for login, onboarding, search, purchase and web-view
 * screens. Lifecycle callbacks start and stop the audio helper, register for app-wide events on
 * resume, and run onboarding once app initialisation reports back. Screens that replace the
 * full-screen layer first record which login or search screen was on top, so that
 * hideFullscreenFragment can restore it later. Reader launches go through preparePdfOpener and
 * return through onActivityResult, which asks onResume to jump back to the kiosk.
 */
package com.obnomex.baseapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.math.MathUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.audio.AudioPlayerHelper;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.baseapp.support.RatingManager;
import com.obnomex.baseapp.audio.MMMediaBrowserService;
import com.obnomex.baseapp.consent.ConsentManager;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.P4PTask;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AppInfo;
import com.obnomex.p4p.model.AppMessages;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.tmgs.GlobalSearchFragment;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.pdf.PdfIntentExtras;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.RemoteContentLoader;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import de.berlinerzeitung.areader.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listens to its own top-bar buttons, to the drawer's slide and state callbacks, and to event-bus
 * events delivered to uiEvent.
 */
public class MainActivity extends P4PActivity implements View.OnClickListener, EventListener, DrawerLayout.DrawerListener{

    /**
     * Drawer whose start-side panel holds the settings fragment; the listener callbacks below keep
     * the burger button and title in step with it.
     */
    protected DrawerLayout mDrawer;
    protected ViewGroup mMainContainer;
    protected ViewGroup mDrawerMenuContainer;
    protected TextView mCurrentScreenText;
    protected View mBurgerMenuBtn;
    protected View mTopNavSearch;
    protected TextView mTopNavLogin;
    protected View mSmartphoneLoginContainer;
    protected View mSplash;

    /**
     * Request code used for every reader launch; onActivityResult only handles results that carry
     * this code and passes all others to the superclass.
     */
    public final static int READER_REQUEST_CODE = 4321;

    /**
     * Bundle key under which the name of the last settings sub-screen is saved and restored across
     * recreation.
     */
    public final static String STATE_LAST_SETTINGS_CONTROLLER = "stateLastController";
    protected String lastSettingsViewController = null;

    /**
     * Which full-screen screen (login or global search) was showing before another one replaced
     * it; showLastFragment reads it to reopen that screen, and it is saved in the instance-state
     * bundle.
     */
    protected LastUsedFragment mLastUsedFragment;

    /**
     * Cached screens, each created on first use by its getter and reused for the life of this
     * activity instance.
     */
    protected SettingsFragment mSettingsFragment;
    protected HomeFragment mHomeFragment;
    protected FavoritesFragment mFavFragment;
    protected DownloadsFragment mDownloadsFragment;
    protected RegionsFragment mRegionsFragment;
    protected PushSettingsFragment mPushSettingsFragment;
    protected RegionsDialogFragment mRegionsDialogFragment;
    protected TutorialFragment mTutorialFragment;

    private static final String LAST_FRAGMENT_BUNDLE_KEY = "bundle_last_fragment_key";
    /**
     * Fragment tag used whenever a screen is shown as a dialog-style popup on tablets (web view
     * and settings).
     */
    private static final String BIG_POPUP_FRAGMENT_TAG = "bigPopup";

    /**
     * Non-null while an SSO user-info task is running, so updateSSOUserInfo starts at most one;
     * uiEvent clears it when the user-info-updated event arrives.
     */
    private SsoUserInfoTask mUpdateSsoUserInfoAsyncTask = null;
    private boolean hasUpdatedNavDrawerButtons = false;
    /**
     * Shown instead of any purchase screen when no user is logged in; its positive button opens
     * the login screen outside onboarding.
     */
    protected Dialog mIAPPurchaseRequirementsDialog;
    /**
     * Set by onActivityResult when the reader finishes with RESULT_OK and consumed once by the
     * next onResume.
     */
    protected boolean mGotoHomeOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is told about this activity before any view is built, so anything
        // it does later can already reach this instance.
        App.get().mainActivityOnCreate(this);

        // Phones are locked to portrait; tablets keep whatever orientation the system chooses.
        if(isSmartphone()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.main_activity);

        mMainContainer = (ViewGroup) findViewById(R.id.main_container);
        mSplash = findViewById(R.id.mainSplash);

        mDrawer = (DrawerLayout) findViewById(R.id.main_drawer);
        // A scrim colour of 0 is fully transparent, so the main content is not darkened while the
        // drawer is open.
        mDrawer.setScrimColor(0);
        mDrawer.setDrawerListener(this);
        mDrawerMenuContainer = (ViewGroup) findViewById(R.id.drawer_menu_container);
        mCurrentScreenText = (TextView) findViewById(R.id.nav_currscreen_text);

        mBurgerMenuBtn = findViewById(R.id.nav_burger_menu);
        mBurgerMenuBtn.setOnClickListener(this);

        mTopNavSearch = findViewById(R.id.top_nav_btn_search);
        mTopNavSearch.setOnClickListener(this);
        // The search button is hidden unless the app is configured to use XML articles, but its
        // click listener is still attached.
        if (!MMApp.get().useXmlArticles()) {
            mTopNavSearch.setVisibility(View.GONE);
        }

        mTopNavLogin = (TextView) findViewById(R.id.top_nav_btn_login);
        mTopNavLogin.setOnClickListener(this);

        mSmartphoneLoginContainer = findViewById(R.id.main_login_btn_container);

        // The settings screen is placed into the drawer on every creation, including recreation
        // after a configuration change.
        FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.drawer_menu_container, this.getSettingsFragment(),null);
        trans.commit();

        if(savedInstanceState!=null){
            // The enum is stored as a Serializable, so it is read back with get and cast; on a
            // fresh start both fields keep their null defaults.
            mLastUsedFragment = (LastUsedFragment) savedInstanceState.get(LAST_FRAGMENT_BUNDLE_KEY);
            lastSettingsViewController = savedInstanceState.getString(STATE_LAST_SETTINGS_CONTROLLER);
        }

        AnalyticsTracker.init(this, FirebaseAnalytics.getInstance(this));

        AudioPlayerHelper.initialize(this, savedInstanceState, MMMediaBrowserService.class, null, null);

        // AppCenter
        String appId = MMApp.get().getAppCenterApplicationId();
        // App Center starts only when an application id is configured and non-empty; with a null
        // or empty id analytics and crash reporting stay off.
        if (appId != null && appId.length() > 0) {
            AppCenter.start(this.getApplication(), appId, Analytics.class, Crashes.class);
        }

        // Builds the login-required dialog once per activity instance; it is created here but
        // shown only by the showBuyFragment variants.
        if(mIAPPurchaseRequirementsDialog == null) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage(R.string.iapSSORequirementMsg);
            builder.setPositiveButton(R.string.iapSSORequirementLoginBtn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showLoginFragment(false);
                }
            });
            builder.setNegativeButton(R.string.iapSSORequirementCancelBtn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            androidx.appcompat.app.AlertDialog dialog = builder.create();
            mIAPPurchaseRequirementsDialog = dialog;
        }
    }

    /**
     * Clears any temporary region choice, retitles the bar and hands the main container to the
     * topic-monitor callback, which decides what to show there.
     */
    public void gotoThemenFragment() {
        MMApp.get().resetTmpRegion();
        mCurrentScreenText.setText(R.string.themenagent);
        TMGSManager.get().getAppCallback().showTopicMonitorFragment(this,R.id.main_container);
    }

    /**
     * Replaces the main container only when downloads is not already showing, so repeated taps do
     * not reload it. A null tab leaves any arguments set by an earlier call on the cached fragment
     * in place; the title is updated either way.
     */
    public void gotoDownloadsFragment(DownloadsFragment.Tab tab){
        MMApp.get().resetTmpRegion();
        if (!(this.getCurrentFragment() instanceof DownloadsFragment)) {
            if(tab!=null) {
                Bundle bb = new Bundle();
                bb.putSerializable("tab_bundle_key",tab);
                getDownloadsFragment().setArguments(bb);
            }
            FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.main_container, this.getDownloadsFragment(), null);
            trans.commit();
        }
        mCurrentScreenText.setText(R.string.downloads);
    }

    public void gotoFavFragment(){
        MMApp.get().resetTmpRegion();
        if(!(this.getCurrentFragment() instanceof FavoritesFragment)) {
            FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.main_container, this.getFavFragment(), null);
            trans.commit();
        }
        mCurrentScreenText.setText(R.string.favoriten);
    }

    /**
     * Home is the fallback screen: onApplicationInitDone calls this when the main container is
     * empty and onResume calls it after the reader returns.
     */
    public void gotoHomeFragment(){
        MMApp.get().resetTmpRegion();
        if(!(this.getCurrentFragment() instanceof HomeFragment)) {
            FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.main_container, this.getHomeFragment(), null);
            trans.commit();
        }
        mCurrentScreenText.setText(R.string.kiosk);
    }

    /**
     * Shows the tutorial in the full-screen layer. The mode is passed through arguments under the
     * mode key; isBoarding is set directly on the cached fragment, so it holds until the next call
     * changes it.
     */
    public void showTutorialFragment(boolean isBoarding,int mode){
        TutorialFragment suf = getTutorialFragment();
        suf.isBoarding = isBoarding;
        Bundle bb = new Bundle();
        bb.putInt("mode_bundle_key",mode);
        suf.setArguments(bb);
        FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.main_full_screen_container, suf, null);
        trans.commit();
    }

    /**
     * Shows push settings in the full-screen layer without a back-stack entry; skippedRegions
     * tells the screen that the regions step was skipped, as uiEvent and onboarding do by passing
     * true.
     */
    public void showPushSettings(boolean isBoarding,boolean skippedRegions){
        PushSettingsFragment suf = getPushSettingsFragment();
        suf.isBoarding = isBoarding;
        suf.skippedRegions = skippedRegions;
        FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.main_full_screen_container, suf, null);
        trans.commit();
    }

    /**
     * Does nothing for a null url. On tablets the web view is a popup dialog; on phones it
     * replaces the full-screen layer and is added to the back stack, so hideFullscreenFragment
     * pops it rather than removing it.
     */
    public void showInappWebView(String url){
        if (url == null)
            return;
        InAppWebViewFragment wv = new InAppWebViewFragment();
        Bundle bb = new Bundle();
        bb.putString("urlBundle", url);
        wv.setArguments(bb);
        // Records a login or search screen before it is covered so that closing the web view can
        // bring it back.
        this.saveLastUsedFragment();
        if(isTablet()) {
            wv.show(getSupportFragmentManager(), BIG_POPUP_FRAGMENT_TAG);
        } else {
            FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.main_full_screen_container, wv, null);
            trans.addToBackStack(InAppWebViewFragment.class.getName());
            trans.commit();
        }
    }

    public void showRegionsFragment(boolean isBoarding) {
        RegionsFragment regions = getRegionsFragment();
        regions.isBoarding = isBoarding;
        FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.main_full_screen_container, regions, null);
        trans.commit();
    }

    /**
     * The cast assumes every fragment placed in the main container is a P4PFragment; it returns
     * null when the container is empty.
     */
    public P4PFragment getCurrentFragment(){
        return (P4PFragment) this.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    public Fragment getCurrentFullscreenFragment(){
        return this.getSupportFragmentManager().findFragmentById(R.id.main_full_screen_container);
    }

    /**
     * On phones the settings screen is embedded in the drawer instead of being shown as a dialog,
     * and cannot be cancelled like one; on tablets showSettingsPopup shows the same instance as a
     * popup.
     */
    public SettingsFragment getSettingsFragment(){
        if (mSettingsFragment == null){
            mSettingsFragment = new SettingsFragment();
            if(this.isSmartphone()){
                mSettingsFragment.setShowsDialog(false);
                mSettingsFragment.setCancelable(false);
            }

        }
        return mSettingsFragment;
    }

    public HomeFragment getHomeFragment(){
        if (mHomeFragment == null){
            mHomeFragment = new HomeFragment();
        }
        return mHomeFragment;
    }

    public DownloadsFragment getDownloadsFragment(){
        if (mDownloadsFragment == null){
            mDownloadsFragment = new DownloadsFragment();
        }
        return mDownloadsFragment;
    }

    public FavoritesFragment getFavFragment(){
        if (mFavFragment == null){
            mFavFragment = new FavoritesFragment();
        }
        return mFavFragment;
    }

    public RegionsFragment getRegionsFragment(){
        if (mRegionsFragment == null){
            mRegionsFragment = new RegionsFragment();
        }
        return mRegionsFragment;
    }
    public PushSettingsFragment getPushSettingsFragment(){
        if (mPushSettingsFragment == null){
            mPushSettingsFragment = new PushSettingsFragment();
        }
        return mPushSettingsFragment;
    }

    public RegionsDialogFragment getRegionsDialogFragment(){
        if (mRegionsDialogFragment == null){
            mRegionsDialogFragment = new RegionsDialogFragment();
        }
        return mRegionsDialogFragment;
    }

    public TutorialFragment getTutorialFragment(){
        if (mTutorialFragment == null){
            mTutorialFragment = new TutorialFragment();
        }
        return mTutorialFragment;
    }

    public void openDrawerMenu(){
        mDrawer.openDrawer(Gravity.START);
    }
    public void closeDrawerMenu() { mDrawer.closeDrawer(Gravity.START); }

    /**
     * Back is handled in three tiers. On a phone with the drawer open, the settings screen may
     * consume back for its own navigation; otherwise the drawer closes. Next, a full-screen
     * fragment may consume back itself, and if it does not, the layer is hidden. Only when no
     * full-screen fragment exists does the user get an exit confirmation.
     */
    @Override
    public void onBackPressed() {
        if(isSmartphone() && isDrawerOpened()){
            if(getSettingsFragment().handleBackPressed()){
            }else{
                closeDrawerMenu();
            }
            return;
        }
        Fragment full = this.getCurrentFullscreenFragment();
        if(full!=null){
            if (full instanceof BaseFragment) {
                if (((BaseFragment) full).handleBackPressed()){
                     return;
                 }
            } else if (full instanceof BaseDialogFragment) {
                if (((BaseDialogFragment) full).handleBackPressed()) {
                    return;
                }
            }
            this.hideFullscreenFragment();
            return;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exitConfirmationDialog));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.finish();
            }
        });
        // A null listener on the negative button just dismisses the dialog and keeps the activity
        // open.
        builder.setNegativeButton(getString(R.string.no), null);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(LAST_FRAGMENT_BUNDLE_KEY, mLastUsedFragment);
        outState.putString(STATE_LAST_SETTINGS_CONTROLLER, lastSettingsViewController);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initApp returns true when it actually starts initialisation; the splash then stays
        // visible until onApplicationInitDone or an SSO onboarding path hides it.
        boolean initStarted = App.get().initApp(false);

        if(initStarted){
            this.showSplash();
        }
        AudioPlayerHelper.start(this);


    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioPlayerHelper.stop(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // These registrations match the event names handled in uiEvent; events that arrive while
        // the activity is not resumed are rejected there.
        EventBus.register("evDocAccessUpdated", this);
        EventBus.register("evTrialAboActivated", this);
        EventBus.register("evSsoStateChanged", this);
        EventBus.register("evSsoIdChanged", this);
        EventBus.register("evSsoUserInfoUpdated", this);
        // Marks the push service as in the foreground while this activity is resumed; onPause
        // clears the mark.
        GCMIntentService.setInForeground(true);

        // After the reader returned successfully, the full-screen layer is hidden and home is
        // shown, except that an open global search is kept on top. The trial subscription check
        // runs only on resumes that do not follow a successful reader return.
        if (mGotoHomeOnResume) {
            mGotoHomeOnResume = false;
            if (!(this.getCurrentFullscreenFragment() instanceof GlobalSearchFragment)){
                this.hideFullscreenFragment();
            }
            this.gotoHomeFragment();
        } else {
            MMApp.get().trialAboCheck();
        }
        updateTopNavLoginBtnState();
        if (MMApp.get().useRatingPopup())
            RatingManager.INSTANCE.onAppStart(this);

        AudioPlayerHelper.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GCMIntentService.setInForeground(false);
        if (MMApp.get().useRatingPopup())
            RatingManager.INSTANCE.onAppPause(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ConsentManager.instance.dispose();
    }

    /**
     * Tablets show a text login button in the top bar, phones a separate login container; either
     * is visible only while the user is not logged in through SSO.
     */
    public void updateTopNavLoginBtnState(){
        if(isTablet()){
            if(!MMApp.get().ssoLoggedIn()){
                mTopNavLogin.setVisibility(View.VISIBLE);
            }else{
                mTopNavLogin.setVisibility(View.GONE);
            }
        }else{
            if(!MMApp.get().ssoLoggedIn()){
                mSmartphoneLoginContainer.setVisibility(View.VISIBLE);
            }else{
                mSmartphoneLoginContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Views are compared by identity with the references cached in onCreate; a click from any
     * other view is ignored.
     */
    @Override
    public void onClick(View v) {
        if(v==mBurgerMenuBtn){
            if(isDrawerOpened()){
                closeDrawerMenu();
            }else{
                openDrawerMenu();
            }
        }else if(v==mTopNavSearch){
            gotoGlobalSearchFragment(null);
        } else if(v==mTopNavLogin){
            showLoginFragment(false);
        }
    }

    /**
     * Returns false before onCreate has found the drawer, so early callers such as onBackPressed
     * do not fail on a null drawer.
     */
    public boolean isDrawerOpened(){
        if(mDrawer==null){return false;}
        return mDrawer.isDrawerOpen(Gravity.START);
    }

    public boolean isSmartphone(){return MMApp.get().isSmartphone();}

    public boolean isTablet(){return MMApp.get().isTablet();}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful reader result only sets a flag; the navigation itself waits for onResume,
        // when fragment transactions can run.
        if (requestCode == READER_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                mGotoHomeOnResume = true;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The burger button turns active once the drawer is more than 10 percent open. The title fades
     * out over the first quarter of the slide: at offset 0 its alpha is 0.25 times 4, which is 1;
     * at 0.1 it is 0.15 times 4, which is 0.6; from 0.25 on the clamp gives 0.
     */
    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        mBurgerMenuBtn.setActivated(slideOffset>0.1f);
        mCurrentScreenText.setAlpha(MathUtils.clamp(0.25f-slideOffset, 0f, 1f)*4f);
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        mBurgerMenuBtn.setActivated(true);
        mCurrentScreenText.setAlpha(0);
    }

    /**
     * Pops the settings navigation back to its root controller and clears the remembered
     * sub-screen, so the drawer always reopens at the top of settings.
     */
    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        mBurgerMenuBtn.setActivated(false);
        SettingsFragment fragment = getSettingsFragment();
        while(fragment.navigationContainer.getControllers().size() > 1){
            fragment.navigationContainer.popView(false);
            fragment.getMainActivity().setLastSettingsViewController(null);
        }
        mCurrentScreenText.setAlpha(1);
        hasUpdatedNavDrawerButtons = false;
    }

    /**
     * Sets the flag on the first state change after a close; onDrawerClosed resets it.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
        if (!hasUpdatedNavDrawerButtons) {
            hasUpdatedNavDrawerButtons = true;
        }
    }

    /**
     * Returns false without acting while the activity is not resumed; otherwise every event is
     * reported as handled. The doc-access event has no handling of its own and falls through to
     * the login-button refresh at the end; the trial event returns at the final else without that
     * refresh.
     */
    @Override
    public boolean uiEvent(String eventName, Object data) {

        if(!this.isResumedAux()){
            return false;
        }

        if(eventName.equals("evDocAccessUpdated")){
        }else if(eventName.equals("evSsoStateChanged")){
            // With SSO ids present but no entry for this id, the session is refreshed and a later
            // state change re-enters this branch. With an entry, user info is fetched and, if
            // onboarding is still open and no tutorial is showing, a default region is chosen and
            // push settings are shown with the regions step marked as skipped.
            if (DeviceIdentity.get().getSsoIds() != null) {
                Object auth = DeviceIdentity.get().getSsoId(16, null);
                if (auth == null) {
                    MMApp.get().sso().refresh();
                } else {
                    this.updateSSOUserInfo();
                    if (!MMApp.get().isBoardingDone()
                            && !(this.getCurrentFullscreenFragment() instanceof TutorialFragment)){
                        MMApp.get().setRegionWithLatestBoughtIssueOrDefault();
                        this.showPushSettings(true, true);
                        this.hideSplash();
                    } else {
                        MMApp.get().setRegionWithLatestBoughtIssueOrDefault();
                    }
                }
            } else if (!MMApp.get().isBoardingDone() && !(this.getCurrentFullscreenFragment() instanceof TutorialFragment)){
                MMApp.get().setRegionWithLatestBoughtIssueOrDefault();
                this.showPushSettings(true, true);
                this.hideSplash();
            }
        } else if (eventName.equals("evSsoUserInfoUpdated")){
            updateTopNavLoginBtnState();
            mUpdateSsoUserInfoAsyncTask = null;
            return true;
        } else {
            return true;
        }

        updateTopNavLoginBtnState();

        return true;
    }

    /**
     * Runs once the app state is ready, but only while this activity is resumed. It sets up push,
     * asks for notification permission, fetches SSO user info, loads the consent message, runs
     * onboarding if needed, ensures a main screen exists and hides the splash.
     */
    @Override
    public void onApplicationInitDone(AppState state) {

        if(!isResumedAux()){ return; }

        PushManager.init(state);
        MMApp.get().requestNotificationPermission(this);

        updateSSOUserInfo();

        ConsentManager.instance.loadMessage(this);

        // The tutorial starts onboarding only if none of its screens is already on top, for
        // example after recreation. Onboarding is marked done as soon as the tutorial is shown,
        // not when the user finishes it.
        if (!MMApp.get().isBoardingDone()) {
            Fragment current = getCurrentFullscreenFragment();
            if (!((current instanceof LoginFragment)
                    || (current instanceof TutorialFragment)
                    || (current instanceof RegionsFragment)
                    || (current instanceof PushSettingsFragment))) {
                this.showTutorialFragment(true, 0);
                MMApp.get().setBoardingDone(true);
            }
        }

        if (this.getCurrentFragment() == null) {
            this.gotoHomeFragment();
        }
        this.hideSplash();

        // When the state's status code is 1, the imprint, privacy and tutorial pages named in the
        // config are cached on the background executor, and only those not already cached are
        // fetched.
        if(state.getStatusCode() == 1){
            new P4PTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    RemoteContentLoader util = RemoteContentLoader.getInstance();
                    String url = state.getConfig().getParameter("impressum");
                    if(!util.isCached(url)){
                        util.cache(url);
                    }
                    url = state.getConfig().getParameter("privacy");
                    if(!util.isCached(url)){
                        util.cache(url);
                    }
                    url = state.getConfig().getParameter("TutorialUrl");
                    if(!util.isCached(url)){
                        util.cache(url);
                    }
                    return null;
                }
            }.executeOnP4PExecutor();
        }


        // The rating threshold comes from a config string; any exception while setting it or
        // starting the rating timer is caught, so the tracking preference below is still applied.
        if (MMApp.get().useRatingPopup()) {
            try {
                RatingManager.INSTANCE.setThresholdMinutes(state.getConfig().getParameter("ratePopupTimer"));
                RatingManager.INSTANCE.onAppStart(this);
            } catch (Exception e) {
            }
        }

        AnalyticsTracker.applyTrackingPreference();
    }

    /**
     * Posts to the UI thread so callers on background threads, such as init or event callbacks,
     * can call it; the null check covers calls made before onCreate has found the view.
     */
    public void hideSplash(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSplash != null){
                    mSplash.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void showSplash(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSplash != null)
                    mSplash.setVisibility(View.VISIBLE);
            }
        });
    }

    public void launchFeedbackEmail() {
        this.launchFeedbackEmailActivity2(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate);
    }

    /**
     * Returns true after showing an offline notice, so callers can simply return when this is
     * true.
     */
    public boolean noNetwork(){
        if(!DeviceIdentity.isNetworkAvailable()){
            this.showMsgOkDialog(0, R.string.noInternetConnection, R.string.OK, null);
            return true;
        }
        return false;
    }

    /**
     * Builds a mailto intent. The address is looked up by the device language, then under "de",
     * then the app default: a language with no entry falls back to "de", while an empty string
     * found for the language skips "de" and goes straight to the default. Returns false when there
     * is no app state or no mail app handles the intent, and true otherwise, including when the
     * config is missing and nothing is sent.
     */
    @Override
    protected boolean launchFeedbackEmailActivity2(int appNameRes, int feedbackSubjectRes, int feedbackBodyTemplateRes) {
        AppState s = App.get().getState();
        if (s != null) {
            String feedbaackEmailAddress = null;
            AppInfo info = s.getConfig();
            if (info != null) {
                feedbaackEmailAddress = info.getFeedbackEmails().get(DeviceIdentity.get().getLanguage());
                if (feedbaackEmailAddress == null) {
                    feedbaackEmailAddress = info.getFeedbackEmails().get("de");
                }
                if (feedbaackEmailAddress == null || feedbaackEmailAddress.length() == 0) {
                    feedbaackEmailAddress = App.get().getDefaultFeedbackEmail();
                }
                String body = "";
                String subject = "";
                // A resource id of 0 means no body or subject is wanted, so the empty strings
                // stay.
                if (feedbackBodyTemplateRes != 0) {
                    String uidLabel = DeviceIdentity.get().getUdid();
                    String appLabel = getString(appNameRes);
                    String appIdLabel = AppConfig.USE_APP_ID && DeviceIdentity.get().getAppId() != null ? getString(R.string.feedbackMailAppIdTemplate, DeviceIdentity.get().getAppId()) : "";
                    // The body template must take its six arguments in this order: app version, OS
                    // release, device name, uid, app name and app id label. The app id label is an
                    // empty string unless AppConfig.USE_APP_ID is set and the device has one.
                    body = String.format(getResources().getText(feedbackBodyTemplateRes).toString(), App.get().getAppVersionFull(), Build.VERSION.RELEASE, AppConfig.DEVICE_INFO.getDeviceName(), uidLabel, appLabel, appIdLabel);
                }
                if (feedbackSubjectRes != 0) {
                    subject = getString(feedbackSubjectRes, DeviceIdentity.get().getAppUid());
                }

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbaackEmailAddress});
                // An empty subject is left out of the intent rather than sent as blank.
                if (!subject.isEmpty()) {
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                // The formatted body is HTML; fromHtml followed by toString turns it into plain
                // text for the mail app.
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body).toString());

                try {
                    startActivity(emailIntent);
                    return true;
                } catch (ActivityNotFoundException ex) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Outside onboarding the network is checked first and the screen opens only if online. The
     * onboarding login has no back-stack entry, so back cannot pop to whatever was underneath; the
     * normal login is put on the back stack so hideFullscreenFragment pops it. Each call uses a
     * new LoginFragment instance.
     */
    public void showLoginFragment(boolean isBoarding) {
        if(!isBoarding && this.noNetwork()){
            return;
        }
        saveLastUsedFragment();
        FragmentTransaction trans = null;

        if(isBoarding){
            LoginFragment loginFragment = getLoginFragment();
            loginFragment.isBoarding = true;
            trans = this.getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.main_full_screen_container, loginFragment, null);
        }else{
            LoginFragment loginFragment = getLoginFragment();
            loginFragment.isBoarding = false;
            trans = this.getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.main_full_screen_container, loginFragment, null);
            trans.addToBackStack(LoginFragment.class.getName());
        }
        trans.commit();
    }

    /**
     * Only downloads and favourites change the title here; any other fragment leaves it as it is,
     * and exceptions are caught and ignored.
     */
    public void selectNavBtn(Fragment fragment) {
        try {
            if (fragment instanceof DownloadsFragment) {
                mCurrentScreenText.setText(R.string.downloads);
            } else if (fragment instanceof FavoritesFragment) {
                mCurrentScreenText.setText(R.string.favoriten);
            }
        } catch (Exception e) {

        }
    }

    /**
     * When a field is given, its text becomes the query and the field is cleared and the keyboard
     * hidden; a null field opens search without a query. The search callback shows the screen in
     * the full-screen container.
     */
    public void gotoGlobalSearchFragment(EditText searchfield) {
        MMApp.get().resetTmpRegion();
        String query = null;
        if(searchfield!=null){
            query = searchfield.getText().toString();
            this.hideKeyboard(searchfield);
            searchfield.setText("");
        }
        this.saveLastUsedFragment();
        TMGSManager.get().getAppCallback().showSearchFragment(this, R.id.main_full_screen_container, false, query);
    }

    protected void showDocumentMissingDialog(final Issue issue, final String tag) {
        showDocumentMissingDialog(issue, tag, null);
    }

    /**
     * The download button downloads the issue and arranges for the item to open automatically when
     * the download finishes. Bookmarks of types other than text_article and av_bookmark auto-open
     * as cloud bookmarks; those two types and a null bookmark auto-open the article by tag. Any
     * visible full-screen screen is then closed and the buy screen opens in mode 2.
     */
    protected void showDocumentMissingDialog(final Issue issue, final String tag, final CloudBookmark info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.favDocumentMissingDialogMsg);
        builder.setPositiveButton(R.string.favDocumentMissingDialogDownloadBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.get().downloadDoc(issue);
                if (info != null && !info.getType().equals("text_article") && !info.getType().equals("av_bookmark")) {
                    MMApp.get().setupAutoOpenCloudBookmark(info);
                } else {
                    MMApp.get().setupAutoOpenArticle(issue, tag);
                }
                if(getCurrentFullscreenFragment()!=null && getCurrentFullscreenFragment().isVisible()){
                    hideFullscreenFragment();
                }
                showBuyFragment(issue, tag, 2);
            }
        });
        builder.setNegativeButton(R.string.favDocumentMissingDialogCancelBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Closing follows a fixed order: pop the back stack if it has entries, otherwise restore a
     * remembered login or search screen, otherwise remove the current full-screen fragment. The
     * removal allows state loss, so it also works after the activity's state has been saved.
     */
    public void hideFullscreenFragment(){
        if(getSupportFragmentManager().getBackStackEntryCount()>0){
            getSupportFragmentManager().popBackStack();
            return;
        }

        if (this.showLastFragment()) {
            return;
        }

        Fragment f = this.getCurrentFullscreenFragment();
        if(f!=null){
            FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
            trans.remove(f);
            trans.commitAllowingStateLoss();
        }
    }

    /**
     * The isAdded check stops the same fragment instance from being shown twice, which the
     * fragment manager would reject.
     */
    public void showSettingsPopup(){
        if(!this.getSettingsFragment().isAdded()){
            this.getSettingsFragment().show(this.getSupportFragmentManager(), BIG_POPUP_FRAGMENT_TAG);
        }
    }

    public void setLastSettingsViewController(String name) {
        this.lastSettingsViewController = name;
    }

    public String getLastSettingsViewController() {
        return this.lastSettingsViewController;
    }

    /**
     * Does nothing when the full-screen layer is empty, so an earlier record survives. Any other
     * full-screen fragment records null, which means closing the next screen restores nothing.
     */
    public void saveLastUsedFragment() {
        if (this.getCurrentFullscreenFragment() == null)
            return;
        LastUsedFragment lastUsedFragment = null;

        if (this.getCurrentFullscreenFragment() instanceof LoginFragment) {
            lastUsedFragment = LastUsedFragment.LOGIN_FRAGMENT;
        } else if (this.getCurrentFullscreenFragment() instanceof GlobalSearchFragment) {
            lastUsedFragment = LastUsedFragment.GLOBAL_SEARCH;
        }
        mLastUsedFragment = lastUsedFragment;
    }

    /**
     * Returns true only for the login case, which reopens login in onboarding mode if onboarding
     * is unfinished. The search case reopens search but returns false, so hideFullscreenFragment
     * goes on to its removal step.
     */
    public boolean showLastFragment() {
        if (mLastUsedFragment == null)
            return false;
        switch (mLastUsedFragment) {
            case LOGIN_FRAGMENT:
                showLoginFragment(!MMApp.get().isBoardingDone());
                return true;
            case GLOBAL_SEARCH:
                gotoGlobalSearchFragment(null);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * At most one user-info task runs at a time; a call made while one is pending is dropped.
     */
    public void updateSSOUserInfo() {
        if (mUpdateSsoUserInfoAsyncTask != null)
            return;
        mUpdateSsoUserInfoAsyncTask = new SsoUserInfoTask();
        mUpdateSsoUserInfoAsyncTask.executeOnP4PExecutor();
    }

    @Override
    public boolean issueUpdatePopupShow(Issue newIssue, Object userData) {
        return super.issueUpdatePopupShow(newIssue, userData);
    }

    /**
     * HTML messages open their URL in the web view. PLAIN messages are wrapped in a small centred
     * HTML page by replacing the TEXT placeholder, and the resulting markup is passed to
     * showInappWebView. The replacement is case-sensitive, so the lowercase text in the
     * content-type meta tag is untouched. Any other type is not shown and returns false.
     */
    private boolean showInappMessage(InappMessage message) {
        if (message.getType().equals("HTML")) {
            showInappWebView(message.getUrl());
            return true;
        } else if (message.getType().equals("PLAIN")) {
            String text = message.getText();
            String template = "<!DOCTYPE html>\n" +
                    "<html style=\"font-size:16px;\">\n" +
                    "<head>\n" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>\n" +
                    "<body>\n" +
                    "<center style=\"font-size:1.5em\">TEXT</center>\n" +
                    "</body>\n" +
                    "</html>";
            showInappWebView(template.replace("TEXT", text));
            return true;
        }
        return false;
    }

    /**
     * Only the first message in the list is shown, and nothing is marked as shown here.
     */
    @Override
    public void layoutShowAllInappMessages(View view) {
        AppState s = App.get().getState();
        if (s != null && s.isValid()) {
            InappMessageManager manager = InappMessageManager.get();
            List<InappMessage> messages = manager.getAllMessages();
            if (messages != null && messages.size() > 0) {
                InappMessage msg = messages.get(0);
                showInappMessage(msg);
            }
        }
    }

    @Override
    public void layoutShowAllHelloMessages(View view) {
        AppState s = App.get().getState();
        if (s != null && s.isValid()) {
            // The normal hello message is shown and then dismissed, so each message is shown once
            // through this path.
            AppMessages as = App.get().getState().getConfig().getAppMessages();
            if (as != null) {
                showInappWebView(as.getNormalMessage());
                as.dismissNormalMessage();
            }
        }
    }

    /**
     * Coupon messages are dropped from the list first, then only the first remaining message is
     * shown. It is marked as shown only if showInappMessage accepted its type, so unknown types
     * stay new.
     */
    @Override
    public void layoutShowNewInappMessages(View view) {
        AppState s = App.get().getState();
        if (s != null && s.isValid()) {
            InappMessageManager manager = InappMessageManager.get();
            List<InappMessage> messages = manager.getNewMessages();
            Iterator<InappMessage> it = messages.iterator();
            while(it.hasNext()) {
                if(it.next().getType().equals("COUPON")) {
                    it.remove();
                }
            }

            if (messages.size() > 0) {
                InappMessage msg = messages.get(0);
                if (showInappMessage(msg)) {
                    manager.markAsShown(null, msg);
                }
            }
        }
    }

    @Override
    public void layoutShowNewHelloMessages(View view) {

    }

    @Override
    public void setupHelloMessageBtnVisibility(View view, int[] resIds, int visibility) {
    }

    /**
     * Clearing the remembered screen stops a login or search screen from reappearing after the
     * reader. Text-article and audio bookmarks open by issue and article id; all other bookmarks
     * update the audio service with the issue and then use the superclass opener.
     */
    @Override
    public boolean openPdf(CloudBookmark bookmark) {
        mLastUsedFragment = null;
        if (bookmark.getType().equals("av_bookmark") || bookmark.getType().equals("text_article")) {
            return this.openPdf(bookmark.getIssue(), bookmark.getArticleId());
        } else {
            this.prepareP4PAudio(bookmark.getIssue());
            return super.openPdf(bookmark);
        }
    }

    /**
     * Each reader launch clears the remembered screen, tells the audio service which issue is
     * open, posts evOpenedReader and starts the reader with READER_REQUEST_CODE; it returns false
     * when no opener can be built.
     */
    @Override
    public boolean openPdf(Issue i, int page, boolean showReaderThumbs)
    {
        mLastUsedFragment = null;
        PdfIntentExtras.Opener opener = this.preparePdfOpener(i, page, showReaderThumbs);
        if (opener == null) return false;
        this.prepareP4PAudio(i);
        EventBus.post("evOpenedReader", null);
        return opener.startForResult(this, READER_REQUEST_CODE);
    }

    /**
     * Opens at page index -1 with thumbnails on and forward conversion allowed, and passes the
     * article tag so the reader can jump to that article.
     */
    public boolean openPdf(Issue i, String tag)
    {
        mLastUsedFragment =  null;
        PdfIntentExtras.Opener opener = this.preparePdfOpener(i, -1, true, false);
        if (opener == null) return false;
        opener.getIntent().putExtra("extra_pdf_article_id_tag", tag);
        this.prepareP4PAudio(i);
        EventBus.post("evOpenedReader", null);
        return opener.startForResult(this, READER_REQUEST_CODE);
    }

    /**
     * Sends the issue id to the media browser service with an update-document action so audio
     * matches the open issue; a null issue sends nothing.
     */
    private void prepareP4PAudio(Issue issue) {
        if (issue != null) {
            Intent intent = new Intent(this, MMMediaBrowserService.class);
            intent.setAction("de.berlinerzeitung.areader.p4pmediabrowser.action.UPDATE_DOCUMENT");
            intent.putExtra("documentId", issue.getId());
            startService(intent);
        }
    }

    /**
     * Adds app-specific extras to the superclass opener. Both share URLs are added only when the
     * config defines both; the external-browse prefixes are copied into an ArrayList so the list
     * can be stored as a Serializable extra; the supplement flag is true when the issue counts as
     * either of the two supplement kinds.
     */
    @Override
    public PdfIntentExtras.Opener preparePdfOpener(Issue i, int pageIndex, boolean showReaderThumbs, boolean disableForwardConvert) {
        PdfIntentExtras.Opener opener = super.preparePdfOpener(i, pageIndex, showReaderThumbs, disableForwardConvert);
        if (opener == null) return null;
        if (App.get().getState() != null && App.get().getState().getConfig() != null) {
            String shareUrl = App.get().getState().getConfig().getParameter("shareGenURL");
            String shareSendUrl = App.get().getState().getConfig().getParameter("shareSendURL");
            if (shareUrl != null && shareSendUrl != null) {
                opener.getIntent().putExtra("extra_av_share_gen", shareUrl);
                opener.getIntent().putExtra("extra_av_share_send", shareSendUrl);
            }
        }

        List<String> externalUrlPrefixes =  new ArrayList<String>(MMApp.get().getHtmlExternalBrowseeUrlPreffixes());
        opener.getIntent().putExtra("extraHtmlExternalBrowseeUrlPreffixes",  (ArrayList<String>) externalUrlPrefixes);

        boolean isBeilgen = MMApp.get().isBeilagen(i) || MMApp.get().isProspekte(i) ? true : false;
        opener.getIntent().putExtra("extra_is_beilagen",  isBeilgen);
        return opener;
    }

    /**
     * Mode 2 is chosen when the user has document access to a non-free issue, mode 1 otherwise.
     * For example, access to a free issue gives 1, because both conditions must hold.
     */
    public void showBuyFragment(Issue i) {
        if (MMApp.get().isUserLoggedIn()) {
            showBuyFragment(i,
                    null,
                    MMApp.get().hasDocAccess(i) && !MMApp.get().isFreeIssue(i) ? 2 : 1
                           );
        } else {
            mIAPPurchaseRequirementsDialog.show();
        }
    }

    /**
     * Same flow, but access comes from the subscription model: mode 2 if the issue itself or its
     * group on the issue's publication date is accessible.
     */
    public void showBuyFragmentWithGpAccess(Issue i) {
        AboModel aboModel = App.get().abo();
        if (MMApp.get().isUserLoggedIn()) {
            showBuyFragment(i,
                    null,
                    aboModel.hasIssueAccess(i) || aboModel.hasGroupAccess(i.getGroup(), i.getPublicationDate())
                            ? 2
                            : 1
            );
        } else {
            mIAPPurchaseRequirementsDialog.show();
        }
    }

    public void showBuyFragment(Issue i, String tag) {
        if (MMApp.get().isUserLoggedIn()) {
            showBuyFragment(i, tag, 1);
        } else {
            mIAPPurchaseRequirementsDialog.show();
        }
    }

    /**
     * Every public buy path ends here, and each repeats the login check, showing the requirements
     * dialog when logged out. Each call creates a new buy screen on the back stack with the issue
     * id, optional article tag and mode as arguments, and commits allowing state loss so it can
     * run from dialog callbacks after state is saved.
     */
    public void showBuyFragment(Issue i, String tag, int mode) {
        if (MMApp.get().isUserLoggedIn()) {
            saveLastUsedFragment();
            BuyReadFragment fragment = getBuyFragment();
            Bundle args = new Bundle();
            args.putInt("buyArgMainIssueId", i.getId());
            if (tag != null) {
                args.putString("buyArgArticleStringId", tag);
            }

            args.putInt("buyArgModeKey", mode);
            fragment.setArguments(args);
            FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();

            trans.replace(R.id.main_full_screen_container, fragment, null);
            trans.addToBackStack(BuyReadFragment.class.getName());
            trans.commitAllowingStateLoss();
        } else {
            mIAPPurchaseRequirementsDialog.show();
        }
    }

    /**
     * Closes the current full-screen screen, usually the buy screen on the back stack, and opens a
     * new one whose mode is worked out again from the current access.
     */
    public void reloadBuyFragment(Issue i) {
        this.hideFullscreenFragment();
        this.showBuyFragment(i);
    }

    /**
     * Unlike the cached screens, buy and login screens are created fresh on every call.
     */
    public BuyReadFragment getBuyFragment() {
        return new BuyReadFragment();
    }

    public LoginFragment getLoginFragment() {
        return new LoginFragment();
    }

    /**
     * The screens that showLastFragment can restore; any other full-screen screen is recorded as
     * null.
     */
    protected enum LastUsedFragment {
        LOGIN_FRAGMENT,
        GLOBAL_SEARCH;
    }
}
