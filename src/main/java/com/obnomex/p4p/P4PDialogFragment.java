/*
 * Base dialog fragment with small UI helpers: a shared click listener that dismisses the dialog, a
 * check for whether UI events should be handled, keyboard hiding, and visibility setters for child
 * views found by id.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.CompatDialogFragment;

public class P4PDialogFragment extends CompatDialogFragment {
	
	private View.OnClickListener mDismissFragmentOnClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

    public P4PDialogFragment() {
        super();
    }
    
	public P4PActivity getP4PActivity() {
		return (P4PActivity)getActivity();
	}

	/**
	 * True only while resumed and not being removed, so callbacks that arrive during teardown can
	 * be ignored.
	 */
	public boolean canHandleUIEvent() {
		return isResumed() && !isRemoving();
	}
	
	public void addDismissBtn(View anchor, int id) {
		// A missing id leaves v null; the resulting exception is swallowed, so the call quietly
		// does nothing.
		try {
			View v = anchor.findViewById(id);
			v.setOnClickListener(mDismissFragmentOnClickHandler);
		} catch(Throwable t) {}
	}

	public void runOnUiThread(Runnable action) {
		// Requires the fragment to be attached, since getActivity() is dereferenced directly.
		getActivity().runOnUiThread(action);
	}
	
    public void hideKeyboard(View v) {
        try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);
    } catch(Throwable t) {}
    }
    
	public final boolean viewVISIBLE(View parentView, int id) {
		View v = parentView.findViewById(id);
		if (v==null) return false;
		
		v.setVisibility(View.VISIBLE);
		return true;
	}
	
	public final boolean viewINVISIBLE(View parentView, int id) {
		View v = parentView.findViewById(id);
		if (v==null) return false;
		
		v.setVisibility(View.INVISIBLE);
		return true;
	}
	
	public final boolean viewGONE(View parentView, int id) {
		View v = parentView.findViewById(id);
		if (v==null) return false;
		
		v.setVisibility(View.GONE);
		return true;
	}
}
