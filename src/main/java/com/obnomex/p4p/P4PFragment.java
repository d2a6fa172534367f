/*
 * Base fragment with helpers shared by screens. Issue-update popup calls and screen size are
 * delegated to the hosting P4PActivity, and a family of visibility setters changes child views by
 * reference or by id. The single-id setters report whether the view was found. The varargs setters
 * return true whenever any input was given, even if some views are null or missing.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.CompatFragment;
import com.obnomex.p4p.model.Issue;

public class P4PFragment extends CompatFragment {
	
    public P4PFragment() {
		super();
	}
    
	/**
	 * Returns null when detached; the cast throws ClassCastException if the host is not a
	 * P4PActivity.
	 */
	public P4PActivity getP4PActivity() {
		return (P4PActivity)getActivity();
	}

	public boolean canHandleUIEvent() {
		return isResumed() && !isRemoving();
	}

	/**
	 * Passes this fragment along with the issue and extra data; the boolean is the activity's
	 * answer.
	 */
	protected boolean issueUpdatePopupShow(Issue doc, Object extraData) {
		return getP4PActivity().issueUpdatePopupShow(this, doc, extraData);
	}
	
	protected void issueUpdatePopupOnOpen(Issue doc, Object extraData) {
		getP4PActivity().issueUpdatePopupOnOpen(doc, extraData);
	}
	
	protected void issueUpdatePopupOnUpdate(Issue doc, Object extraData) {
		getP4PActivity().issueUpdatePopupOnUpdate(doc, extraData);
	}
	
	
	
	public void runOnUiThread(Runnable action) {
		// Does nothing when detached, so a late background callback posting here won't throw.
		if (getActivity()!=null) getActivity().runOnUiThread(action);
	}
	
    public void hideKeyboard(View v) {
        try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);
    } catch(Throwable t) {}
    }
    
    public int getScreenHeightPx() {
    	return getP4PActivity().getScreenHeightPx();
    }
    
    public int getScreenWidthPx() {
    	return getP4PActivity().getScreenWidthPx();
    }
    
	/**
	 * Java picks this fixed-arity overload for a single id. So viewVISIBLE(root, a) returns false
	 * when a is missing, while viewVISIBLE(root, a, b) goes to the varargs form and returns true
	 * even if neither view exists.
	 */
	public final boolean viewVISIBLE(View parentView, int id) {
		if (parentView==null) return false;
		
		View v = parentView.findViewById(id);
		if (v==null) return false;
		
		v.setVisibility(View.VISIBLE);
		return true;
	}
	
	/**
	 * Null entries are skipped; the result is false only for a null or empty array.
	 */
	public final boolean viewVISIBLE(View... v) {
		if (v==null || v.length==0) return false;
		
		for (int i=0; i < v.length; i++) {
			if (v[i]!=null) v[i].setVisibility(View.VISIBLE);
		}
		
		return true;
	}
	
	public final boolean viewVISIBLE(View parentView, int... id) {
		if (parentView==null || id==null || id.length==0) return false;
		
		for (int i=0; i < id.length; i++) {
			View v = parentView.findViewById(id[i]);
			if (v!=null) v.setVisibility(View.VISIBLE);
		}
		
		return true;
	}
	
	
	public final boolean viewINVISIBLE(View parentView, int id) {
		if (parentView==null) return false;
		
		View v = parentView.findViewById(id);
		if (v==null) return false;
		
		v.setVisibility(View.INVISIBLE);
		return true;
	}
	
	public final boolean viewINVISIBLE(View... v) {
		if (v==null || v.length==0) return false;
		
		for (int i=0; i < v.length; i++) {
			if (v[i]!=null) v[i].setVisibility(View.INVISIBLE);
		}
		
		return true;
	}
	
	public final boolean viewINVISIBLE(View parentView, int... id) {
		if (parentView==null || id==null || id.length==0) return false;
		
		for (int i=0; i < id.length; i++) {
			View v = parentView.findViewById(id[i]);
			if (v!=null) v.setVisibility(View.INVISIBLE);
		}
		
		return true;
	}
	
	
	public final boolean viewGONE(View parentView, int id) {
		if (parentView==null) return false;
		
		View v = parentView.findViewById(id);
		if (v==null) return false;
		
		v.setVisibility(View.GONE);
		return true;
	}
	
	public final boolean viewGONE(View... v) {
		if (v==null || v.length==0) return false;
		
		for (int i=0; i < v.length; i++) {
			if (v[i]!=null) v[i].setVisibility(View.GONE);
		}
		
		return true;
	}
	
	public final boolean viewGONE(View parentView, int... id) {
		if (parentView==null || id==null || id.length==0) return false;
		
		for (int i=0; i < id.length; i++) {
			View v = parentView.findViewById(id[i]);
			if (v!=null) v.setVisibility(View.GONE);
		}
		
		return true;
	}
}
