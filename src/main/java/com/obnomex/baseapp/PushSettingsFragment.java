/*
 * Settings screen with two push switches, shown either as an onboarding step with previous/next
 * buttons or standalone with a close button. The new-issue switch reflects a PushManager channel's
 * saved subscription and writes each change straight back, and a sync is requested on pause. The
 * news switch mirrors an in-app state fetched asynchronously from PushSettingsManager and is saved
 * back through it. This fragment acts as both state listener and progress host, so the loading
 * view shows while requests run. isBoarding and skippedRegions survive recreation through the
 * saved state bundle.
 */
package com.obnomex.baseapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.push.PushSettingsManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.gui.BlockingProgressHost;

import de.berlinerzeitung.areader.R;

public class PushSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, PushSettingsManager.SwitchesStateListener, BlockingProgressHost
{

	protected SwitchCompat newsSwitch;
	protected SwitchCompat newIssueSwitch;
    protected View closeButton;
    protected View nextButton;
    protected View prevButton;
    /**
     * Must be set before onCreateView runs, since it chooses the background, which buttons are
     * shown, and which buttons get click listeners.
     */
    protected boolean isBoarding = false;
    protected boolean skippedRegions = false;
	private PushSettingsManager.SwitchesState pushState;
	private View loadingView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.push_settings, container, false);
		if (isBoarding) {v.setBackgroundResource(R.color.white);}
		closeButton = v.findViewById(R.id.closeBtn);
        nextButton = v.findViewById(R.id.push_btn_next);
        prevButton = v.findViewById(R.id.push_btn_prev);

        newIssueSwitch = (SwitchCompat) v.findViewById(R.id.pushNewIssueSwitch);
		newsSwitch = (SwitchCompat) v.findViewById(R.id.pushNewsSwitch);
		// The news listener is attached here. onSwitchesState detaches it while applying fetched
		// state, so that a programmatic setChecked does not trigger a save.
		newsSwitch.setOnCheckedChangeListener(switchListener);

        if (isBoarding)
        {
            closeButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(this);
            prevButton.setOnClickListener(this);
        }
        else
        {
            closeButton.setOnClickListener(this);
            closeButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
        }
		loadingView = v.findViewById(R.id.loadingView);
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			isBoarding = savedInstanceState.getBoolean("mIsBoarding", false);
            skippedRegions = savedInstanceState.getBoolean("mSkippedRegionsFragment", false);
		}
	}

	@Override
	public void onClick(View v) 
	{
		if(v == closeButton)
			getMainActivity().hideFullscreenFragment();
        else if (v == prevButton)
        {
            // Previous returns to the regions screen unless that step was skipped or there is only
            // one region; in either of those cases it goes to tutorial page 0.
            if (!skippedRegions && !MMApp.get().singleRegion())
                getMainActivity().showRegionsFragment(true);
            else
                getMainActivity().showTutorialFragment(true, 0);
        }
        else if (v == nextButton)
        {
            // Next moves to tutorial page 1 and marks onboarding as done.
            getMainActivity().showTutorialFragment(true, 1);
            MMApp.get().setBoardingDone(true);
        }
	}
	
	
	/**
	 * While positive, each new-issue change event is dropped and the counter drops by one.
	 */
	protected int suppressedCallbacks = 0;
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Starts the asynchronous fetch of the news switch state; the result arrives in
		// onSwitchesState.
		PushSettingsManager.get().getSwitchesState(this, this);
		
        newIssueSwitch.setEnabled(true);
        boolean newIssue = PushManager.get().getChannel(MMApp.get().getChannelNewIssue()).isSubscribedSaved();
        boolean news = PushManager.get().getChannel(MMApp.get().getChannelNews()).isSubscribedSaved();

		// The saved subscription is applied before this fragment is attached as listener, so
		// restoring the switch does not call setSubscribed.
		newIssueSwitch.setChecked(newIssue);
		newIssueSwitch.setOnCheckedChangeListener(this);

        // The first-run flag is written once, and commit stores it synchronously.
        if(!App.getPreferences().getBoolean("shared_pref_InitialPushTracked", false))
		{
			boolean isNewIssueAllowed = newIssueSwitch.isChecked();
			App.editPreferences().putBoolean("shared_pref_InitialPushTracked", true).commit();

		}

		
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
        // Syncs any subscription changes made while the screen was visible.
        PushManager.get().requestSync();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsBoarding", isBoarding);
        outState.putBoolean("mSkippedRegionsFragment", skippedRegions);
    }


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if(suppressedCallbacks > 0)
		{
			--suppressedCallbacks;
			return;
		}
		
		
		if(buttonView == newIssueSwitch)
			PushManager.get().getChannel(MMApp.get().getChannelNewIssue()).setSubscribed(isChecked);
	}



	
	@Override
	public void onSwitchesState(PushSettingsManager.SwitchesState state)
	{
		pushState = state;
		newsSwitch.setOnCheckedChangeListener(null);
		// An in-app state of 1 means checked; every other value leaves the switch unchecked.
		newsSwitch.setChecked(state.getState_INAPP() == 1);
		newsSwitch.setOnCheckedChangeListener(switchListener);
		
		if (!state.statusOk())
        {
            // If the fragment is no longer attached to an activity, no dialog is shown, but the
            // switch keeps the state applied above.
            if(getMainActivity()==null)
                return;
            getMainActivity()
                .showMsgOkDialog(0,
                        R.string.popPushSettingFailedOnConnection, 0,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                // After the user dismisses the error, the news switch is disabled
                                // only when the in-app state is -1.
                                newsSwitch
                                        .setEnabled(state
                                                .getState_INAPP() != -1);
                            }
                        });
        }
	}
	
	private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Changes are ignored until a state has arrived. Saving passes this fragment as both
			// listener and progress host.
			if (pushState != null) pushState.setState_INAPP(isChecked).saveState(PushSettingsFragment.this, PushSettingsFragment.this);
		}
	};


	@Override
	public void showBlockingProgressDialog()
	{
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideBlockingProgressDialog()
	{
		loadingView.setVisibility(View.GONE);
	}
	
	
	

}
