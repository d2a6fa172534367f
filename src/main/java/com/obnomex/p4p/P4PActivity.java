/*
 * Serves as the common base for the app's screens: it tracks which instance is in the foreground,
 * shows startup, error and message dialogs, and opens issues in a PDF or HTML reader. A static
 * stack, pushed in onResume and popped in onStop or onDestroy, decides which instance App is told
 * is current. Hello, update and end-of-life messages come from the loaded app configuration and
 * are shown through an InappMessagesDialogFragment, each being dismissed when it is picked up.
 * Opening an issue goes through openReader, which picks openPdf or openHtml; those build an opener
 * intent from the issue's downloaded directory and publication settings and then launch it.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.obnomex.html.HtmlOpener;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AppInfo;
import com.obnomex.p4p.model.AppMessages;
import com.obnomex.p4p.model.ArchivedDocument;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;
import com.obnomex.p4p.pagecache.PageCache;
import com.obnomex.pdf.PdfIntentExtras;
import com.obnomex.pushlib.GcmPushManager;
import com.obnomex.uilib.InappMessagesDialogFragment;
import com.obnomex.util.gui.ActivityTask;
import com.obnomex.util.gui.BlockingProgressHost;
import com.obnomex.util.zip.download.ZipDir;

import pay.lib.core.PayLib;
import ext.lib.permissions.PermissionHelper;

import de.berlinerzeitung.areader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Stack;

/**
 * Implements App.InitListener so initialisation results arrive through onApplicationInitDone, and
 * BlockingProgressHost so other code can show or hide the loading dialog.
 */
public class P4PActivity extends P4PActivityBase implements App.InitListener, BlockingProgressHost {

    public static final String TAG = P4PActivity.class.getSimpleName();

    // used for saving the app-ID preferences
    private static final String SAVE_APP_ID_DIALOG_SHOWN_PREF = "SaveAppIdDialogShown";


    /**
     * Shared by all instances: it holds resumed activities in resume order, and its top is what
     * App is told is the current activity.
     */
    private static final Stack<P4PActivity> mP4PActivityStack = new Stack<P4PActivity>();

    /**
     * Static, so the loaded-from-cache notice appears at most once per process rather than once
     * per activity.
     */
    protected static boolean mShouldShowLoadedFromCacheMsg = true;
    /**
     * Created in onCreate, then started in onStart and stopped in onStop.
     */
    protected StorageManager.Monitor mStorageMonitor;

    /**
     * Set in onResume and cleared in onPause; read through isResumedAux.
     */
    private boolean mIsResumed = false;
    private InputMethodManager mInputMethodManager;

    /**
     * The latest dialog from showToastDialog; its own auto-dismiss clears it, and onDestroy
     * dismisses it if it is still showing.
     */
    protected AlertDialog mToastDialog = null;
    /**
     * Set only by layoutShowNewInappMessages, so its next call can dismiss the dialog it showed
     * before.
     */
    protected InappMessagesDialogFragment mCurrentlyShownInappMessagesDialogFragment = null;

    // update popup
    private AlertDialog mUpdateIssuePopup;
    /**
     * Pending request for the update popup: tag, issue and optional origin fragment are filled by
     * issueUpdatePopupShow and read by the popup's click handler.
     */
    private Object mUpdateIssuePopupTag;
    private com.obnomex.p4p.model.Issue mUpdateIssuePopupPdfDocument;
    private P4PFragment mUpdateIssuePopupOriginFragment;

    // app initialization/processing
    private ProgressDialog mProgressDialog;
    /**
     * When true, onDestroy ends the process with System.exit(0).
     */
    private boolean mKillProcessOnDestroy = false;

    // save app-ID
    private AlertDialog mSaveAppIdDialog;

    // cached display metrics
    DisplayMetrics mDisplayMetrics;

    /**
     * Returns false when the app state is not loaded or no mail app takes the intent, and returns
     * true without sending anything when the state has no config. The recipient is looked up by
     * device language, then under "de", then the app's default address when both are missing or
     * empty. With a template, the body gets six format arguments: full app version, OS release,
     * device name, the device ID (followed by " / " and the app ID when app IDs are used, e.g. "d1
     * / a9"), the recipient-type label and an empty string.
     */
    public boolean launchFeedbackEmailActivity(int strid_recipient_type, int strid_subject, int strid_template) {
        App app = App.get();
        if (app.getState() == null)
            return false;

        AppInfo ai = App.get().getState().getConfig();
        if(ai == null)
            return true;

        String addr = ai.getFeedbackEmails().get(DeviceIdentity.get().getLanguage()); // fetch addr for lang (lang-specific if configured)
        if (addr == null)
            addr = ai.getFeedbackEmails().get("de");

        if (addr == null || addr.length() == 0) { // not configured, use default
            addr = App.get().getDefaultFeedbackEmail();
        }

        // Stays empty when no template ID is given, so the mail opens with a blank body.
        String txt = "";
        if (strid_template != 0) {
            String s = DeviceIdentity.get().getDeviceId();
            if (AppConfig.USE_APP_ID)
                s += " / " + DeviceIdentity.get().getAppId();
            txt = String.format(getResources().getText(strid_template).toString(), App.get().getAppVersionFull(),
                    Build.VERSION.RELEASE, AppConfig.DEVICE_INFO.getDeviceName(),
                    s,
                    getString(strid_recipient_type), ""
            );

        }

        // ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps; the recipient
        // travels in EXTRA_EMAIL instead of the URI.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                addr
        });
        if (strid_subject != 0)
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getText(strid_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, txt);


        // Without a matching app startActivity throws ActivityNotFoundException, which becomes a
        // false result.
        try {
            startActivity(emailIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            return false;
        }

        return true;
    }

    /**
     * Same return rules and address fallback as launchFeedbackEmailActivity, but the fourth format
     * argument is the device ID alone; when app IDs are used, the app ID is rendered through the
     * feedbackMailAppIdTemplate string and passed as the sixth argument, so the body template
     * decides where it appears.
     */
    protected boolean launchFeedbackEmailActivity2(int strid_recipient_type, int strid_subject,
                                                   int strid_feedback_body_template) {
        App app = App.get();
        if (app.getState() == null)
            return false;

        AppInfo ai = App.get().getState().getConfig();
        if(ai == null)
            return true;

        String addr = ai.getFeedbackEmails().get(DeviceIdentity.get().getLanguage()); // fetch addr for lang (lang-specific if configured)
        if (addr == null)
            addr = ai.getFeedbackEmails().get("de");

        if (addr == null || addr.length() == 0) { // not configured, use default
            addr = App.get().getDefaultFeedbackEmail();
        }

        String txt = "";


        if (strid_feedback_body_template != 0) {
            String appId = DeviceIdentity.get().getDeviceId();
            String extDevInfo = "";
            if (AppConfig.USE_APP_ID) {
                extDevInfo = getString(R.string.feedbackMailAppIdTemplate, DeviceIdentity.get().getAppId());
            }
            txt = String.format(

                    getResources().getText(strid_feedback_body_template).toString(),
                    App.get().getAppVersionFull(),
                    Build.VERSION.RELEASE,
                    AppConfig.DEVICE_INFO.getDeviceName(),
                    appId,
                    getString(strid_recipient_type),
                    extDevInfo
            );


        }

        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                addr
        });
        if (strid_subject != 0)
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getText(strid_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, txt);


        try {
            startActivity(emailIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            return false;
        }

        return true;
    }

    /**
     * Does nothing when no hello layout is configured (0) or the app state is missing or invalid.
     * Each message that is picked up is marked dismissed here, before the dialog is shown, and the
     * dialog appears only when at least one of the three strings is non-null.
     */
    public void layoutShowNewHelloMessages(View v) {
        if (AppConfig.HELLO_MESSAGE_DIALOG_LAYOUT == 0) {
            return;
        }

        AppState appState = App.get().getState();
        if (appState != null && appState.isValid()) {
            AppMessages appMessages = appState.getConfig().getAppMessages();
            if (appMessages == null) {
                return;
            }

            String updateAvailableMsg = null;
            String eolMsg = null;
            String helloMsg = null;

            // On the first start a first-start text asset replaces the config's normal message;
            // the normal message is dismissed in both branches.
            if (App.get().getTextAssetManager().getText("FIRST_START_MESSAGE") != null && App.get().isAppFirstStart()) {
                helloMsg = App.get().getTextAssetManager().getText("FIRST_START_MESSAGE");
                appMessages.dismissNormalMessage();
            } else {
                if (appMessages.isNormalMessageActive()) {
                    helloMsg = appMessages.getNormalMessage();
                    appMessages.dismissNormalMessage();
                }
            }

            if (appMessages.isEolActive()) {
                eolMsg = appMessages.getEolMessage();

                if (eolMsg != null) {
                    // The end-of-life message is kept only if the user has a period or bundle
                    // subscription entry whose product exists in the current regional settings.
                    // Any error while checking leaves the flag false, which drops the message for
                    // this call instead of failing.
                    boolean _haveEligibleEolProds = false;
                    try {
                        for (AboModel.AboEntry _ae : App.get().abo().getEntries(DeviceIdentity.get().getUserId())) {
                            if ((_ae instanceof AboModel.PeriodEntry) || (_ae instanceof AboModel.BundleEntry))
                                if ((App.get().getState().getRegionalSettings()).findProduct(_ae.getProductId()) != null)
                                    _haveEligibleEolProds = true;
                        }
                    } catch (Throwable err) {
                    }

                    // Only a message that will be shown is dismissed; a suppressed one is left
                    // untouched.
                    if (_haveEligibleEolProds) {
                        appMessages.dismissEolMessage();
                    } else {
                        eolMsg = null; // eol-msg marked as 'not to be shown'
                    }
                }
            }

            if (appMessages.isUpdateAvailable()) {
                updateAvailableMsg = appMessages.getUpdateMessage();
                appMessages.dismissUpdateMessage();
            }

            if (updateAvailableMsg != null || helloMsg != null || eolMsg != null) {
                InappMessagesDialogFragment inAppMessagesDialogFragment = createInAppMessageDialogFragment(AppConfig.HELLO_MESSAGE_DIALOG_LAYOUT);
                Bundle args = new Bundle();
                args.putInt("dialogLayoutResId", AppConfig.HELLO_MESSAGE_DIALOG_LAYOUT);
                args.putString("updateMessageString", updateAvailableMsg);
                args.putString("helloMessageString", helloMsg);
                args.putString("eolMessageString", eolMsg);

                // Full screen is passed as an argument only when the configured hello layout is
                // the full-screen one.
                if (helloMessageDialogShouldBeFullScreen()) {
                    args.putBoolean("shouldDialogBeFullScreen", true);
                }
                inAppMessagesDialogFragment.setArguments(args);
                // STYLE_NO_FRAME leaves the framing to the dialog's own layout.
                inAppMessagesDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
                inAppMessagesDialogFragment.show(getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * Builds the update popup and loading dialog once per instance so later calls only show them.
     * The launch intent goes to the push manager so a notification that opened the activity is
     * processed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        mUpdateIssuePopup = issueUpdatePopupInit();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getText(R.string.app_loading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mStorageMonitor = new StorageManager.Monitor(this);

        GcmPushManager.getInstance().processPushOpen(this, getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Entering the empty synchronized block waits until no other thread holds the helper's
        // lock, and only then is the result passed on.
        synchronized (PermissionHelper.getLock()) {
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Can be overridden to fully customize loading (internal downloaded), or overridden to processing just raw data
     *
     * @return null if no preview can be displayed for the document
     */
    public HtmlOpener prepareHtmlOpener(Issue d, int startIdx, boolean isPreview) {
        Publication pub = d.getPublication();

        // Preview and full issues are kept in separate download directories, picked below by
        // isPreview.
        if (isPreview && pub.getSettings().getPreviewPageCount() == 0) { // can't display preview for this doc
            return null;
        }

        App a = App.get();
        ZipDir zipDir = isPreview ? a.getPreviewZipDirForDoc(d) : a.getZipDirForDoc(d);
        zipDir.getDir();

        throw new IllegalStateException("HtmlReader not initialized!");
    }

    /**
     * Reports whether the directory lists a file named exactly PagesMap.json; preparePdfOpener
     * uses this to allow the variable-layout path.
     */
    private boolean pdfDirContainsPagesMapFile(ZipDir pdfDir) {
        File[] files = pdfDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equals("PagesMap.json"))
                return true;
        }

        return false;
    }

    /**
     * Full screen is inferred purely from which in-app layout is configured.
     */
    private boolean inAppDialogShouldBeFullScreen() {
        return AppConfig.INAPP_MESSAGE_DIALOG_LAYOUT == R.layout.in_app_message_dialog_fullscreen;
    }

    protected boolean helloMessageDialogShouldBeFullScreen() {
        return AppConfig.HELLO_MESSAGE_DIALOG_LAYOUT == R.layout.hello_message_dialog_fullscreen;
    }

    private void setDialogFullScreen(InappMessagesDialogFragment dialogFragment) {
    }

    /**
     * Hook that subclasses can override to return a customised fragment; callers set the layout ID
     * and message arguments on whatever is returned.
     */
    protected InappMessagesDialogFragment createInAppMessageDialogFragment(int dialogLayoutResId) {
        return new InappMessagesDialogFragment();
    }

    /**
     * Sets the flag read in onDestroy, so the process exits once this activity has been destroyed.
     */
    public void finishWithProcessShutdownOnDestroy() {
        mKillProcessOnDestroy = true;
        finish();
    }

    public ProgressDialog getLoadingProgressDialog() {
        return mProgressDialog;
    }

    /**
     * Metrics are measured on first use and cached, so both dimensions come from that one reading
     * of the default display.
     */
    public int getScreenHeightPx() {
        initDisplayMetricsIfNeeded();
        return mDisplayMetrics.heightPixels;
    }

    public int getScreenWidthPx() {
        initDisplayMetricsIfNeeded();
        return mDisplayMetrics.widthPixels;
    }

    /**
     * Can be called from any thread: the callback is queued on the decor view and runs on the UI
     * thread, and a null state is dropped without calling onApplicationInitDone.
     */
    final void fireOnApplicationInitDone(final AppState appState) {
        postOnMainView(new ActivityTask() {
            @Override
            protected void doTask() {
                if (appState != null) {
                    onApplicationInitDone(appState);
                }
            }
        });
    }

    private void initDisplayMetricsIfNeeded() {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        }
    }

    /**
     * Both OK and cancel finish with process shutdown, so the process ends when this activity is
     * destroyed. Any failure while building or showing the dialog is swallowed.
     */
    protected void handleINIT_ERROR() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.appLoadingError);
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    finishWithProcessShutdownOnDestroy();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishWithProcessShutdownOnDestroy();
                }
            });

            builder.create().show();
        } catch (Throwable t) {
        }
    }

    /**
     * Unlike the other init-error dialogs, OK and cancel here only finish the activity and leave
     * the process running.
     */
    protected void handleINIT_ERROR_AMAZON_ENV_MISSING() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.appLoadingErrorNoAmazonEnv);
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            builder.create().show();
        } catch (Throwable t) {
        }
    }

    /**
     * Same exit behaviour as handleINIT_ERROR, with the no-network text and a literal "Ok" button
     * label.
     */
    protected void handleINIT_ERROR_NO_NETWORK() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getText(R.string.errorLoadingAppNoNetwork).toString());
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    finishWithProcessShutdownOnDestroy();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishWithProcessShutdownOnDestroy();
                }
            });

            builder.create().show();
        } catch (Throwable t) {
        }
    }

    protected void handleINIT_OK_CACHED() {
        try {
            // The flag is cleared only after showing succeeded; if showing throws, the notice is
            // tried again on the next call.
            if (mShouldShowLoadedFromCacheMsg) {
                showMsgOkDialog(0, R.string.appLoadedFromCache, R.string.OK, null);
                mShouldShowLoadedFromCacheMsg = false;
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void hideBlockingProgressDialog() {
        if (mProgressDialog == null) {
            return;
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    // custom softkeyboard hiding functionality
    public void hideKeyboard(View v) {
        // Hides the soft keyboard of the window that holds the given view.
        mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }

    /**
     * Checks the message getters, not the active flags: visible when a normal or update message
     * exists, otherwise an end-of-life message counts only under the same subscription check as
     * the hello dialogs.
     */
    public boolean getHelloMessageBtnVisibility() {
        AppMessages msgs = App.get().getState().getConfig().getAppMessages();
        if (msgs != null) {
            boolean visible = msgs.getNormalMessage() != null || msgs.getUpdateMessage() != null;

            if (!visible) {
                if (msgs.getEolMessage() != null) {
                    boolean _haveEligibleEolProds = false;
                    try {
                        for (AboModel.AboEntry _ae : App.get().abo().getEntries(DeviceIdentity.get().getUserId())) {
                            if ((_ae instanceof AboModel.PeriodEntry) || (_ae instanceof AboModel.BundleEntry))
                                if ((App.get().getState().getRegionalSettings()).findProduct(_ae.getProductId()) != null)
                                    _haveEligibleEolProds = true;
                        }
                    } catch (Throwable err) {
                    }

                    if (_haveEligibleEolProds)
                        visible = true;
                }
            }
            return visible;
        }
        return false;
    }

    /**
     * False until the in-app message manager is initialised; afterwards true when it holds at
     * least one message, with no filtering by type.
     */
    public boolean getInappMessageBtnVisibility() {
        if (InappMessageManager.isInitialized()) {
            return InappMessageManager.get().getAllMessages().size() > 0;

        }
        return false;
    }

    protected boolean isResumedAux() {
        return mIsResumed;
    }

    /**
     * Initialises AlertDialog that should launch on clicking a menu item which requires current magazine to be updated.
     *
     * @return AlertDialog with popup menu
     */
    protected AlertDialog issueUpdatePopupInit() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Indices follow the updateIssuePopupOptions array: 0 re-downloads, 1 opens the stored
        // copy. The origin fragment, when set, gets the callback instead of this activity.
        builder.setItems(R.array.updateIssuePopupOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // OPTION 1: launch update
                        // Offline, the update is refused with a toast, and the early return leaves
                        // the origin fragment in place.
                        if (!DeviceIdentity.isNetworkAvailable()) {
                            Toast.makeText(getBaseContext(), R.string.networkErrorTryAgain, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            if (mUpdateIssuePopupOriginFragment == null) {
                                issueUpdatePopupOnUpdate(mUpdateIssuePopupPdfDocument, mUpdateIssuePopupTag);
                            } else {
                                mUpdateIssuePopupOriginFragment.issueUpdatePopupOnUpdate(mUpdateIssuePopupPdfDocument,
                                        mUpdateIssuePopupTag);
                            }
                        }
                        break;
                    case 1: // OPTION 2 launch magazine as it is
                        if (mUpdateIssuePopupOriginFragment == null) {
                            issueUpdatePopupOnOpen(mUpdateIssuePopupPdfDocument, mUpdateIssuePopupTag);
                        } else {
                            mUpdateIssuePopupOriginFragment.issueUpdatePopupOnOpen(mUpdateIssuePopupPdfDocument,
                                    mUpdateIssuePopupTag);
                        }
                        break;
                    default:
                        return;
                }
                // Cleared only after option 0 or 1 ran, so the next popup has no origin unless
                // issueUpdatePopupShow sets one.
                mUpdateIssuePopupOriginFragment = null;
            }
        });
        builder.setTitle(R.string.updateIssuePopupMessage);
        return builder.create();
    }

    /**
     * Called when user chooses to open not-updated document from archive in 'updateIssuePopup'
     *
     * @param tag additional args that can be passed to flow routine
     */
    protected void issueUpdatePopupOnOpen(final com.obnomex.p4p.model.Issue doc, Object tag) {
        // Opens from the first page and not as a preview, in whichever reader matches the document
        // type.
        if (doc.isPdf())
            openPdf(doc, 0, false);
        else openHtml(doc, 0, false);
    }

    /**
     * Called when user chooses to update magazine in 'updateIssuePopup'
     *
     * @param tag additional args that can be passed to flow routine
     */
    protected void issueUpdatePopupOnUpdate(final com.obnomex.p4p.model.Issue doc, Object tag) {
        // Removes the issue from the archive, deletes its downloaded files and cached page group,
        // then starts a fresh download; archived documents are flagged for update last. Any
        // failure is logged and the remaining steps are skipped.
        try {
            App.get().archive().removeDoc(doc);
            App.get().archive().save();

            App.get().getZipDirForDoc(doc).clear();
            if (PageCache.getInstance() != null)
                PageCache.getInstance().removeGroup(doc.getIssueId());

            App.get().downloadDoc(doc);

            if (doc instanceof ArchivedDocument) {
                ArchivedDocument adoc = (ArchivedDocument) doc;
                adoc.markForUpdate();
            }
        } catch (Throwable err) {
            Log.e(TAG, "Error in default onIssueUpdatePopupOptUpdate", err);
        }
    }

    /**
     * @return true, if popup was shown. Otherwise, action was completed immideately
     */
    protected boolean issueUpdatePopupShow(final com.obnomex.p4p.model.Issue doc, Object tag) {
        return issueUpdatePopupShow(
                null,
                doc, tag
        );
    }

    /**
     * @return true, if popup was shown. Otherwise, action was completed immediately
     */
    protected boolean issueUpdatePopupShow(final P4PFragment originFragment, final com.obnomex.p4p.model.Issue doc,
                                           Object tag) {
        // Stored up front for the popup callback; the offline and re-download paths below don't
        // use it.
        mUpdateIssuePopupOriginFragment = originFragment;
        try {
            // Offline, the stored copy is opened at once and false tells the caller nothing is
            // pending.
            if (!DeviceIdentity.isNetworkAvailable()) {
                issueUpdatePopupOnOpen(doc, tag);
                return false;
            }

            // status 3: an update is available for the downloaded document
            if (App.get().getZipDirForDoc(doc).getStatus() == 3) {
                // If the popup is already showing, nothing happens and false is returned, keeping
                // the pending issue and tag of the earlier request.
                if (mUpdateIssuePopup != null && !mUpdateIssuePopup.isShowing()) {
                    mUpdateIssuePopupTag = tag;
                    mUpdateIssuePopupPdfDocument = doc;
                    mUpdateIssuePopup.show();
                    return true;
                }
            } else {
                // Any other status is handled as a re-download without asking: the same removal
                // and download steps as issueUpdatePopupOnUpdate, but without marking the document
                // for update.
                App.get().archive().removeDoc(doc);
                App.get().archive().save();

                App.get().getZipDirForDoc(doc).clear();
                if (PageCache.getInstance() != null)
                    PageCache.getInstance().removeGroup(doc.getIssueId());

                App.get().downloadDoc(doc);
            }
        } catch (Throwable err) {
            Log.e(TAG, "Error in default showIssueUpdatePopup", err);
        }
        return false;
    }

    /**
     * The dialog can't be cancelled, so OK is the only way out: it opens the URL in a new task
     * when one is given, then finishes. The kill flag is set even if showing the dialog failed, so
     * the next destroy of this activity ends the process.
     */
    protected void launchForcedUpdateDialog(String title, String message, final String url) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (title != null)
                builder.setTitle(title);
            builder.setMessage(message);


            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (url != null && url.length() > 0) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }

                    finish();
                }
            });


            builder.setCancelable(false);

            builder.create().show();
        } catch (Throwable t) {
        }

        mKillProcessOnDestroy = true;
    }

    /**
     * Unlike layoutShowNewHelloMessages, reads the normal and update messages straight from their
     * getters instead of through the active flags, and ignores the first-start text; both are
     * dismissed again here.
     */
    public void layoutShowAllHelloMessages(View v) {
        if (AppConfig.HELLO_MESSAGE_DIALOG_LAYOUT == 0) {
            return;
        }

        AppState appState = App.get().getState();
        if (appState != null && appState.isValid()) {
            AppMessages appMessages = App.get().getState().getConfig().getAppMessages();
            if (appMessages != null) {
                String helloMsg = null;
                String updateAvailableMsg = null;
                String eolMsg = null;

                helloMsg = appMessages.getNormalMessage();
                appMessages.dismissNormalMessage();

                updateAvailableMsg = appMessages.getUpdateMessage();
                appMessages.dismissUpdateMessage();

                eolMsg = appMessages.getEolMessage();
                // The end-of-life message uses the same subscription check as the other hello
                // paths and is dismissed only when it will be shown.
                if (eolMsg != null) {
                    boolean _haveEligibleEolProds = false;
                    try {
                        for (AboModel.AboEntry _ae : App.get().abo().getEntries(DeviceIdentity.get().getUserId())) {
                            if ((_ae instanceof AboModel.PeriodEntry) || (_ae instanceof AboModel.BundleEntry))
                                if ((App.get().getState().getRegionalSettings()).findProduct(_ae.getProductId()) != null)
                                    _haveEligibleEolProds = true;
                        }
                    } catch (Throwable err) {
                    }
                    if (_haveEligibleEolProds) {
                        appMessages.dismissEolMessage();
                    } else {
                        eolMsg = null; // eol-msg marked as 'not to be shown'
                    }
                }

                if (updateAvailableMsg != null || helloMsg != null || eolMsg != null) {
                    InappMessagesDialogFragment inAppMessagesDialogFragment = createInAppMessageDialogFragment(AppConfig.HELLO_MESSAGE_DIALOG_LAYOUT);
                    Bundle args = new Bundle();
                    args.putInt("dialogLayoutResId", AppConfig.HELLO_MESSAGE_DIALOG_LAYOUT);
                    args.putString("updateMessageString", updateAvailableMsg);
                    args.putString("helloMessageString", helloMsg);
                    args.putString("eolMessageString", eolMsg);

                    if (helloMessageDialogShouldBeFullScreen()) {
                        args.putBoolean("shouldDialogBeFullScreen", true);
                    }

                    inAppMessagesDialogFragment.setArguments(args);
                    inAppMessagesDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
                    inAppMessagesDialogFragment.show(getSupportFragmentManager(), "");
                }
            }
        }
    }

    /**
     * Shows every message the manager holds, coupons included, and keeps no reference to the
     * dialog, unlike layoutShowNewInappMessages.
     */
    public void layoutShowAllInappMessages(View v) {
        if (AppConfig.INAPP_MESSAGE_DIALOG_LAYOUT == 0) {
            return;
        }

        AppState appState = App.get().getState();
        if (appState != null && appState.isValid()) {

            ArrayList<InappMessage> messages = InappMessageManager.get().getAllMessages();

            if (messages != null && messages.size() > 0) {
                InappMessagesDialogFragment inAppMessagesDialogFragment = createInAppMessageDialogFragment(AppConfig.INAPP_MESSAGE_DIALOG_LAYOUT);
                Bundle args = new Bundle();
                args.putInt("dialogLayoutResId", AppConfig.INAPP_MESSAGE_DIALOG_LAYOUT);
                args.putParcelableArrayList("pendingMessages", messages);

                if (inAppDialogShouldBeFullScreen()) {
                    args.putBoolean("shouldDialogBeFullScreen", true);
                }

                inAppMessagesDialogFragment.setArguments(args);
                inAppMessagesDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
                inAppMessagesDialogFragment.show(getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * Dismisses any dialog this method showed earlier first, so at most one new-message dialog
     * from here is open at a time.
     */
    public void layoutShowNewInappMessages(View v) {
        if (AppConfig.INAPP_MESSAGE_DIALOG_LAYOUT == 0) {
            return;
        }

        if (mCurrentlyShownInappMessagesDialogFragment != null && mCurrentlyShownInappMessagesDialogFragment.isAdded()) {
            mCurrentlyShownInappMessagesDialogFragment.dismiss();
            mCurrentlyShownInappMessagesDialogFragment = null;
        }

        AppState appState = App.get().getState();
        if (appState != null && appState.isValid()) {
            ArrayList<InappMessage> messages = InappMessageManager.get().getNewMessages();

            // Messages of type "COUPON" are removed before display; if only coupons were new, no
            // dialog opens.
            Iterator<InappMessage> it = messages.iterator();
            while (it.hasNext()) {
                if (it.next().getType().equals("COUPON")) {
                    it.remove();
                }
            }

            if (messages.size() > 0) {
                InappMessagesDialogFragment inAppMessagesDialogFragment = createInAppMessageDialogFragment(AppConfig.INAPP_MESSAGE_DIALOG_LAYOUT);
                Bundle args = new Bundle();
                args.putInt("dialogLayoutResId", AppConfig.INAPP_MESSAGE_DIALOG_LAYOUT);
                args.putParcelableArrayList("pendingMessages", messages);
                if (inAppDialogShouldBeFullScreen()) {
                    args.putBoolean("shouldDialogBeFullScreen", true);
                }
                inAppMessagesDialogFragment.setArguments(args);
                inAppMessagesDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
                inAppMessagesDialogFragment.show(getSupportFragmentManager(), "");

                // Kept so the next call can dismiss this dialog before showing another.
                mCurrentlyShownInappMessagesDialogFragment = inAppMessagesDialogFragment;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Throws NullPointerException before the result reaches the base class if the payment
        // library has no instance.
        Objects.requireNonNull(PayLib.getInstance());

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onApplicationInitDone(AppState state) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // remove drops the first matching entry wherever it sits, covering instances that weren't
        // on top when stopped; the new top, or null when empty, becomes the current activity.
        if (mP4PActivityStack.remove(this)) {
            App.get().setCurrP4PActivity(mP4PActivityStack.isEmpty() ? null : mP4PActivityStack.peek());
        }

        if (mToastDialog != null && mToastDialog.isShowing())
            mToastDialog.dismiss();

        // Runs after the other cleanup so the activity's own destroy work finishes first.
        if (mKillProcessOnDestroy)
            System.exit(0);
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Pushes delivered to an already running instance arrive here instead of through onCreate.
        GcmPushManager.getInstance().processPushOpen(this, i);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsResumed = true;

        // Each resume pushes again; onStop pops only when this instance is on top and onDestroy
        // removes one remaining entry, so the top is the most recently resumed instance still
        // tracked.
        mP4PActivityStack.push(this);
        App.get().setCurrP4PActivity(this);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        GlobalAppMonitor.onActivityStart(this);
        mStorageMonitor.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        GlobalAppMonitor.onActivityStop(this);

        // Pops only if this instance is on top; otherwise its entry stays until onDestroy removes
        // it.
        if (mP4PActivityStack.size() > 0 && mP4PActivityStack.peek() == this) {
            mP4PActivityStack.pop();
            App.get().setCurrP4PActivity(mP4PActivityStack.isEmpty() ? null : mP4PActivityStack.peek());
        }

        mStorageMonitor.onStop();
    }

    /**
     * @return true, if start succeeded
     */
    public boolean openHtml(CloudBookmark lookup) {
        HtmlOpener opener = prepareHtmlOpener(lookup.getIssue(), lookup.getPageIdx(), false);
        return opener.launch();
    }

    /**
     * @return true, if start succeeded
     */
    public boolean openHtml(Issue currDoc, int openPageIdx, boolean isPreview) {
        HtmlOpener opener = prepareHtmlOpener(currDoc, openPageIdx, isPreview);
        if (opener == null)
            return false;

        return opener.launch();
    }

    /**
     * @return true, if start succeeded
     */
    public boolean openPdf(CloudBookmark lookup) {
        // Bookmark page indices are treated as raw indices, and a bookmark always opens the full
        // issue, never a preview.
        PdfIntentExtras.Opener opener = preparePdfOpener(lookup.getIssue(), lookup.getPageIdx(), true, false);
        if (opener == null)
            return false;

        return opener
                .launch();
    }

    /**
     * @return true, if start succeeded
     */
    public boolean openPdf(Issue currDoc, int openPageIdx, boolean isPreview) {
        PdfIntentExtras.Opener opener = preparePdfOpener(currDoc, openPageIdx, isPreview);
        if (opener == null)
            return false;

        return opener
                .launch();
    }

    /**
     * @return true, if start succeeded
     */
    public boolean openReader(CloudBookmark lookup) {
        com.obnomex.p4p.model.Issue doc = lookup.getIssue();
        if (doc == null)
            return false;
        if (doc.isPdf())
            return openPdf(lookup);
        else if (doc.isHtml())
            return openHtml(lookup);
        else
            return false;
    }

    /**
     * @return true, if start succeeded
     */
    public boolean openReader(Issue doc, int sp, boolean isPreview) {
        // A null issue, or one that is neither PDF nor HTML, yields false without opening
        // anything.
        if (doc == null)
            return false;

        if (doc.isPdf())
            return openPdf(doc, sp, isPreview);
        else if (doc.isHtml())
            return openHtml(doc, sp, isPreview);
        else
            return false;
    }

    public void openUrlInBrowser(String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW lets the system pick the handler for the URL's scheme.
        myIntent.setData(Uri.parse(url));
        startActivity(myIntent);
    }

    /**
     * Binds the task to this activity and queues it on the decor view after d milliseconds,
     * logging whether the queue accepted it. The redraw is scheduled 10 ms after the task, e.g. d
     * = 500 runs the task at 500 ms and invalidates at 510 ms, so changes made by the task get
     * drawn.
     */
    public void postDelayedOnMainView(final ActivityTask t, final int d) {
        t.setActivity(this);

        boolean posted = getWindow().getDecorView().postDelayed(t, d);

        Log.i(TAG, "postDelayedOnMainView( " + t.toString() + ", " + d + " ): " + posted);

        getWindow().getDecorView().postInvalidateDelayed(d + 10); // be sure to poke a redraw later
    }

    /**
     * Binds the task to this activity and queues it on the decor view's UI thread, followed by an
     * invalidate so its changes get drawn.
     */
    public void postOnMainView(final ActivityTask t) {
        t.setActivity(this);
        getWindow().getDecorView().post(t);
        getWindow().getDecorView().postInvalidate(); // be sure to poke a redraw later
    }

    /**
     * Convenience form that treats startIdx as a logical page index.
     */
    public PdfIntentExtras.Opener preparePdfOpener(Issue d, int startIdx, boolean isPreview) {
        return preparePdfOpener(d, startIdx, false, isPreview);
    }

    /**
     * Starts a publication update thread on every call, before the preview check. Returns null
     * when a preview is requested for a publication whose preview count is 0, or when neither a
     * matching PDF nor a page map is found. Otherwise the opener carries display modes, document
     * and cache keys, start page, preview limit, title and issue metadata as intent extras.
     */
    public PdfIntentExtras.Opener preparePdfOpener(Issue issue, int startIdx,
                                                   boolean startIdxIsRawIdx, boolean isPreview) {
        Publication pub = issue.getPublication();

        new PublicationUpdateThread(pub.getUpdateUrl()).start();

        if (isPreview && pub.getSettings().getPreviewPageCount() == 0) { // can't display preview for this doc
            return null;
        }

        App a = App.get();
        ZipDir zipDir = isPreview ? a.getPreviewZipDirForDoc(issue) : a.getZipDirForDoc(issue);
        boolean useSpslUrl = App.get().isSecureDownload();

        PdfIntentExtras.Opener opener = null;

        // This path needs all five conditions: a full issue, a variable-layout issue, PDF-AV
        // enabled for the publication and in the app config, and a PagesMap.json in the directory.
        if (!isPreview && issue.isVariableLayout() &&
                issue.getPublication().getSettings().isPdfAvEnabled()
                && AppConfig.USE_PDF_AV && pdfDirContainsPagesMapFile(zipDir)) { // magazine uses pdf variable page layout
            opener = PdfIntentExtras.createOpener(this, zipDir.getDir());
            opener.getIntent().putExtra("ppdUrlTemplate", issue.getPdfUrlTemplate());

            if (issue.usesAkamai())
                opener.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getAkamaiUrlTemplate());
            opener.getIntent().putExtra("ppdSecureDownload", useSpslUrl);
        } else { // "normal" magazine
            // Takes the first file in listing order that is either the PDF named after the issue
            // ID (issue 4711 looks for "4711.pdf") or the page map; the page-map case gets the
            // same URL-template extras as the variable-layout path.
            File[] files = zipDir.listFiles();
            File file = null;
            String s = Integer.toString(issue.getIssueId()) + ".pdf";
            for (int i = 0; i < files.length; i++) {
                file = files[i];
                if (file.getName().equals(s)) { // single page pdf
                    opener = PdfIntentExtras.createOpener(this, file);
                    break;
                } else if (file.getName().equals("PagesMap.json")) {
                    opener = PdfIntentExtras.createOpener(this, zipDir.getDir());
                    opener.getIntent().putExtra("ppdUrlTemplate", issue.getPdfUrlTemplate());

                    if (issue.usesAkamai())
                        opener.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getAkamaiUrlTemplate());
                    opener.getIntent().putExtra("ppdSecureDownload", useSpslUrl);
                    break;
                }
            }
        }

        if (opener == null) {
            return null;
        }

        opener.setDoublePageMode(issue.getPublication().getSettings().getDoublePageMode());
        opener.setCoverMode(issue.getPublication().getSettings().getCoverMode());

        opener.setDocumentKey(issue.getDocumentKey());
        opener.setZoomMode(issue.getPublication().getSettings().getZoomMode());
        // The cache key is built from issue ID, group ID and release time in milliseconds.
        opener.setPageCacheKey(PageCache.entryName(issue.getIssueId(), issue.getGroupId(), issue.getReleaseDate().getTime()));

        // startIdx -1 means resume: the last raw page read from cloud bookmarks is used when they
        // are enabled and return a non-negative index; other negative values leave the start page
        // unset. For startIdx 5, the raw flag picks between logical page 5 and raw page 5.
        if (startIdx == -1) {
            if (AppConfig.CLOUD_BOOKMARKS_ENABLED) {
                int start = CloudBookmarks.get().getLastReadRawPageIdx(issue.getIssueId());
                if (start >= 0)
                    opener.setStartRawPageIdx(start);
            }
        } else if (startIdx >= 0) {
            if (!startIdxIsRawIdx)
                opener.setStartPageIdx(startIdx);
            else
                opener.setStartRawPageIdx(startIdx);
        }

        // A count of 0 already returned null above, so the unlimited branch is reached only with a
        // negative preview count.
        if (isPreview) {
            int previewPages = pub.getSettings().getPreviewPageCount();
            if (previewPages > 0)
                opener.setPreviewPageLimit(previewPages);
            else
                opener.setPreviewUnlimited();
        }

        // The release date is formatted with the app-wide issue date format and appended after a
        // space.
        opener.setTitle(pub.getTitle() + " " + AppConfig.ISSUE_DATE_FORMAT.format(issue.getReleaseDate()));

        opener.getIntent().putExtra("PDF_GROUP_ID", issue.getGroupId());
        opener.getIntent().putExtra("PDF_RELEASE_DATE", issue.getReleaseDate().getTime());
        opener.getIntent().putExtra("PDF_ISSUE_ID", issue.getIssueId());
        opener.getIntent().putExtra("extra_pdf_document_name", issue.getName());
        opener.getIntent().putExtra("extra_pdf_group_name", issue.getGroup().getTitle());
        opener.getIntent().putExtra("extra_pdf_cover_url", issue.getCoverUrl(true));
        // The cover tag is the issue's last-update time, so a changed issue gets a new tag.
        opener.getIntent().putExtra("extra_pdf_cover_tag", Long.toString(issue.getLastUpdate().getTime()));

        // The custom template is passed by path of its local file, resolved from the template
        // name.
        if (pub.getCustomTemplate() != null) {
            opener.getIntent().putExtra("pdfAVCustomTemplatePath", PdfIntentExtras
                    .getCustomTemplateFile(pub.getCustomTemplateName()).getAbsolutePath());
        }

        return opener;
    }

    /**
     * Starts a new background thread for each call that sleeps and then hands the task to
     * runOnUiThread; if the sleep is interrupted the task never runs.
     */
    public void runOnUIThreadDelayed(final ActivityTask t, final int delay) {
        t.setActivity(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                    runOnUiThread(t);
                } catch (Throwable err) {
                }
            }
        }).start();
    }

    public void setUiNightMode(boolean toggleState) {
        App.get().setUiNightMode(toggleState);
    }

    //MUST BE CALLED AFTER SUPPORT LAYOUT IS INFLATED
    public void setupHelloMessageBtnVisibility(int viewId, int visibility) {
        setupHelloMessageBtnVisibility(new int[]{
                viewId
        }, visibility);
    }

    public void setupHelloMessageBtnVisibility(View topLevelView, int viewId, int visibility) {
        setupHelloMessageBtnVisibility(topLevelView, new int[]{
                viewId
        }, visibility);
    }

    /**
     * Looks up each ID under topLevelView or, when that is null, in the activity's window,
     * skipping IDs with no view. Found views become VISIBLE when a hello message is available,
     * otherwise they get the passed visibility, e.g. View.GONE.
     */
    public void setupHelloMessageBtnVisibility(View topLevelView, int[] viewIds, int visibility) {
        boolean shouldBeVisible = getHelloMessageBtnVisibility();
        for (int i = 0; i < viewIds.length; i++) {
            View btn;
            if (topLevelView == null) {
                btn = findViewById(viewIds[i]);
            } else {
                btn = topLevelView.findViewById(viewIds[i]);
            }

            if (btn != null) {
                if (shouldBeVisible) {
                    btn.setVisibility(View.VISIBLE);
                } else {
                    btn.setVisibility(visibility);
                }
            }
        }
    }

    public void setupHelloMessageBtnVisibility(int[] viewIds, int visibility) {
        setupHelloMessageBtnVisibility(null, viewIds, visibility);
    }

    //MUST BE CALLED AFTER SUPPORT LAYOUT IS INFLATED
    public void setupInappMessageBtnVisibility(int viewId, int visibility) {
        setupInappMessageBtnVisibility(new int[]{viewId}, visibility);
    }

    public void setupInappMessageBtnVisibility(View topLevelView, int viewId, int visibility) {
        setupInappMessageBtnVisibility(topLevelView, new int[]{viewId}, visibility);
    }

    /**
     * Same lookup and visibility rule as the hello-button variant, driven by
     * getInappMessageBtnVisibility.
     */
    public void setupInappMessageBtnVisibility(View topLevelView, int[] viewIds, int visibility) {
        boolean shouldBeVisible = getInappMessageBtnVisibility();
        for (int i = 0; i < viewIds.length; i++) {
            View btn;
            if (topLevelView == null) {
                btn = findViewById(viewIds[i]);
            } else {
                btn = topLevelView.findViewById(viewIds[i]);
            }

            if (btn != null) {
                if (shouldBeVisible) {
                    btn.setVisibility(View.VISIBLE);
                } else {
                    btn.setVisibility(visibility);
                }
            }
        }
    }

    public void setupInappMessageBtnVisibility(int[] viewIds, int visibility) {
        setupInappMessageBtnVisibility(null, viewIds, visibility);
    }

    @Override
    public void showBlockingProgressDialog() {
        if (mProgressDialog == null) {
            return;
        }
        // Resets the text to the default loading string, so a custom message from the String
        // overload doesn't carry over.
        mProgressDialog.setMessage(getText(R.string.app_loading));
        mProgressDialog.show();
    }

    public void showBlockingProgressDialog(String msg) {
        if (mProgressDialog == null) {
            return;
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
    }

    /**
     * Delegates unchanged to the String form of showMsgOkDialog.
     */
    public AlertDialog showMsgInsufficientDiskSpaceDialog(String title, String msg, String okBtnLabel, DialogInterface.OnClickListener l) {
        return showMsgOkDialog(title, msg, okBtnLabel, l);
    }

    /**
     * An ID of 0 leaves the title or message out, and a button label of 0 falls back to the
     * platform's OK text; the dialog is already showing when it is returned.
     */
    public AlertDialog showMsgOkDialog(int strid_title, int strid_msg, int strid_btn_label, DialogInterface.OnClickListener l) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        if (strid_title != 0)
            b.setTitle(strid_title);
        if (strid_msg != 0)
            b.setMessage(strid_msg);
        if (strid_btn_label == 0)
            b.setPositiveButton(android.R.string.ok, l);
        else b.setPositiveButton(strid_btn_label, l);

        AlertDialog result = b.create();
        result.show();
        return result;
    }

    /**
     * Same rules as the resource-ID form, with null taking the place of 0.
     */
    public AlertDialog showMsgOkDialog(String title, String msg, String okBtnLabel, DialogInterface.OnClickListener l) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        if (title != null)
            b.setTitle(title);
        if (msg != null)
            b.setMessage(msg);
        if (okBtnLabel == null)
            b.setPositiveButton(android.R.string.ok, l);
        else b.setPositiveButton(okBtnLabel, l);

        AlertDialog result = b.create();
        result.show();
        return result;
    }

    /**
     * Shows a dialog which allows users to save their app-ID somewhere on their device for later reference.
     */
    public void showSaveAppIdDialog(boolean forceShow) {
        // Throws IllegalStateException when the app doesn't use app IDs. Without forceShow it
        // returns early once the shown flag is in the preferences; the flag is written by the show
        // listener, so it is set only after the dialog has appeared. The dialog is built once and
        // reused, e.g. a forced second call shows the same cached instance.
        if (!AppConfig.USE_APP_ID)
            throw new IllegalStateException("App does not use App-ID");

        if (!forceShow) {
            // check if dialog was shown before
            SharedPreferences p = getSharedPreferences("defaultAppPreferences", Context.MODE_PRIVATE);
            boolean wasShown = p.getBoolean(SAVE_APP_ID_DIALOG_SHOWN_PREF, false);
            if (wasShown) {
                return;
            }
        }
        // dialog hasn't been shown yet (or is forced to be shown)
        if (mSaveAppIdDialog != null) {
            // dialog was build before, show it
            mSaveAppIdDialog.show();
        } else {
            // dialog wasn't created yet, create and show it
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.saveAppIdPopupTitle);
            builder.setMessage(R.string.saveAppIdPopupMsg);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.Cancel, null);
            builder.setPositiveButton(R.string.saveAppIdPopupSaveBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String subject = getString(R.string.saveAppIdMailSubject);
                    String body = getString(R.string.saveAppIdMailBody, DeviceIdentity.get().getAppId());

                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    // The recipient list holds a single empty address, leaving the destination to
                    // the user.
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                    try {
                        startActivity(emailIntent);
                    } catch (ActivityNotFoundException ex) {
                        // Without a mail app the user gets an explanatory dialog instead of a
                        // crash.
                        P4PActivity.this.showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
                    }
                }
            });
            mSaveAppIdDialog = builder.create();
            mSaveAppIdDialog.setCanceledOnTouchOutside(false);
            mSaveAppIdDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // add dialog as shown to shared preferences
                    SharedPreferences p = getSharedPreferences("defaultAppPreferences", Context.MODE_PRIVATE);
                    // commit writes synchronously, so the flag is stored before the listener
                    // returns.
                    p.edit().putBoolean(SAVE_APP_ID_DIALOG_SHOWN_PREF, true).commit();
                }
            });
            mSaveAppIdDialog.show();
        }
    }

    /**
     * Only one dialog is tracked in mToastDialog; a new call replaces the reference while an older
     * dialog still closes on its own timer.
     */
    public AlertDialog showToastDialog(int strid_title, int strid_msg, final int autoDismissAfterMses) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        if (strid_title != 0)
            b.setTitle(strid_title);
        if (strid_msg != 0)
            b.setMessage(strid_msg);

        mToastDialog = b.create();

        // to-be-shown listener, which shall set-up auto-dismiss timing
        mToastDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The wait runs on a separate thread so the UI thread isn't blocked, and the
                // dismissal is posted back to the UI thread; if the sleep throws, dismissal
                // follows at once.
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(autoDismissAfterMses);
                        } catch (Throwable err) {
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();

                                // Clears the field only if it still refers to this dialog, so a
                                // newer toast dialog stays tracked for onDestroy.
                                if (mToastDialog == dialog)
                                    mToastDialog = null;
                            }
                        });
                    }
                }.start();
            }
        });

        mToastDialog.show();

        return mToastDialog;
    }

    public void toastShort(final CharSequence txt) {
        // Posted through postOnMainView, so the toast is created on the UI thread even when called
        // from a worker thread.
        postOnMainView(new ActivityTask() {
            @Override
            protected void doTask() {
                Toast.makeText(getBaseContext(), txt, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
