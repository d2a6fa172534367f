/*
 * Base fragment for pager slots; it reads back the slot index stored in its arguments.
 */
package com.obnomex.pdf.engine;

import androidx.fragment.app.Fragment;

/**
 * A fragment shown in one slot of the reader's pager: a PDF page slot or a custom slot.
 */
public class PdfFragment extends Fragment {

    /** Argument: the index of the slot this fragment shows (PageSlot.getIndex()). */
    public static final String ARG_PAGE_FRAGMENT_IDX = "pageFragmentIdx";

    /** The slot index from the arguments, or -1 when none was given. */
    public int getPageIndex() {
        // A fragment created without an arguments bundle gets null from getArguments, hence the
        // check.
        return getArguments() != null ? getArguments().getInt(ARG_PAGE_FRAGMENT_IDX, -1) : -1;
    }
}
