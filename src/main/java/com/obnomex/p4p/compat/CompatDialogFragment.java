package com.obnomex.p4p.compat;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog fragments, on the androidx DialogFragment.
 */
public abstract class CompatDialogFragment extends DialogFragment {
}
