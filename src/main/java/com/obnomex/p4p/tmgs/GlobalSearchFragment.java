package com.obnomex.p4p.tmgs;

/**
 * The search over all issues on the device, opened full screen by the app
 * (TmgsAppCallback.showSearchFragment); a TmgsSearchFragment in GLOBAL_SEARCH mode.
 */
public class GlobalSearchFragment extends TmgsSearchFragment {
}
