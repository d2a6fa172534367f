/*
 * Base reader screen that shows an issue's HTML content in a ViewPager whose adapter implements
 * HtmlPagerHost. onCreate reads the issue identity and index file path from intent extras and
 * resolves the Issue from the regional settings or the archive, finishing early if it cannot.
 * Subclasses then fill the pager in loadContent. While the activity is started, page PDFs are
 * fetched through PdfPPDService when a URL template was supplied, readiness updates are passed to
 * the adapter, and selecting a page requests that page and the next.
 */
package com.obnomex.html;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.cloud.CloudBookmarkFactory;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.pdf.PdfIntentExtras;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;
import com.obnomex.pdf.PdfPPDService;

import de.berlinerzeitung.areader.R;

import java.io.File;
import java.util.Date;
import java.util.Stack;

import org.json.JSONObject;

public abstract class HtmlReaderActivity extends PdfReaderBaseActivity implements ViewPager.OnPageChangeListener, PdfPPDService.PpdListener {

  protected String htmlTitle;
  protected int groupId;
  protected int issueId;
  protected long releaseDate;
  protected String indexFilePath;
  protected File indexFile;

  protected String ppdUrlTemplate = null;
  protected String ppdAkamaiUrlTemplate = null;
  protected boolean ppdSecureDownload = false;

  protected Date releaseDateValue;
  protected Publication group;
  protected Issue issue;

  protected ViewPager pager;
  protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;

  private InputMethodManager inputMethodManager;

  private int previewMaxPages = -1;

  protected Stack<HistoryEntry> history = new Stack<>();

  protected boolean issueOpenTracked = false;

  @Override
  public void onBackPressed() {

    // With no history entries, back closes the reader instead of navigating inside the pager.
    if (history == null || history.isEmpty()) {
      finish();
      return;
    }

    // The adapter steps the pager back first, then the popped entry restores its own state.
    HtmlPagerHost hpadapter = pager.getAdapter() instanceof HtmlPagerHost ? (HtmlPagerHost) pager.getAdapter() : null;
    hpadapter.navigateBack(pager);
    HistoryEntry e = history.pop();
    e.restore();

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

    htmlTitle = getIntent().getStringExtra("HTML_TITLE");
    if (htmlTitle == null) htmlTitle = "";
    groupId = getIntent().getIntExtra("HTML_GROUP_ID", -1);
    releaseDate = getIntent().getLongExtra("HTML_RELEASE_DATE", -1);
    issueId = getIntent().getIntExtra("HTML_ISSUE_ID", -1);
    indexFilePath = getIntent().getStringExtra("HTML_INDEX_FILE_PATH");
    // HTML_INDEX_FILE_PATH must be supplied, because File's constructor throws
    // NullPointerException for a null path.
    indexFile = new File(indexFilePath);

    ppdUrlTemplate = getIntent().getStringExtra(PdfIntentExtras.EXTRA_PPD_URL_TEMPLATE);
    ppdAkamaiUrlTemplate = getIntent().getStringExtra(PdfIntentExtras.EXTRA_PPD_AKAMAI_URL_TEMPLATE);
    ppdSecureDownload = getIntent().getBooleanExtra(PdfIntentExtras.EXTRA_PPD_SECURE_DOWNLOAD, false);

    // With no HTML_RELEASE_DATE extra this is new Date(-1), one millisecond before the epoch,
    // which is used only as a fallback lookup key.
    releaseDateValue = new Date(releaseDate);

    // Stays -1 when the extra is absent.
    previewMaxPages = getIntent().getIntExtra("HTML_PREVIEW_MAX_PAGES", previewMaxPages);

    if (AppConfig.CLOUD_BOOKMARKS_ENABLED) {
      String bmssJson = getIntent().getStringExtra("HTML_CLOUD_BOOKMARK_JSON");
      CloudBookmarkFactory cbf = CloudBookmarks.getFactory();
      try {
        // A missing or malformed bookmark extra makes the JSON parse throw; the exception is
        // printed and the reader carries on.
        cbf.fromJson(new JSONObject(bmssJson));
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

    if (App.get() != null && App.get().getState() != null && App.get().getState().getRegionalSettings() != null) {
      group = App.get().getState().getRegionalSettings().getPublication(groupId);

      // Lookup order is by issue id within the publication, then by release date within it, then
      // by id in the archive.
      if (group != null) {
        issue = group.getIssueById(issueId);
        if (issue == null) {
          issue = group.getIssueByDate(releaseDateValue);
        }
      }
      if (issue == null && App.get().archive() != null) {
        issue = App.get().archive().findIssue(issueId);
      }
    }

    if (issue == null) {
      finish();
      return;
    }

    setContentView(R.layout.html_reader_activity);

    pager = (ViewPager) findViewById(R.id.htmlViewPager);

    if (pager == null) {
      finish();
      return;
    }
    // With saving disabled the framework does not restore pager state, so the content comes from
    // loadContent on every create.
    pager.setSaveEnabled(false);
    pager.addOnPageChangeListener(this);

    this.loadContent(group, issue, indexFilePath);
    // doInBackground does no work, so onPostExecute follows on the main thread to signal that
    // content is ready and to track the open.
    new IssueOpenTask().execute(new Void[] {null});
  }

  @Override
  protected void onStart() {

    super.onStart();
    GlobalAppMonitor.onActivityStart(this);

    // Either template alone enables the service; the receiver registered here is unregistered in
    // onStop, so it is live only while the activity is started.
    boolean usePPDService = ppdUrlTemplate != null || ppdAkamaiUrlTemplate != null;
    if (usePPDService) {
      ppdReceiver = PdfPPDService.registerPpdReceiver(this, indexFile, this);
      PdfPPDService.startDownload(this, indexFile, ppdAkamaiUrlTemplate, ppdUrlTemplate, ppdSecureDownload, true);
    }
  }

  protected abstract void loadContent(Publication group, Issue issue, String indexFilePath);

  @Override
  public void ppdPagePdfReady(int pageCount, int pageIndex, boolean[] ready) {

    try {
      // If the adapter does not implement HtmlPagerHost, the cast throws and the catch prints the
      // exception.
      PdfPPDService.PpdListener adapter = (HtmlPagerHost) pager.getAdapter();
      if (adapter != null) adapter.ppdPagePdfReady(pageCount, pageIndex, ready);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {

    HtmlPagerHost adapter = (HtmlPagerHost) pager.getAdapter();
    if (adapter != null) {
      int pageIndex = adapter.getCurrentPageIndex();
      // Selecting page index 3 requests pages 3 and 4, fetching the next page ahead.
      PdfPPDService.requestPages(this, indexFile, ppdAkamaiUrlTemplate, ppdUrlTemplate, ppdSecureDownload, new int[] {pageIndex, pageIndex + 1});
    }

  }

  @Override
  public void finish() {

    super.finish();
  }

  public void hideKeyboard(View v) {

    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
  }

  public void layoutCloseReader(View view) {

    finish();
  }

  public void layoutOverlayBack(View view) {

    onBackPressed();
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();

    if (history != null) {
      // Each history entry releases its state, and a failure in one entry is swallowed so the
      // remaining entries are still cleared.
      for (int i = 0; i < history.size(); i++) {
        try {
          history.get(i).clear();
        } catch (Throwable th) {

        }
      }
    }
  }

  @Override
  protected void onPause() {

    super.onPause();
  }

  @Override
  protected void onResume() {

    super.onResume();
  }

  @Override
  protected void onStop() {

    super.onStop();
    GlobalAppMonitor.onActivityStop(this);
    if (ppdReceiver != null) {
      unregisterReceiver(ppdReceiver);
      ppdReceiver = null;
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  /**
   * One back-navigation step; restore and clear do nothing here, so the behaviour comes from
   * subclasses that override them.
   */
  protected class HistoryEntry {

    void restore() {

    }

    void clear() {

    }
  }

  public void showKeyboard(View v) {

    inputMethodManager.showSoftInput(v, 0);
  }

  /**
   * Called from IssueOpenTask.onPostExecute after each create; empty by default.
   */
  protected void onContentReady() {
  }

  class IssueOpenTask extends AsyncTask<Void, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {

      return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {

      try {
        onContentReady();
        // The flag keeps the open from being tracked twice for this activity instance; tracking
        // failures are dropped silently by the catch.
        if (!issueOpenTracked) {
          App.get().p4pTracking().trackIssueOpened(issueId, groupId, 0, "html");
          issueOpenTracked = true;
        }
      } catch (Throwable th) {
      }
    }
  }
}
