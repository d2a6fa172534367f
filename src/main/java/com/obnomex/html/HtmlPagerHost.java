/*
 * Contract for a pager adapter that follows page changes, receives page-PDF readiness updates, can
 * step the pager back and reports its current page index.
 */
package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfPPDService;

public interface HtmlPagerHost extends ViewPager.OnPageChangeListener, PdfPPDService.PpdListener {

  void navigateBack(ViewPager pager);

  int getCurrentPageIndex();
}
