package com.obnomex.p4p.compat;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments, on the androidx Fragment.
 */
public abstract class CompatFragment extends Fragment {
}
