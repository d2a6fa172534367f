/*
 * Base fragment that gives subclasses the hosting MainActivity, the device type from MMApp and the
 * current orientation. Each resume asks the activity for its settings fragment; the returned value
 * is not kept.
 */
package com.obnomex.baseapp;

import android.content.res.Configuration;

import com.obnomex.p4p.P4PFragment;

public class BaseFragment extends P4PFragment
{
    public MainActivity getMainActivity() { return (MainActivity) getActivity(); }
    public boolean isSmartphone() { return MMApp.get().isSmartphone(); }
    public boolean isTablet() { return MMApp.get().isTablet(); }

    public boolean isPortrait()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean handleBackPressed() { return false; }

    @Override
    public void onResume()
    {
        super.onResume();
        getMainActivity().getSettingsFragment();
    }
}
