/*
 * Builds a settings dialog as a stack of ViewController screens inside a NavigationViewContainer,
 * with MainSettingsView as the root menu. The menu's getters create the push, coupon,
 * active-subscription, app-id and auto-delete screens once and push them when an option is tapped.
 * The push, coupon and auto-delete screens store a state string on the main activity when they
 * appear, and their back buttons clear it, so onCreateView can reopen the same screen after the
 * fragment is recreated. The back key and handleBackPressed pop the stack one screen at a time.
 * Coupon codes go from RedeemCouponView through redeemCoupon and CouponTask to onCouponResult, and
 * event-bus events make the root menu refresh its login and hit-count display.
 */
package com.obnomex.baseapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;

import com.obnomex.baseapp.consent.ConsentManager;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdUnregisterTask;
import com.obnomex.p4p.AppIdRegisterTask;
import com.obnomex.p4p.AppIdUnregisterAllTask;
import com.obnomex.p4p.CouponTask;
import com.obnomex.p4p.RestoreTask;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AppState;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.push.PushSettingsManager;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;
import com.obnomex.uilib.clouddialog.ViewController;
import com.obnomex.util.ActivityUtil;
import com.obnomex.util.gui.BlockingProgressHost;

import de.berlinerzeitung.areader.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Hosts the navigation stack and receives the results of the coupon and restore tasks for its
 * inner screens; it also handles the hardware back key itself on smartphones.
 */
public class SettingsFragment extends BaseDialogFragment
        implements RestoreTask.Listener, CouponTask.CouponCallback, View.OnKeyListener {
    /**
     * Holds the screen stack; the root menu is always pushed first, so goBack has nothing to pop
     * while only the root is shown.
     */
    NavigationViewContainer navigationContainer;
    /**
     * Root menu, kept so onCreateView can reach its lazily built sub-screens when it restores the
     * last one.
     */
    MainSettingsView mainSettingsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout, pushes the root menu without animation, then pushes at most one
        // stored sub-screen on top of it, so back always returns to the menu.
        View v = inflater.inflate(R.layout.settings_fragment, container, false);
        // Only on smartphones does the root view route key events to onKey; on other devices the
        // back key is not handled here.
        if (isSmartphone())
            v.setOnKeyListener(this);
        navigationContainer = (NavigationViewContainer) v.findViewById(R.id.settingsMainContainer);
        mainSettingsView = new MainSettingsView(getMainActivity());
        navigationContainer.pushView(mainSettingsView, false);

        // The stored string is set by the viewWillAppear of the push, coupon and auto-delete
        // screens; any other value, or null, leaves the root menu showing.
        if (getMainActivity().getLastSettingsViewController() != null) {
            String lastController = getMainActivity().getLastSettingsViewController();
            switch (lastController) {
                case "statePushSettingsView":
                    navigationContainer.pushView(mainSettingsView.getPushSettingView(), false);
                    break;
                case "stateCodeRedeemView":
                    navigationContainer.pushView(mainSettingsView.getRedeemCouponView(), false);
                    break;
                case "stateAutoDeleteOldIssuesView":
                    navigationContainer.pushView(mainSettingsView.getAutoDeleteOldIssuesView(),false);
                    break;
            }
        }
        return v;
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true when the container popped a screen; false means only the root was left, so
        // the caller must handle back itself.
        if (navigationContainer.goBack())
            return true;
        return false;
    }

    @Override
    public void onCouponResult(ServerApi.ApiResult<Vector<ServerApi.CouponInfo>> result) {
        // A result counts as redeemed only when the call succeeded and returned at least one
        // coupon; success with an empty list shows the code-failed text, and a failed call shows
        // the network-retry text instead.
        if (result.success && result.data.size() > 0) {
            // Pressing OK pops the coupon screen off the stack, returning to the menu.
            getMainActivity().showMsgOkDialog(0, R.string.gutschein_code_completed, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    navigationContainer.popView(true);
                }
            });
            // Runs straight after the dialog is shown, without waiting for OK, so access to issues
            // is refreshed even if the dialog is dismissed some other way.
            App.get().fireDocAccessUpdated();
        } else
            getMainActivity().showMsgOkDialog(0, result.success ? R.string.gutschein_code_failed : R.string.networkErrorTryAgain, 0, null);
        // Errors while hiding the keyboard are swallowed, for example when the fragment no longer
        // has a view.
        try {
            getMainActivity().hideKeyboard(getView());
        } catch (Throwable t) {
        }
    }

    @Override
    public boolean onKey(View v,
                         int keyCode,
                         KeyEvent event) {
        // Reacts only to ACTION_DOWN, so one press of back pops one screen rather than two (down
        // and up).
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN)
            return handleBackPressed();
        // Other keys are not consumed and reach the default handling.
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    public void redeemCoupon(View view) {
        // Finds the code field through the root view of the passed view, so this works both for
        // the send button and for the edit field itself when called from onEditorAction.
        String code = ((EditText) view.getRootView().findViewById(R.id.couponRedeemAboCodeEdit)).getText().toString();
        // Codes shorter than 8 characters are rejected locally; for example "AB12CD3" has 7 and
        // shows the too-short message without any network call.
        if (code.length() < 8)
            getMainActivity().showMsgOkDialog(0, R.string.gutschein_code_failed_too_short, 0, null);
        else {
            // The task reports back through onCouponResult on this fragment.
            new CouponTask(getMainActivity(), SettingsFragment.this).execute(new String[]{code});
        }
    }


    /**
     * Screen for automatic removal of old issues: one switch enables it, one excludes bookmarked
     * issues, and plus/minus buttons change the number of days, all stored through MMApp.
     */
    class AutoDeleteOldIssuesView extends ViewController implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        View rootView;
        SwitchCompat autoDeleteSwitch, excludeBookmarkedSwitch;
        View daySettingsLayout;
        View backButton;
        TextView daysText;
        View plusButton, minusButton;
        /**
         * Set true by each plus or minus press and reset to false every time the screen appears.
         */
        boolean changed;

        public AutoDeleteOldIssuesView(Context context) {
            super(context);
            rootView = LayoutInflater.from(context).inflate(R.layout.sett_auto_remove_old_issues, null);
            backButton = rootView.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);
            autoDeleteSwitch = (SwitchCompat) rootView.findViewById(R.id.settAutoRemoveOldIssuesSwitch);
            // The stored value is applied before the listener is attached, so opening the screen
            // does not write the same value back.
            autoDeleteSwitch.setChecked(MMApp.get().oldIssuesAutoDeleteEnabled());
            autoDeleteSwitch.setOnCheckedChangeListener(this);
            excludeBookmarkedSwitch = (SwitchCompat) rootView.findViewById(R.id.settAutoRemoveOldIssuesExcludeBookmarkedSwitch);
            excludeBookmarkedSwitch.setChecked(MMApp.get().oldIssuesAutoDeleteExludeBookmarkedEnabled());
            excludeBookmarkedSwitch.setOnCheckedChangeListener(this);
            daySettingsLayout = rootView.findViewById(R.id.settAutoRemoveOldIssuesDaySettingsLayout);
            // The day row and both buttons follow the enabled setting, so the day count cannot be
            // changed while auto-delete is off.
            daySettingsLayout.setEnabled(MMApp.get().oldIssuesAutoDeleteEnabled());
            plusButton = rootView.findViewById(R.id.settAutoRemoveOldIssuesPlus);
            plusButton.setOnClickListener(this);
            plusButton.setEnabled(MMApp.get().oldIssuesAutoDeleteEnabled());
            minusButton = rootView.findViewById(R.id.settAutoRemoveOldIssuesMinus);
            minusButton.setOnClickListener(this);
            minusButton.setEnabled(MMApp.get().oldIssuesAutoDeleteEnabled());
            daysText = (TextView) rootView.findViewById(R.id.settAutoRemoveOldIssuesDays);
            // Shows the currently stored number of days.
            daysText.setText(Integer.toString(MMApp.get().getOldIssuesAutoDeleteDays()));
        }

        @Override
        public View getMainView() {
            return rootView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the main switch on or off also enables or disables the day controls and
            // persists the new state immediately.
            if (buttonView == autoDeleteSwitch) {
                daySettingsLayout.setEnabled(isChecked);
                plusButton.setEnabled(isChecked);
                minusButton.setEnabled(isChecked);
                MMApp.get().setOldIssuesAutoDeleteEnabled(isChecked);
            } else if (buttonView == excludeBookmarkedSwitch) {
                // The exclude-bookmarked switch only persists its state; it does not affect the
                // other controls.
                MMApp.get().setOldIssuesAutoDeleteExludeBookmarkedEnabled(isChecked);
            }
        }

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // Pops this screen and clears the stored state, so a recreated fragment opens on
                // the root menu.
                getNavigationController().popView(true);
                getMainActivity().setLastSettingsViewController(null);
            } else if (v == plusButton) {
                // Shows the value returned by the setter rather than the computed sum; for example
                // with 7 stored days, plus asks to store 8 and displays whatever the setter
                // returns.
                daysText.setText(Integer.toString(MMApp.get().setOldIssuesAutoDeleteDays(MMApp.get().getOldIssuesAutoDeleteDays() + 1)));
                changed = true;
            } else if (v == minusButton) {
                daysText.setText(Integer.toString(MMApp.get().setOldIssuesAutoDeleteDays(MMApp.get().getOldIssuesAutoDeleteDays() - 1)));
                changed = true;
            }
        }

        @Override
        public void viewWillAppear() {
            super.viewWillAppear();
            changed = false;
            // Records this screen so onCreateView can push it again after recreation.
            getMainActivity().setLastSettingsViewController("stateAutoDeleteOldIssuesView");
        }

        @Override
        public void viewWillDisappear() {
            super.viewWillDisappear();
        }

    }

    /**
     * Push settings screen: the news switch is backed by a SwitchesState loaded from
     * PushSettingsManager, and the new-issue switch by a local PushManager channel subscription.
     */
    class PushSettingView extends ViewController
            implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
            PushSettingsManager.SwitchesStateListener, BlockingProgressHost {
        private View rootView;
        private View backButton;
        /**
         * While above zero, each onCheckedChanged call uses up one and is dropped without changing
         * the subscription.
         */
        protected int ignoredChanges = 0;
        protected SwitchCompat newsSwitch, newIssueSwitch;
        private View loadingView;
        /**
         * Last state delivered by PushSettingsManager; null until the first onSwitchesState call.
         */
        private PushSettingsManager.SwitchesState state;

        /**
         * Writes the news switch into the in-app field of the loaded state and saves it, with this
         * screen as both result listener and progress host.
         */
        private CompoundButton.OnCheckedChangeListener pushToggleListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Toggles before the state has loaded are ignored, so nothing is saved without a
                // server state to change.
                if (state != null)
                    state.setState_INAPP(isChecked).saveState(PushSettingView.this, PushSettingView.this);
            }
        };


        /**
         * Only the news switch gets its listener here; the new-issue switch gets one in
         * viewDidAppear, after its stored value has been applied.
         */
        public PushSettingView(Context context) {
            super(context);
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.sett_push, null);
            backButton = rootView.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);
            loadingView = rootView.findViewById(R.id.loadingView);
            newIssueSwitch = (SwitchCompat) rootView.findViewById(R.id.pushNewIssueSwitch);
            newsSwitch = (SwitchCompat) rootView.findViewById(R.id.pushNewsSwitch);
            newsSwitch.setOnCheckedChangeListener(pushToggleListener);
        }

        @Override
        public void onSwitchesState(final PushSettingsManager.SwitchesState p4pState) {
            // The listener is removed around setChecked so showing the loaded value does not
            // trigger a save of the same value.
            state = p4pState;
            newsSwitch.setOnCheckedChangeListener(null);
            // Only an in-app value of 1 counts as on; 0 and -1 both show the switch off.
            newsSwitch.setChecked(state.getState_INAPP() == 1);
            newsSwitch.setOnCheckedChangeListener(pushToggleListener);
            // When loading failed, a message is shown; after OK the switch is disabled if the
            // in-app value is -1 and enabled for any other value.
            if (!p4pState.statusOk())
                getMainActivity().showMsgOkDialog(0, R.string.popPushSettingFailedOnConnection, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (p4pState.getState_INAPP() == -1)
                            newsSwitch.setEnabled(false);
                        else
                            newsSwitch.setEnabled(true);
                    }
                });
        }

        @Override
        public View getMainView() {
            return rootView;
        }

        @Override
        public void hideBlockingProgressDialog() {
            // The blocking progress is shown as an overlay view in this screen rather than as a
            // dialog; this hides it.
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (ignoredChanges > 0) {
                --ignoredChanges;
                return;
            }
            // Only the new-issue switch is handled here; the news switch has its own listener.
            if (buttonView == newIssueSwitch) {
                // Changes the local channel subscription; the sync request runs when the screen is
                // left.
                PushManager.get().getChannel(MMApp.get().getChannelNewIssue()).setSubscribed(isChecked);
            }
        }

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                getNavigationController().popView(true);
                getMainActivity().setLastSettingsViewController(null);
            }
        }

        @Override
        public void showBlockingProgressDialog() {
            // Shows the in-screen loading overlay while PushSettingsManager works.
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void viewDidAppear() {
            super.viewDidAppear();
            // Starts loading the switch state; the answer arrives later in onSwitchesState, with
            // loading shown through this screen's progress methods.
            PushSettingsManager.get().getSwitchesState(this, this);
            // Reads the stored subscription of the new-issue channel and shows it on the switch.
            newIssueSwitch.setEnabled(true);
            boolean newIssueState = PushManager.get().getChannel(MMApp.get().getChannelNewIssue()).isSubscribedSaved();
            boolean newsState = PushManager.get().getChannel(MMApp.get().getChannelNews())
                    .isSubscribedSaved();

            newIssueSwitch.setChecked(newIssueState);
            // On the first appearance the stored value is applied before this listener exists, so
            // it is not sent back as a change.
            newIssueSwitch.setOnCheckedChangeListener(this);

            // A preference flag makes this block run only once per installation; commit writes the
            // flag synchronously.
            if (!App.getPreferences().getBoolean("shared_pref_InitialPushTracked", false)) {
                newIssueSwitch.isChecked();
                App.editPreferences().putBoolean("shared_pref_InitialPushTracked", true).commit();
            }
        }

        @Override
        public void viewWillAppear() {
            super.viewWillAppear();
            // Records this screen so onCreateView can push it again after recreation.
            getMainActivity().setLastSettingsViewController("statePushSettingsView");
        }

        @Override
        public void viewWillDisappear() {
            super.viewWillDisappear();
            // Channel changes made with setSubscribed while this screen was open are handed to
            // requestSync when it is left.
            PushManager.get().requestSync();
        }

    }

    /**
     * List adapter whose rows are fixed in the constructor: texts for active subscriptions first,
     * then single issues the user may open, sorted by issue id.
     */
    class ActiveAbosAdapter extends BaseAdapter {

        private Context context;
        /**
         * One HTML-parsed row per list entry; getCount and getView read only this list.
         */
        private List<Spanned> items;
        private String title;
        private String format;
        private int layoutRes;

        /**
         * titleStrId is the template passed to the subscription texts and fmtStrId the format for
         * single-issue rows, which gets the title and the date.
         */
        public ActiveAbosAdapter(Context context, int layoutRes, int titleStrId, int fmtStrId) {
            items = new ArrayList<Spanned>();

            this.context = context;

            title = context.getString(titleStrId);
            format = context.getString(fmtStrId);
            this.layoutRes = layoutRes;

            AppState state = App.get().getState().getAppState();
            AboModel abo = App.get().abo();

            List<ExternalAbo> exAbos = ExternalAbo.getExternalAbos();

            List<Issue> allIssues = state.getIssues();
            // Keyed by issue id, so an issue found both through the external subscription and
            // through the subscription references appears only once.
            SparseArray<Issue> issues = new SparseArray<Issue>();
            // Only the first external subscription is checked, and it must also be an
            // SsoEntitlementCheck or the cast fails; with none, or no issue list, this step adds
            // nothing.
            if (exAbos.size() > 0 && allIssues != null) {
                ExternalAbo eabo = (ExternalAbo) exAbos.get(0);
                for (Issue i : allIssues) {
                    if (((SsoEntitlementCheck) eabo).hasDocAccess(i))
                        issues.put(i.getId(), i);
                }
            }

            // Adds every issue referenced by the subscription model; references whose issue is not
            // in the app state are skipped.
            for (AboModel.AboIssueRef aboIssueRef : abo.getAboIssueRefs()) {
                Issue issue = state.getIssue(aboIssueRef.getIssueId());
                if (issue != null)
                    issues.put(issue.getId(), issue);
            }

            // Copies the ids out and sorts them so rows come in ascending id order; for example
            // ids 42 and 7 give rows for 7, then 42.
            int count = issues.size();
            int[] keys = new int[count];
            for (int i = 0; i < count; i++)
                keys[i] = issues.keyAt(i);
            Arrays.sort(keys);

            // Subscription texts come first, built for the current user id with the "dd.MM.yyyy"
            // date pattern; each one is parsed as HTML.
            List<String> aboNames = abo.getActiveAboTexts(DeviceIdentity.get().getUserId(), title, null, null, "dd.MM.yyyy");
            for (String aboName : aboNames) {
                items.add(Html.fromHtml(aboName));
            }

            // single issues
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            // Adds one row per collected issue except those MMApp classifies as Beilagen or
            // Prospekte, with the date formatted as "dd.MM.yyyy".
            for (int i = 0; i < count; i++) {
                Issue issue = issues.get(keys[i]);
                if (!(MMApp.get().isBeilagen(issue) || MMApp.get().isProspekte(issue))) {
                    String dateStr = df.format(issue.getDate());
                    items.add(Html.fromHtml(String.format(format, issue.getTitle(), dateStr)));
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id because rows have no own identifier.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView result;
            // Reuses a recycled row when given one; the layout resource must inflate to a
            // TextView, since both paths cast to it.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                result = (TextView) inflater.inflate(layoutRes, parent, false);
            } else
                result = (TextView) convertView;

            // Sets the text as SPANNABLE so the HTML formatting from fromHtml is kept.
            result.setText(items.get(position), TextView.BufferType.SPANNABLE);

            return result;
        }
    }

    /**
     * Screen that shows the list built by ActiveAbosAdapter; it has no state of its own beyond the
     * list view.
     */
    class ActiveAbosView extends ViewController
            implements View.OnClickListener {
        View rootView;
        View backButton;
        ListView activeAbosList;

        public ActiveAbosView(Context context) {
            super(context);
            rootView = LayoutInflater.from(context).inflate(R.layout.sett_active_abos, null);
            backButton = rootView.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);
            activeAbosList = (ListView) rootView.findViewById(R.id.settActiveAbosListView);
        }

        /**
         * Sets a new adapter each time, so the list reflects the subscriptions and issues known at
         * the moment the screen is opened.
         */
        public void fillAbosList() {
            activeAbosList.setAdapter(new ActiveAbosAdapter(getContext(),
                    R.layout.active_abo_list_item, R.string.activeAboTemplate, R.string.activeSingleIssueTemplate));
        }

        @Override
        public View getMainView() {
            return rootView;
        }

        @Override
        public void onClick(View v) {
            // Pops back to the menu; unlike the other screens it stores no state for recreation.
            if (v == backButton)
                getNavigationController().popView(true);
        }

    }

    /**
     * Screen for registering this device under an app id, mailing the current id, and
     * unregistering this device or all devices; every network action shows the activity's blocking
     * progress and the matching callback hides it.
     */
    class AppIdView extends ViewController
            implements View.OnClickListener, AppIdRegisterTask.Listener, AppIdUnregisterTask.AppIdListener,
            AppIdUnregisterAllTask.Listener {
        View rootView;
        View backButton;
        TextView currentIdText;
        EditText idEdit;
        View registerButton;
        View sendByMailButton;
        View unregisterButton;
        View unregisterAllButton;

        public AppIdView(Context context) {
            super(context);
            rootView = LayoutInflater.from(context).inflate(R.layout.sett_appid, null);
            backButton = rootView.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);
            currentIdText = (TextView) rootView.findViewById(R.id.settAppIdCurrAppIdTextView);
            idEdit = (EditText) rootView.findViewById(R.id.settAppIdEdit);
            registerButton = rootView.findViewById(R.id.settAppIdRegisterButton);
            registerButton.setOnClickListener(this);
            sendByMailButton = rootView.findViewById(R.id.settAppIdSendByMailButton);
            sendByMailButton.setOnClickListener(this);
            unregisterButton = rootView.findViewById(R.id.settAppIdUnregisterButton);
            unregisterButton.setOnClickListener(this);
            unregisterAllButton = rootView.findViewById(R.id.settAppIdUnregisterAllButton);
            unregisterAllButton.setOnClickListener(this);
        }

        @Override
        public void appIdUnregisterCompleted(boolean success) {
            // Hides the progress that the confirm dialog showed before starting the task, and
            // clears the entry field whether or not the call succeeded.
            getMainActivity().hideBlockingProgressDialog();
            idEdit.clearComposingText();
            idEdit.setText("");
            if (success) {
                // After a successful unregister, the id is read again from DeviceIdentity instead of
                // keeping the old text.
                currentIdText.setText(DeviceIdentity.get().getAppId());
                getMainActivity().showMsgOkDialog(0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);
                App.get().fireDocAccessUpdated();
            }
        }

        @Override
        public void appIdUnregisterAllCompleted(boolean success) {
            // Same as the single unregister, but the shown id is left unchanged and only a success
            // message is added.
            getMainActivity().hideBlockingProgressDialog();
            idEdit.clearComposingText();
            idEdit.setText("");
            if (success) {
                getMainActivity().showMsgOkDialog(0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
            }
        }

        @Override
        public void onAppIdRegistered(ServerApi.AppIdResult result) {
            getMainActivity().hideBlockingProgressDialog();
            // A null result means the request did not complete and shows the connection-failed
            // message.
            if (result == null)
                getMainActivity().showMsgOkDialog(0, R.string.errorConnectionFailed, R.string.OK, null);
            else if (result.success) {
                // On success the field is cleared and the id the server returned is shown as the
                // current one before the access update is fired.
                idEdit.clearComposingText();
                idEdit.setText("");
                currentIdText.setText(result.appId);
                getMainActivity().showMsgOkDialog(0, R.string.settAppIdDeviceRegisterSuccess, R.string.OK, null);
                App.get().fireDocAccessUpdated();
            } else
                getMainActivity().showMsgOkDialog(0, R.string.settAppIdDeviceRegisterFailed, R.string.OK, null);
        }

        @Override
        public View getMainView() {
            return rootView;
        }

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                getNavigationController().popView(true);
                // Also hides the keyboard, which may still be open from the id field.
                getMainActivity().hideKeyboard(rootView);
            } else if (v == sendByMailButton) {
                String subject = getMainActivity().getString(R.string.settAppIdSendByMailSubject);
                // The mail body is formatted with the current app id.
                String body = getMainActivity().getString(R.string.settAppIdSendByMailBody, DeviceIdentity.get().getAppId());
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                // The recipient list holds one empty string, so the mail app opens with no address
                // filled in.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                // When no app handles mailto, startActivity throws ActivityNotFoundException and a
                // message is shown instead.
                try {
                    getMainActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    getMainActivity().showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
                }
            } else if (v == registerButton) {
                // Without network the click is ignored here.
                if (getMainActivity().noNetwork())
                    return;
                String appId = idEdit.getText().toString();
                // Ids shorter than 10 characters are rejected without a server call; for example a
                // 9-character entry shows the too-short message.
                if (appId.length() < 10) {
                    getMainActivity().showMsgOkDialog(0, R.string.settAppIdEnterIdTooShort, 0, null);
                } else {
                    getMainActivity().showBlockingProgressDialog();
                    new AppIdRegisterTask(appId, this).execute((Void) null);
                }
            } else if (v == unregisterButton) {
                if (getMainActivity().noNetwork())
                    return;
                // Asks for confirmation first; the task starts only on Yes, and No just closes the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
                builder.setMessage(R.string.settAppIdSureUnregisterDevice);
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().showBlockingProgressDialog();
                        // Unregisters the id currently held by DeviceIdentity, not the text in the
                        // entry field.
                        new AppIdUnregisterTask(DeviceIdentity.get().getAppId(), AppIdView.this).execute((Void) null);
                    }
                };
                builder.setPositiveButton(R.string.yes, ok);
                builder.setNegativeButton(R.string.no, null);
                builder.create().show();
            } else if (v == unregisterAllButton) {
                if (getMainActivity().noNetwork())
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
                builder.setMessage(R.string.settAppIdSureUnregisterAllDevices);
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().showBlockingProgressDialog();
                        // Passes this device's current id; the task's result arrives in
                        // appIdUnregisterAllCompleted.
                        new AppIdUnregisterAllTask(DeviceIdentity.get().getAppId(), AppIdView.this).execute((Void) null);
                    }
                };
                builder.setPositiveButton(R.string.yes, ok);
                builder.setNegativeButton(R.string.no, null);
                builder.create().show();
            }
        }
    }


    /**
     * Screen for entering a coupon code; both the send button and the keyboard's send action lead
     * to redeemCoupon on the fragment.
     */
    class RedeemCouponView extends ViewController
            implements View.OnClickListener, TextView.OnEditorActionListener {
        View rootView;
        View backButton;
        EditText codeEdit;
        View sendButton;

        public RedeemCouponView(Context context) {
            super(context);
            rootView = LayoutInflater.from(context).inflate(R.layout.sett_redeem_coupon, null);
            backButton = rootView.findViewById(R.id.backBtn);
            backButton.setOnClickListener(this);
            codeEdit = (EditText) rootView.findViewById(R.id.couponRedeemAboCodeEdit);
            codeEdit.setOnEditorActionListener(this);
            sendButton = rootView.findViewById(R.id.couponRedeemSendButton);
            sendButton.setOnClickListener(this);
        }

        @Override
        public View getMainView() {
            return rootView;
        }

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // Pops the screen, clears the stored state so recreation opens the root menu, and
                // hides the keyboard left from the code field.
                getNavigationController().popView(true);
                getMainActivity().setLastSettingsViewController(null);
                getMainActivity().hideKeyboard(rootView);
            } else if (v == sendButton) {
                // Only the button path checks the network before redeeming.
                if (getMainActivity().noNetwork())
                    return;
                // Passes the button; redeemCoupon finds the code field through its root view.
                redeemCoupon(v);
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the send action redeems and is consumed; any other action returns false and
            // gets the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                redeemCoupon(v);
                return true;
            }
            return false;
        }

        @Override
        public void viewWillAppear() {
            super.viewWillAppear();
            // Records this screen so onCreateView can push it again after recreation.
            getMainActivity().setLastSettingsViewController("stateCodeRedeemView");
        }
    }

    /**
     * Root menu: each option row sends its click to onClick, which either pushes a sub-screen,
     * opens another screen of the main activity, or starts an external view; login state and the
     * hit-count indicator are refreshed from events and whenever the menu appears.
     */
    class MainSettingsView extends ViewController
            implements View.OnClickListener, EventListener, NestedScrollView.OnScrollChangeListener {
        View mView;
        PushSettingView mPushSettingView;
        RedeemCouponView mRedeemCoupon;
        ActiveAbosView mActiveAbos;
        AppIdView mAppIdView;
        AutoDeleteOldIssuesView mAutoDeleteOldIssuesView;
        TextView mLogoutOpt;
        TextView mDeleteAccountBtn;
        View mCouponOpt;
        View mRegionsOpt;
        View mActivAbosOpt;
        View mPushOpt;
        View mAutoRemoveOldIssuesOpt;
        View mAppIdOpt;
        View mGooglePlaySubscriptions;
        View mRestoreOpt;
        View mHelpTutorialOpt;
        View mImpressumOpt;
        View mDatenschutzOpt;
        View mConsentSettings;
        View mAGB;
        View mKontaktOpt;
        View mHelloMsgs;
        View mInappMsgs;
        View mLicensesBtn;
        TextView mKioskBtn;
        TextView mDownloadsBtn;
        TextView mNewsTickerBtn;
        View mThemenMonitorBtn;
        TextView mThemenMonitorIndicator;
        TextView mLoginBtn;
        View mLastDivider;
        View mSettingsLogo;
        View mSettingsBottomArrow;
        NestedScrollView mMainScrollView;
        /**
         * Reused Rect for visibility checks in onScrollChange; created on the first scroll event.
         */
        Rect scrollBounds = null;

        public MainSettingsView(Activity activity) {
            super(activity);
            // Every option row gets this view as its click listener; some rows are then hidden
            // depending on configuration and device type.
            mView = LayoutInflater.from(activity).inflate(R.layout.settings_main, null);

            // LOGIN / LOGOUT
            mLogoutOpt = mView.findViewById(R.id.settMainLoginBtn);
            mLogoutOpt.setOnClickListener(this);
            mDeleteAccountBtn = mView.findViewById(R.id.settDeleteAccountBtn);
            mDeleteAccountBtn.setOnClickListener(this);

            // COUPON
            mCouponOpt = mView.findViewById(R.id.settMainCouponBtn);
            mCouponOpt.setOnClickListener(this);

            // REGIONS
            mRegionsOpt = mView.findViewById(R.id.settMainRegionBtn);
            mRegionsOpt.setOnClickListener(this);
            // The regions option is hidden when MMApp reports a single region.
            if (MMApp.get().singleRegion())
                mRegionsOpt.setVisibility(View.GONE);

            // ACTIVE ABOS
            mActivAbosOpt = mView.findViewById(R.id.settMainActiveAbosBtn);
            mActivAbosOpt.setOnClickListener(this);

            // PUSH
            mPushOpt = mView.findViewById(R.id.settMainPushBtn);
            mPushOpt.setOnClickListener(this);

            // AUTOREMOVE OLD ISSUES
            mAutoRemoveOldIssuesOpt = mView.findViewById(R.id.settMainAutoremoveOldIssuesBtn);
            mAutoRemoveOldIssuesOpt.setOnClickListener(this);

            // APP ID
            mAppIdOpt = mView.findViewById(R.id.settMainAppIdBtn);
            mAppIdOpt.setOnClickListener(this);
            // The app-id row is hidden regardless of configuration.
            mAppIdOpt.setVisibility(View.GONE);

            mGooglePlaySubscriptions = mView.findViewById(R.id.settMainGooglePlaySubscriptionBtn);
            mGooglePlaySubscriptions.setOnClickListener(this);

            // RESTORE
            mRestoreOpt = mView.findViewById(R.id.settMainRestoreBtn);
            mRestoreOpt.setOnClickListener(this);

            // HELP TUTORIAL
            mHelpTutorialOpt = mView.findViewById(R.id.settMainHelpBtn);
            mHelpTutorialOpt.setOnClickListener(this);

            // IMPRESSUM
            mImpressumOpt = mView.findViewById(R.id.settMainImpressumBtn);
            mImpressumOpt.setOnClickListener(this);

            // DATENSCHUTZ
            mDatenschutzOpt = mView.findViewById(R.id.settMainDatenschutzBtn);
            mDatenschutzOpt.setOnClickListener(this);

            // Consent settings
            mConsentSettings = mView.findViewById(R.id.settMainConsentSettings);
            mConsentSettings.setOnClickListener(this);

            // AGB
            mAGB = mView.findViewById(R.id.settMainAGBBtn);
            mAGB.setOnClickListener(this);

            // KONTAKT
            mKontaktOpt = mView.findViewById(R.id.settMainKontaktBtn);
            mKontaktOpt.setOnClickListener(this);

            // The push option is hidden when the App reports the AMAZON_KINDLE flag.
            if (App.get().AMAZON_KINDLE()) {
                mPushOpt.setVisibility(View.GONE);
            } else {
                mPushOpt.setOnClickListener(this);
            }

            // HELLO MESSAGES
            mHelloMsgs = mView.findViewById(R.id.settMainHelloMsgBtn);
            mHelloMsgs.setOnClickListener(this);
            // Starts hidden; the hello and in-app message rows are later handled by the main
            // activity's setup calls at the end of this constructor, on evAppInitDone and in
            // viewWillAppear.
            mHelloMsgs.setVisibility(View.GONE);

            // INAPP MESSAGES
            mInappMsgs = mView.findViewById(R.id.settMainInappMsgBtn);
            mInappMsgs.setOnClickListener(this);

            // Licenses
            mLicensesBtn = mView.findViewById(R.id.settLicensesBtn);
            mLicensesBtn.setOnClickListener(this);

            // KIOSK / DOWNLOADS / NEWSTICKER / THEMENAGENT
            mKioskBtn = (TextView) mView.findViewById(R.id.menu_btn_kiosk);
            mKioskBtn.setOnClickListener(this);
            mDownloadsBtn = (TextView) mView.findViewById(R.id.menu_btn_donwloads);
            mDownloadsBtn.setOnClickListener(this);
            mNewsTickerBtn = (TextView) mView.findViewById(R.id.menu_btn_pfalzticker);
            mNewsTickerBtn.setOnClickListener(this);

            mThemenMonitorBtn = mView.findViewById(R.id.menu_btn_themenagent);
            mThemenMonitorBtn.setOnClickListener(this);
            mThemenMonitorIndicator = (TextView) mView.findViewById(R.id.menu_btn_themenagent_indicator);
            // The topic-monitor button and its hit indicator are shown only when MMApp uses XML
            // articles.
            if (!MMApp.get().useXmlArticles()) {
                mThemenMonitorBtn.setVisibility(View.GONE);
                mThemenMonitorIndicator.setVisibility(View.GONE);
            }

            mLoginBtn = (TextView) mView.findViewById(R.id.settMainLoginStateInfo);
            mLoginBtn.setOnClickListener(this);

            mLastDivider = mView.findViewById(R.id.settLastDivider);

            mSettingsLogo = mView.findViewById(R.id.menu_settings_logo);
            // On smartphones the logo is hidden; elsewhere tapping it goes to the home screen.
            if (isSmartphone())
                mSettingsLogo.setVisibility(View.GONE);
            else
                mSettingsLogo.setOnClickListener(this);

            mSettingsBottomArrow = mView.findViewById(R.id.menu_arrow_bottom_container);
            mMainScrollView = (NestedScrollView) mView.findViewById(R.id.menu_scrollview);

            // On tablets the bottom arrow is hidden and scrolling is not tracked; on other devices
            // onScrollChange decides when the arrow shows.
            if (isTablet()) {
                mSettingsBottomArrow.setVisibility(View.GONE);
            } else
                mMainScrollView.setOnScrollChangeListener(this);

            // These five events are handled in uiEvent, which refreshes login state or message-row
            // visibility.
            EventBus.register("evDocAccessUpdated", this);
            EventBus.register("evAppInitDone", this);
            EventBus.register("evSsoUserInfoUpdated", this);
            EventBus.register("evSsoStateChanged", this);
            EventBus.register("EV_NEW_TM_HITS_COUNT", this);

            // Sets the login, logout and indicator rows before the menu is first shown.
            refreshState();

            // Errors from the activity's message-row setup are swallowed so they cannot stop the
            // menu from being built.
            try {
                getMainActivity().setupHelloMessageBtnVisibility(mView, R.id.settMainHelloMsgBtn, View.GONE);
                getMainActivity().setupInappMessageBtnVisibility(mView, R.id.settMainInappMsgBtn, View.GONE);
            } catch (Throwable t) {
            }
        }

        /**
         * Creates the screen once but refills its list on every call, so reopening shows current
         * data.
         */
        protected ViewController getActiveAbosView() {
            if (mActiveAbos == null)
                mActiveAbos = new ActiveAbosView(getContext());

            mActiveAbos.fillAbosList();

            return mActiveAbos;
        }

        /**
         * Refreshes the shown id from DeviceIdentity on every call, since it may have changed
         * since the last visit.
         */
        protected ViewController getAppIdView() {
            if (mAppIdView == null)
                mAppIdView = new AppIdView(getContext());
            mAppIdView.currentIdText.setText(DeviceIdentity.get().getAppId());
            return mAppIdView;
        }

        /**
         * Created once and reused, so the screen keeps its view and switch positions between
         * visits.
         */
        protected ViewController getAutoDeleteOldIssuesView() {
            if (mAutoDeleteOldIssuesView == null)
                mAutoDeleteOldIssuesView = new AutoDeleteOldIssuesView(getContext());
            return mAutoDeleteOldIssuesView;
        }

        @Override
        public View getMainView() {
            return mView;
        }

        /**
         * Created once and reused; its listener wiring in viewDidAppear runs on each visit.
         */
        protected ViewController getPushSettingView() {
            if (mPushSettingView == null)
                mPushSettingView = new PushSettingView(getContext());
            return mPushSettingView;
        }

        protected ViewController getRedeemCouponView() {
            if (mRedeemCoupon == null)
                mRedeemCoupon = new RedeemCouponView(getContext());
            return mRedeemCoupon;
        }

        @Override
        public void onClick(View v) {
            if (v == mLogoutOpt) {
                // Logout asks for confirmation; on confirm it logs out the active external
                // subscription, fires the access update and tracks the logout.
                new AlertDialog.Builder(getMainActivity())
                        .setTitle(R.string.logoutConfirmationDialogTitle)
                        .setMessage(getString(R.string.logoutConfirmationDialog))
                        .setPositiveButton(getString(R.string.logoutConfirmationDialogConfirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        MMApp.get().getActiveExtAbo().logout();
                                        App.get().fireDocAccessUpdated();
                                        App.get().p4pTracking().trackExternalAboLogout(true);
                                    }
                                }
                        )
                        .setNegativeButton(getString(R.string.logoutConfirmationDialogCancel), null)
                        .show();
            } else if (v == mDeleteAccountBtn) {
                // Opens the configured account-deletion address with ACTION_VIEW, which hands it
                // to an external app such as a browser.
                String url = MMApp.get().getState().getConfig().getUrl("accountDeleteUrl");
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                startActivity(intent);
            } else if (v == mLoginBtn) {
                getMainActivity().showLoginFragment(false);
            } else if (v == mCouponOpt) {
                ((RedeemCouponView) getRedeemCouponView()).codeEdit.setText("");
                getNavigationController().pushView(getRedeemCouponView(), true);
            } else if (v == mRegionsOpt) {
                getMainActivity().showRegionsFragment(false);
            } else if (v == mActivAbosOpt) {
                getNavigationController().pushView(getActiveAbosView(), true);
            } else if (v == mPushOpt) {
                getNavigationController().pushView(getPushSettingView(), true);
            } else if (v == mAutoRemoveOldIssuesOpt) {
                getNavigationController().pushView(getAutoDeleteOldIssuesView(),true);
            } else if (v == mAppIdOpt) {
                getNavigationController().pushView(getAppIdView(), true);
            } else if (v == mGooglePlaySubscriptions) {
                // Opens the store's subscription-management page in an external app.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
                startActivity(intent);
            } else if (v == mRestoreOpt) {
                // Without network the restore is not started.
                if (getMainActivity().noNetwork())
                    return;

                // The fragment is passed as the task's listener, so results go to the fragment and
                // not to this view.
                new RestoreTask(SettingsFragment.this, getMainActivity())
                        .execute(true);
            } else if (v == mHelpTutorialOpt) {
                getMainActivity().showInappWebView("TutorialUrl");
            } else if (v == mImpressumOpt) {
                getMainActivity().showInappWebView(MMApp.get().getState().getConfig().getUrl("impressumUrl"));
            } else if (v == mDatenschutzOpt) {
                getMainActivity().showInappWebView(MMApp.get().getState().getConfig().getUrl("privacyUrl"));
            } else if (v == mConsentSettings) {
                ConsentManager.instance.loadPrivacyManager(requireActivity());
            } else if (v == mAGB) {
                getMainActivity().showInappWebView(MMApp.get().getState().getConfig().getUrl("termsOfUseUrl"));
            } else if (v == mKontaktOpt) {
                getMainActivity().launchFeedbackEmail();
            } else if (v == mHelloMsgs) {
                getMainActivity().layoutShowAllHelloMessages(mHelloMsgs);
            } else if (v == mInappMsgs) {
                getMainActivity().layoutShowAllInappMessages(mInappMsgs);
            } else if (v == mLicensesBtn) {
                ActivityUtil.showLicenses(getMainActivity());
            } else if (v == mKioskBtn) {
                getMainActivity().gotoHomeFragment();
                getMainActivity().closeDrawerMenu();
            } else if (v == mDownloadsBtn) {
                getMainActivity().gotoDownloadsFragment(null);
                getMainActivity().closeDrawerMenu();
            } else if (v == mNewsTickerBtn) {
                // The news-ticker option only closes the drawer.
                getMainActivity().closeDrawerMenu();
            } else if (v == mThemenMonitorBtn) {
                getMainActivity().gotoThemenFragment();
                getMainActivity().closeDrawerMenu();
            } else if (v == mSettingsLogo) {
                getMainActivity().gotoHomeFragment();
                getMainActivity().closeDrawerMenu();
            }
        }

        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // Ignores scroll events from any other scroll view.
            if (v != mMainScrollView)
                return; // only listening to this one

            // The Rect is filled once from the logout row and later overwritten by
            // getLocalVisibleRect.
            if (scrollBounds == null) {
                scrollBounds = new Rect();
                mLogoutOpt.getHitRect(scrollBounds);
            }

            View view;
            // The anchor is the logout row while it is visible, otherwise the licenses button.
            if (mLogoutOpt != null && mLogoutOpt.getVisibility() == View.VISIBLE)
                view = mLogoutOpt;
            else
                view = mLicensesBtn;


            // Hides the bottom arrow once any part of the anchor row is on screen, and shows it
            // again while the anchor is scrolled out of view.
            if (view.getLocalVisibleRect(scrollBounds)) {
                if (view.getLocalVisibleRect(scrollBounds)) {
                    scrollBounds.height();
                    view.getHeight();
                }
                mSettingsBottomArrow.setVisibility(View.GONE);
            } else
                mSettingsBottomArrow.setVisibility(View.VISIBLE);

        }

        protected void refreshState() {
            // Does nothing before the views are bound or while the fragment is not attached.
            if (mLogoutOpt == null || !isAdded())
                return;
            try {
                // Logged out: logout and delete-account are hidden and the login row is an enabled
                // button with an arrow. Logged in: both are shown and the login row shows the user
                // name through an HTML template, without arrow and disabled.
                if (!MMApp.get().ssoLoggedIn()) {
                    mLogoutOpt.setVisibility(View.GONE);
                    mDeleteAccountBtn.setVisibility(View.GONE);
                    mLoginBtn.setText(R.string.extAboLogin);
                    mLoginBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sett_login_arrow, 0);
                    mLoginBtn.setEnabled(true);
                } else {

                    mLogoutOpt.setVisibility(View.VISIBLE);
                    mLogoutOpt.setText(R.string.extAboLogout);
                    mDeleteAccountBtn.setVisibility(View.VISIBLE);
                    if (mLoginBtn != null) {
                        String s = MMApp.get().getActiveExtAbo().getUserName();
                        mLoginBtn.setText(Html.fromHtml(getString(R.string.extAboStateInfo, s)));
                        mLoginBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        mLoginBtn.setEnabled(false);
                    }
                }
                // When MMApp hides login options, both the logout and login rows are hidden
                // whatever the login state.
                if (MMApp.get().hideLoginOptions()) {
                    mLogoutOpt.setVisibility(View.GONE);
                    mLoginBtn.setVisibility(View.GONE);
                }
            } catch (Throwable t) {
            }

            // Errors in the login block are swallowed, so the hit indicator below is still
            // updated.
            if (TMGSManager.get() != null) {
                // update new hits indicator
                int n = TMGSManager.get().getTmNewHitsCount();
                // Zero hides the indicator with INVISIBLE, which keeps its space in the layout;
                // any other count, such as 3, is shown as "3".
                if (n == 0)
                    mThemenMonitorIndicator.setVisibility(View.INVISIBLE);
                else {
                    mThemenMonitorIndicator.setText(Integer.toString(n));
                    mThemenMonitorIndicator.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public boolean uiEvent(String eventID, Object data) {
            // Events arriving while the fragment is not attached are not handled and return false.
            if (!isAdded())
                return false;
            // Access changes and the sign-in or hit-count events all lead to refreshState; app
            // init only rechecks the message rows.
            if (eventID.equalsIgnoreCase("evDocAccessUpdated"))
                refreshState();
            else if (eventID.equalsIgnoreCase("evAppInitDone")) {
                getMainActivity().setupHelloMessageBtnVisibility(mView, R.id.settMainHelloMsgBtn, View.GONE);
                getMainActivity().setupInappMessageBtnVisibility(mView, R.id.settMainInappMsgBtn, View.GONE);
            } else if (eventID.equalsIgnoreCase("evSsoUserInfoUpdated")
                    || eventID.equals("evSsoStateChanged")
                    || eventID.equalsIgnoreCase("EV_NEW_TM_HITS_COUNT"))
                refreshState();

            // Returns the attachment state again after handling the event.
            return isAdded();
        }

        @Override
        public void viewWillAppear() {
            super.viewWillAppear();

            // Each time the menu comes back into view, the message rows and login state are
            // rebuilt, for example after returning from the login screen; setup errors are
            // swallowed.
            try {
                getMainActivity().setupHelloMessageBtnVisibility(mView, R.id.settMainHelloMsgBtn, View.GONE);
                getMainActivity().setupInappMessageBtnVisibility(mView, R.id.settMainInappMsgBtn, View.GONE);
            } catch (Throwable t) {
            }
            refreshState();
        }

    }
}
