/*
 * Shows the articles of a PDF issue as swipeable web-rendered pages, grouped by section in an
 * expandable side list, with bookmark, share, print, font-size and speech controls. initViews
 * walks every raw PDF page, groups the section items by section name, and flattens the groups back
 * into the inherited articles list, so pager order matches list order. onArticleSelected then
 * keeps currentArticle, the section list, the page dots, the bookmark state and the audio buttons
 * in step. The audio playlist arrives by a broadcast receiver registered in onResume and removed
 * in onPause, while the media controller connects in onStart and onStop. Each ArticleFragment
 * injects its article's JSON fields into its page by JavaScript once loading finishes, and font
 * changes reach live fragments through an EventBus event.
 */
package com.obnomex.baseapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.audio.AudioPlayerHelper;
import com.obnomex.audio.content.JsonAudioItem;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PMediaBrowserService;
import com.obnomex.audio.content.datahint.MobileDataHint;
import com.obnomex.audio.gui.MobileDataUsageDialog;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.baseapp.adapter.ResortMenuAdapter;
import com.obnomex.baseapp.audio.MMMediaBrowserService;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.content.ContentResolver;
import com.obnomex.p4p.media.ArticleHtmlRenderer;
import com.obnomex.p4p.reader.ArticleDataSource;
import com.obnomex.p4p.reader.ArticleListDataSource;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfIntentExtras;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.FormatUtil;
import com.obnomex.util.Http;
import com.obnomex.util.ShareUtil;
import com.obnomex.util.gui.FixedViewPager;
import com.obnomex.util.gui.PageControl;
import com.obnomex.util.print.PrintJobMonitorService;

import de.berlinerzeitung.areader.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfAVActivity extends PdfArticleViewActivity implements View.OnClickListener, P4PAudioContentReceiver.ContentReceivedListener,
		AudioPlayerHelper.MediaControllerListener {

	/**
	 * Tag for the debug log written when script injection in a fragment's page client fails.
	 */
	public static final String LOG_TAG = "MM_" + PdfAVActivity.class.getSimpleName();

	/**
	 * Static so the static fragment and its page client can read it; set from the intent, and
	 * replaced by an empty string before injection when null.
	 */
	protected static String pdfDocumentName;
	/**
	 * Point size handed to the page script, kept between 10 and 30 in steps of 2 and persisted
	 * under "spArticleFontSize"; static so fragments can inject it without an activity reference.
	 */
	private static int articleFontSize = 14;

	protected String groupName;
	protected String coverUrl;
	protected String coverTag;
	/**
	 * Issue id from the intent, -1 when absent; sharing by link needs it to be 0 or more.
	 */
	protected int issueId;
	/**
	 * Link templates: the generator URL holds ":pdfDocumentId" and ":articleId" placeholders, and
	 * the send URL holds ":articleId", which is filled with the token the generator returns.
	 */
	protected String shareGenUrl;
	protected String shareSendUrl;

	protected View shareButton;
	protected View fontMaxButton;
	protected View fontMinButton;
	protected View backButton;
	protected View bookmarkButton;
	protected View printButton;
	protected View shareLoading;

	protected FixedViewPager articleViewPager;

	protected View ressortContainer;
	protected View ressortToggleButton;
	protected ImageView coverImage;
	/**
	 * Section groups in the order each section name is first met while walking the pages.
	 */
	private ArrayList<RessortGroup> ressortGroups;
	private ResortMenuAdapter ressortAdapter;
	protected ExpandableListView ressortListView;
	/**
	 * Used to name print jobs; initViews replaces it with the pattern from the avShareDateFormat
	 * resource.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy");

	private ImageButton moreButton;
	private View moreToolbar;

	/**
	 * The article on screen; selectArticle finds its list row by identity, so it must be the same
	 * instance held in ressortGroups.
	 */
	private ContentResolver.ResortItem currentArticle;
	protected ImageButton speechPlayButton;
	protected View speechPauseButton;
	protected P4PAudioContentReceiver audioReceiver;
	/**
	 * Null until the broadcast receiver delivers a playlist, which keeps the speech buttons
	 * disabled until then.
	 */
	private List<JsonAudioItem> audioPlaylist = null;
	/**
	 * Playlist entry matching the article id in the media session's current metadata.
	 */
	private JsonAudioItem currentAudioItem = null;
	/**
	 * Last playback state seen; the callback skips repeats so controls are only refreshed on a
	 * real change.
	 */
	private int playbackState = PlaybackStateCompat.STATE_NONE;
	/**
	 * Share links by article id, filled on the share task's background thread so a repeated share
	 * of one article skips the network call.
	 */
	private HashMap<String, Uri> shareUriCache = new HashMap<String, Uri>();

	/**
	 * Created once in createArticleReader and reused afterwards.
	 */
	ArticleListDataSource articleDataSource = null;

	/**
	 * Sets fourteen percentage steps with index 2 (100%) as the start, and stores index 2 under
	 * "pdfAvFontSize"; any failure while writing is swallowed.
	 */
	public PdfAVActivity() {
		fontSizes = new String[]{"73%", "86%", "100%", "113%", "126%", "140%", "153%", "166%", "180%", "193%", "206%", "220%",
				"233%", "246%"};
		fontSizeIdx = 2;
		try {
			SharedPreferences.Editor editor = getSharedPreferences("pdfAV", Context.MODE_PRIVATE).edit();
			editor.putInt("pdfAvFontSize", 2);
			editor.commit();
		} catch (Throwable t) {
		}
	}

	/**
	 * The base setup runs first because the inherited articles, startIdx, pagerAdapter and
	 * pageCtrl are read below. Then the pages are regrouped by section, the starting article is
	 * matched into the new list, and the audio helper is started last.
	 */
	@Override
	protected void initViews(final Bundle savedInstanceState) {

		// Smartphones are held in portrait for this screen.
		if (MMApp.get().isSmartphone()) {
			// lock orientation to single mode for pdf articles fragment
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.initViews(savedInstanceState);

		// Reads the stored point size, 14 when nothing was saved yet.
		articleFontSize = this.getSharedPreferences("spPdfArticles", Context.MODE_MULTI_PROCESS).getInt("spArticleFontSize", 14);

		backButton = findViewById(R.id.pdfArticleBackButton);
		backButton.setOnClickListener(this);

		dateFormat = new SimpleDateFormat(getString(R.string.avShareDateFormat));

		// setup article pager
		articleViewPager = (FixedViewPager) findViewById(R.id.pdfArticleViewPager);

		printButton = findViewById(R.id.pdfOverlayPrintOptionBtn);
		printButton.setOnClickListener(this);

		bookmarkButton = findViewById(R.id.pdfOverlayBookmarkBtn);
		bookmarkButton.setOnClickListener(this);

		shareButton = findViewById(R.id.pdfOverlayShareBtn);
		shareButton.setOnClickListener(this);

		shareLoading = findViewById(R.id.pdfOverlayShareLoading);

		fontMaxButton = findViewById(R.id.pdfArticleFontMax);
		fontMinButton = findViewById(R.id.pdfArticleFontMin);

		// The buttons follow the stored percentage index: with 14 steps, index 13 disables the
		// larger-font button and index 0 the smaller one.
		if (loadFontSizePref() == fontSizes.length - 1) {
			fontMaxButton.setEnabled(false);
		} else if (loadFontSizePref() == 0) {
			fontMinButton.setEnabled(false);
		}

		moreToolbar = findViewById(R.id.pdfArticleMoreToolbar);
		moreButton = (ImageButton) findViewById(R.id.pdfArticleMoreBtn);
		moreButton.setOnClickListener(this);

		ressortContainer = findViewById(R.id.articleRessortContainer);
		ressortContainer.setOnClickListener(this);

		ressortToggleButton = findViewById(R.id.pdfArticleRessortToggleBtn);
		ressortToggleButton.setOnClickListener(this);
		coverImage = (ImageView) findViewById(R.id.articleRessortCoverImage);
		ressortListView = (ExpandableListView) findViewById(R.id.articleRessortExpandableListView);

		// The cover tag is the cache signature, so a new tag forces Glide to fetch the cover again
		// instead of reusing the disk copy.
		Glide.with(this).load(coverUrl).signature(new ObjectKey(coverTag)).diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImage);

		// The start article is taken before articles is cleared below; the inherited list is used
		// when it has entries, otherwise getArticles().
		if (currentArticle == null && startIdx <= 0) {
			currentArticle = (ContentResolver.ResortItem) (articles.isEmpty() ? getArticles().get(0) : articles.get(0));
		}

		articles.clear();
		ressortGroups = new ArrayList<RessortGroup>();

		String ressortName;
		RessortGroup ressort;
		// Maps section name to its group, so the first article of a section creates the group and
		// later ones are appended.
		Hashtable<String, RessortGroup> ht = new Hashtable<String, RessortGroup>();

		// Pages with no media list and items that are not section items are skipped.
		int pgCount = PdfReaderActivity.get().getAllPdfRawPages().length;
		for (int i = 0; i < pgCount; i++) {
			List<ContentResolver.MediaItem> contentList = PdfReaderActivity.get().getPdfMediaForPage(i);
			if (contentList == null)
				continue;

			for (ContentResolver.MediaItem p : contentList) {
				if (!(p instanceof ContentResolver.ResortItem))
					continue;

				ContentResolver.ResortItem c = (ContentResolver.ResortItem) p;
				ressortName = getRessortName(c);

				ressort = ht.get(ressortName);
				if (ressort == null) {
					ressort = new RessortGroup(ressortName, c);
					ht.put(ressortName, ressort);
					ressortGroups.add(ressort);
				} else {
					ressort.articles.add(c);
				}
			}
		}
		// Flattens the groups back into articles. With groups A [a1, a2] and B [b1], the order is
		// a1, a2, b1, and a current article matching b1 by page index and article id gives
		// startIdx 2 and is swapped for the new instance.
		for (int i = 0; i < ressortGroups.size(); i++) {
			ressort = ressortGroups.get(i);

			for (int j = 0; j < ressort.articles.size(); j++) {
				ContentResolver.ResortItem c = ressort.articles.get(j);
				articles.add(c);
				if (currentArticle != null && c.getPageIdx() == currentArticle.getPageIdx() && c.getArticleId().equals(currentArticle.getArticleId())) {
					currentArticle = c;
					startIdx = articles.indexOf(c);
				}
			}
			// Runs inside the outer loop, so it applies after the first group when nothing has
			// matched: it takes articles[startIdx], or the first of getArticles() when that index
			// is out of range.
			if (currentArticle == null) {
				try {
					currentArticle = (ContentResolver.ResortItem) articles.get(startIdx);
				} catch (Exception ex) {
					currentArticle = (ContentResolver.ResortItem) getArticles().get(0);
				}
			}

		}
		// The adapter handles both child and group clicks of the section list.
		ressortAdapter = new ResortMenuAdapter(this, ressortGroups);
		ressortListView.setAdapter(ressortAdapter);
		ressortListView.setOnChildClickListener(ressortAdapter);
		ressortListView.setOnGroupClickListener(ressortAdapter);
		selectArticle(currentArticle);
		pagerAdapter.notifyDataSetChanged();

		speechPlayButton = (ImageButton) findViewById(R.id.pdfOverlaySpeechPlayBtn);
		speechPlayButton.setOnClickListener(this);

		speechPauseButton = findViewById(R.id.pdfOverlaySpeechPauseBtn);
		speechPauseButton.setOnClickListener(this);

		// Page dots are hidden when there are fewer than two articles.
		if (getArticleCount() < 2) {
			pageCtrl.setVisibility(View.INVISIBLE);
		}

		// Loads bookmark state, records the screen and sets the speech buttons for the start
		// article.
		onArticleSelected(startIdx);

		try {

			// Analytics setup failures are swallowed so the reader still opens.
			FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
			AnalyticsTracker.init(this, firebaseAnalytics);

		} catch (Exception e) {

		}

		// prepare audio service
		AudioPlayerHelper.initialize(this, savedInstanceState, MMMediaBrowserService.class, this, mediaCallback);

	}

	/**
	 * Sets article.
	 */
	public void selectArticle(ContentResolver.ResortItem c) {

		// Finds the section group of the article by name and its row by identity, then collapses
		// the old group, sizes the page dots to the group and expands and scrolls the list to it.
		RessortGroup group = null;
		int groupPosition = 0;
		for (int i = 0; i < ressortGroups.size(); i++) {
			group = ressortGroups.get(i);
			if (group.ressort.equals(getRessortName(c))) {
				groupPosition = i;
				break;
			}
		}
		int artPosition = 0;
		// Compares by identity, so an equal but different instance leaves the row at 0.
		for (int j = 0; j < group.articles.size(); j++) {
			if (group.articles.get(j) == c) {
				artPosition = j;
				break;
			}
		}
		// Only one section stays open: the previously selected one is collapsed when the group
		// changes.
		if (ressortAdapter.getSelectedGroup() != groupPosition) {
			ressortListView.collapseGroup(ressortAdapter.getSelectedGroup());
		}
		// The dots count the articles of the current section, not of the whole issue, so the
		// control is rebuilt when the section size differs.
		if (pageCtrl == null || pageCtrl.getPageCount() != group.articles.size()) {
			pageCtrl = new PageControl(pageCtrlContainer, this, group.articles.size());
		}
		pageCtrl.setSelectedIdx(artPosition, false);
		ressortAdapter.setSelectedGroup(groupPosition);
		final int gr = groupPosition;
		// Expansion is posted to the UI thread and any error from it is ignored.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ressortListView.expandGroup(gr);
				} catch (Throwable t) {
				}

			}
		});
		final int pos = artPosition;
		// Scrolls half a second later to artPosition + groupPosition + 2; for example, article 3
		// of group 1 scrolls to position 6.
		ressortListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				ressortListView.smoothScrollToPosition(pos + gr + 2);
			}
		}, 500);
		ressortAdapter.notifyDataSetChanged();
	}

	/**
	 * Open article from ressort list
	 */
	public void openArticle(ContentResolver.ResortItem c) {
		// Finds the article by identity in the flat list; when it is not found the pager stays
		// where it is, but currentArticle still changes.
		int pos = -1, i = 0;
		for (ContentResolver.MediaItem ci : articles) {
			if (ci == c) {
				pos = i;
				break;
			}
			i++;
		}
		if (pos >= 0) {
			viewPager.setCurrentItem(pos);
		}
		currentArticle = c;
		// Closes the section list after a pick from it.
		if (ressortContainer.getVisibility() == View.VISIBLE) {
			toggleRessortList();
		}
	}

	@Override
	public void onClick(View v) {
		// Every toolbar action hides the more toolbar first, except the more button, which toggles
		// it.
		if (v == backButton) {
			hideMoreToolbar();
			onBackPressed();
		} else if (v == bookmarkButton) {
			hideMoreToolbar();
			int pos = articleViewPager.getCurrentItem();
			// The button flips at once; the task's onPostExecute then sets it again from the cloud
			// bookmark state.
			if (bookmarkButton.isActivated()) {
				bookmarkButton.setActivated(false);
				new RemoveBookmarkTask().execute(Integer.valueOf(pos));
			} else {
				bookmarkButton.setActivated(true);
				new AddBookmarkTask().execute(Integer.valueOf(pos));
			}
		} else if (v == shareButton) {
			hideMoreToolbar();
			int pos = articleViewPager.getCurrentItem();
			ContentResolver.ResortItem c = (ContentResolver.ResortItem) this.articles.get(pos);
			new ShareArticleTask(c).execute();
		} else if (v == printButton) {
			hideMoreToolbar();
			try {
				int pos = articleViewPager.getCurrentItem();
				ContentResolver.ResortItem c = (ContentResolver.ResortItem) this.articles.get(pos);
				// The job name is the title, then "_" and the formatted release date when known,
				// with newlines dropped and spaces turned into underscores: a title "Local News"
				// with no date gives "Local_News".
				String ressort = c.getField("title");
				Date d = this.getPdfReleaseDate();

				String jobName;
				if (d != null) {
					jobName = ressort + "_" + dateFormat.format(d);

				} else {
					jobName = ressort;
				}

				jobName = jobName.replace("\n", "").trim();
				jobName = jobName.replace(" ", "_").trim();

				// Prints the current fragment's web view; the monitor service is started before
				// the job is handed over, and print failures are swallowed.
				WebView wv = currentFragment.getArticleWebView();
				if (wv != null) {
					try {
						startService(new Intent(this, PrintJobMonitorService.class));
						PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
						PrintDocumentAdapter printAdapter = wv.createPrintDocumentAdapter();
						printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
					} catch (Exception e) {

					}

				}

				// Logged even when no web view was there to print.
				AnalyticsTracker.logEvent("Teilen (Drucken)", "pdf-edition", groupName);

			} catch (Throwable t) {
				t.printStackTrace();
			}

		} else if (v == speechPlayButton) {

			hideMoreToolbar();
			int pos = articleViewPager.getCurrentItem();
			ContentResolver.ResortItem c = (ContentResolver.ResortItem) this.articles.get(pos);
			JsonAudioItem item = null;
			// Finds the playlist entry for the article on screen by article id; item stays null
			// when there is no playlist.
			if (this.audioPlaylist != null && this.audioPlaylist.size() > 0 && c != null && c.getArticleId() != null) {
				for (JsonAudioItem i : this.audioPlaylist) {
					if (i.matchesId(c.getArticleId())) {
						item = i;
						break;
					}
				}
			}
			MobileDataHint mobileDataHint = new MobileDataHint(getApplicationContext());
			// When the mobile data hint applies, playback is left to the dialog, which gets the
			// playback bundle and the chosen entry's media id; otherwise playback starts only with
			// both a controller and a matching entry.
			if (mobileDataHint.shouldShowDataHint()) {
				MobileDataUsageDialog dialog = new MobileDataUsageDialog();

				// show dialog for mobile data usage
				Bundle bundle = BaseMediaBrowserService.createPlaybackBundle(audioPlaylist, BaseMediaBrowserService.RESUME_POSITION);
				if (item != null) {
					bundle.putString("bundlePlayerMobileDataUsageArticleId", item.getMediaId());
				}
				dialog.setArguments(bundle);
				dialog.show(getSupportFragmentManager(), "playerMobileDataUsageDialog");
			} else {
				MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
				if (mediaController != null && item != null) {
					Bundle bundle = BaseMediaBrowserService.createPlaybackBundle(this.audioPlaylist, BaseMediaBrowserService.RESUME_POSITION);
					MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();
					controls.playFromMediaId(item.getMediaId(), bundle);
				}
			}
		} else if (v == speechPauseButton) {

			hideMoreToolbar();
			// Pausing stops playback through the session controls.
			MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
			MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();
			controls.stop();

		} else if (v == ressortToggleButton) {

			hideMoreToolbar();
			toggleRessortList();

		} else if (v == moreButton) {

			// The more button toggles the extra toolbar and shows its state by activation.
			if (moreToolbar.getVisibility() == View.VISIBLE) {
				hideMoreToolbar();
			} else {
				moreButton.setActivated(true);
				moreToolbar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Opening turns highlighting on and re-selects the current article so the list expands and
	 * scrolls to it.
	 */
	private void toggleRessortList() {
		if (ressortContainer.getVisibility() == View.VISIBLE) {
			ressortContainer.setVisibility(View.INVISIBLE);
			ressortToggleButton.setActivated(false);
		} else {
			ressortAdapter.setHighlightEnabled(true);
			ressortContainer.setVisibility(View.VISIBLE);
			ressortToggleButton.setActivated(true);
			selectArticle(currentArticle);
		}
	}

	/**
	 * Removes the cloud bookmark off the UI thread; the ids are kept in fields so onPostExecute
	 * can read the state back for the same article.
	 */
	class RemoveBookmarkTask extends AsyncTask<Integer, Void, Boolean> {

		private int articleIdx = -1;
		private int groupId = -1;
		private int issueId = -1;
		private String articleId = "";

		@Override
		protected Boolean doInBackground(Integer... params) {

			try {
				if (AppConfig.CLOUD_BOOKMARKS_ENABLED) {
					articleIdx = params[0];
					ContentResolver.ResortItem c = (ContentResolver.ResortItem) articles.get(articleIdx);
					this.groupId = getPdfGroupId();
					this.issueId = getPdfIssueId();
					this.articleId = c.getArticleId();
					CloudBookmarks.get().unsetAvBookmark(this.groupId, this.issueId, this.articleId);
				}
			} catch (Throwable t) {
			}

			// The same false is returned whether the removal worked or failed.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (AppConfig.CLOUD_BOOKMARKS_ENABLED) {
				// If the background step failed before the ids were set, the defaults -1, -1 and
				// "" are queried.
				PdfAVActivity.this.bookmarkButton.setActivated(CloudBookmarks.get().hasAvBookmark(groupId, issueId, articleId));
			}
			if (result) {
				showMsgOkDialog(0, R.string.pdf_merk_removed, 0, null);
			}
		}
	}

	/**
	 * Mirror of RemoveBookmarkTask that sets the cloud bookmark instead.
	 */
	class AddBookmarkTask extends AsyncTask<Integer, Void, Boolean> {

		private int articleIdx = -1;
		private int groupId = -1;
		private int issueId = -1;
		private String articleId = "";

		@Override
		protected Boolean doInBackground(Integer... params) {

			try {
				if (AppConfig.CLOUD_BOOKMARKS_ENABLED) {
					articleIdx = params[0];
					ContentResolver.ResortItem c = (ContentResolver.ResortItem) PdfAVActivity.this.articles.get(articleIdx);
					this.groupId = getPdfGroupId();
					this.issueId = getPdfIssueId();
					this.articleId = c.getArticleId();
					CloudBookmarks.get().setAvBookmark(this.groupId, this.issueId, this.articleId);
				}
			} catch (Throwable t) {
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (AppConfig.CLOUD_BOOKMARKS_ENABLED) {
				PdfAVActivity.this.bookmarkButton.setActivated(CloudBookmarks.get().hasAvBookmark(this.groupId, this.issueId, this.articleId));
			}
			if (result) {
				showMsgOkDialog(0, R.string.pdf_merk_added, 0, null);
			}
		}
	}

	/**
	 * Builds a share link in the background and shares it as text, or mails the full article when
	 * no link could be made; the share button is swapped for a spinner meanwhile.
	 */
	class ShareArticleTask extends AsyncTask<ContentResolver.ResortItem, Void, Uri> {

		private ContentResolver.ResortItem article;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			PdfAVActivity.this.shareButton.setVisibility(View.INVISIBLE);
			PdfAVActivity.this.shareLoading.setVisibility(View.VISIBLE);
		}

		public ShareArticleTask(ContentResolver.ResortItem article) {
			this.article = article;
		}

		/**
		 * Uses the article passed to the constructor and the activity's issueId, not the execute
		 * parameters.
		 */
		@Override
		protected Uri doInBackground(ContentResolver.ResortItem... params) {

			Uri shareUri = null;
			int pdfIssueId = issueId;
			String articleId = article.getArticleId();

			// A link needs an issue id of 0 or more, a non-empty article id and both URL
			// templates; otherwise null is returned and the mail path runs.
			if (pdfIssueId >= 0 && articleId != null && articleId.length() != 0) {

				shareUri = shareUriCache.get(article.getArticleId());
				if (shareUri == null) {
					String shareGenUrl = PdfAVActivity.this.shareGenUrl;
					if (shareGenUrl != null && shareGenUrl.length() != 0) {
						String shareSendUrl = PdfAVActivity.this.shareSendUrl;
						if (shareSendUrl != null && shareSendUrl.length() != 0) {
							String strIssueId = issueId + "";
							// With a generator template "/gen/:pdfDocumentId/:articleId", issue 42
							// and article "a7", the request goes to "/gen/42/a7".
							String requestUrl = shareGenUrl.replace(":pdfDocumentId", strIssueId).replace(":articleId", article.getArticleId());
							try {
								Http.HttpResult<String> result = null;
								String httpUsername = MMApp.get().getShareHttpUsername();
								String httpPassword = MMApp.get().getShareHttpPassword();
								// Authenticated only when both share credentials are present.
								if (httpUsername != null && httpPassword != null) {
									result = Http.get(Http.authParams(httpUsername, httpPassword), requestUrl);
								} else {
									result = Http.get(Http.defaultParams(), requestUrl);
								}
								if (result.isSuccess()) {
									String json = result.getData();
									JSONObject jsonRoot = new JSONObject(json);
									// The response's "token" fills ":articleId" in the send
									// template; only a non-empty token yields a link, which is
									// then cached.
									String shareArticleId = jsonRoot.optString("token", null);
									if (shareArticleId != null && shareArticleId.length() > 0) {

										shareUri = Uri.parse(shareSendUrl.replace(":articleId", shareArticleId));

										if (shareUri != null) {
											shareUriCache.put(article.getArticleId(), shareUri);
										}

									}

								}
							} catch (Throwable t) {
								// Any failure returns what was built so far, which is null unless
								// the link was already parsed.
								return shareUri;
							}
						}
					}
				}
			}
			return shareUri;
		}

		@Override
		protected void onPostExecute(Uri result) {

			String ressortName = null;
			// The subject uses the title, or the subtitle when the title is empty, or "" when both
			// are missing.
			if (result != null) {

				try {
					String articleTitle = FormatUtil.cleanText(article.getArticleJson().optString("title", null));
					String articleSubtitle = FormatUtil.cleanText(article.getArticleJson().optString("subtitle", null));

					String shareTitle = articleTitle != null ? articleTitle.trim() : null;
					if (shareTitle == null || shareTitle.length() == 0) {
						shareTitle = articleSubtitle != null ? articleSubtitle.trim() : "";
					}

					String shareSubject = PdfAVActivity.this.getString(R.string.avShareSubjectFormat, shareTitle).replace("\n", "").trim();
					String shareUri = result.toString();
					String appStoreUrl = App.get().getStoreUrlForThisApp();
					String shareBody = PdfAVActivity.this.getString(R.string.avShareBodyWithURL, shareUri, appStoreUrl);
					ShareUtil.shareText(PdfAVActivity.this, shareSubject, shareBody);
					ressortName = shareTitle;

				} catch (Throwable t) {
					PdfAVActivity.this.showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
				}
			} else {

				// Without a link, the mail body holds topline, title, subtitle, teaser and the
				// plain body text, each present one followed by two line breaks, with body
				// newlines turned into <br/>.
				try {
					String articlePreTitle = FormatUtil.cleanText(article.getArticleJson().optString("topline", null));
					String articleTitle = FormatUtil.cleanText(article.getArticleJson().optString("title", null));
					String articleSubtitle = FormatUtil.cleanText(article.getArticleJson().optString("subtitle", null));
					String articleTeaserText = FormatUtil.cleanText(article.getArticleJson().optString("teaser", null));
					String articleContent = Html.fromHtml(article.getArticleJson().optString("body", "")).toString().replaceAll("\n", "<br/>").trim();

					String emailBodyText = "";
					if (articlePreTitle != null) {
						emailBodyText += articlePreTitle + "<br/><br/>";
					}
					if (articleTitle != null) {
						emailBodyText += articleTitle + "<br/><br/>";
					}
					if (articleSubtitle != null) {
						emailBodyText += articleSubtitle + "<br/><br/>";
					}
					if (articleTeaserText != null) {
						emailBodyText += articleTeaserText + "<br/><br/>";
					}
					if (articleContent != null) {
						emailBodyText += articleContent;
					}

					Date date = getPdfReleaseDate();
					// The release date is formatted as day, month and year, or left empty when
					// unknown.
					String releaseDate = date != null ? new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date) : "";

					String pageNr = String.valueOf(article.getPageNo());
					String emailBody = PdfAVActivity.this.getString(R.string.avShareMailBodyTemplate, emailBodyText, pdfDocumentName, releaseDate,
							pageNr);

					ArticleHtmlRenderer contentView = PdfAVActivity.this.getArticleHtml();
					contentView.build(article);

					String shareTitle = articleTitle != null ? articleTitle.trim() : null;
					if (shareTitle == null || shareTitle.length() == 0) {
						shareTitle = articleSubtitle != null ? articleSubtitle.trim() : "";
					}

					String subject = PdfAVActivity.this.getString(R.string.avShareSubjectFormat, shareTitle).replace("\n", "").trim();
					ShareUtil.sendEmail(PdfAVActivity.this, subject, emailBody, null);
					ressortName = shareTitle;
				} catch (Throwable t) {
					// Any failure while preparing or sending shows the "no email app" dialog.
					PdfAVActivity.this.showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
				}
			}

			// Restored on both paths, also after a failed share.
			PdfAVActivity.this.shareButton.setVisibility(View.VISIBLE);
			PdfAVActivity.this.shareLoading.setVisibility(View.INVISIBLE);

			// Analytics runs only when a share was started, since ressortName stays null
			// otherwise.
			if (ressortName != null) {
				AnalyticsTracker.logEvent("Artikel-Detail", "Sharing", ressortName);
			}
		}

	}

	/**
	 * Reads whether the article at the given index has a cloud bookmark; the answer is false when
	 * cloud bookmarks are off or the lookup fails.
	 */
	class LoadBookmarkStateTask extends AsyncTask<Integer, Void, Boolean> {

		private int articleIdx = -1;
		private int groupId = -1;
		private int issueId = -1;
		private String articleId = "";

		@Override
		protected Boolean doInBackground(Integer... params) {

			try {
				if (AppConfig.CLOUD_BOOKMARKS_ENABLED) {
					articleIdx = params[0];
					ContentResolver.ResortItem c = (ContentResolver.ResortItem) PdfAVActivity.this.articles.get(articleIdx);
					this.groupId = getPdfGroupId();
					this.issueId = getPdfIssueId();
					this.articleId = c.getArticleId();
					return CloudBookmarks.get().hasAvBookmark(this.groupId, this.issueId, this.articleId);
				}
			} catch (Throwable t) {
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			PdfAVActivity.this.bookmarkButton.setActivated(result);
		}
	}

	/**
	 * Web view that keeps the pager from taking moves started in page content, using touch start
	 * and end messages the page posts through "appInterface".
	 */
	public static class TouchAwareWebView extends WebView {
		/**
		 * Written by postMessage, which the web view calls on a background thread, and read on the
		 * UI thread.
		 */
		private final AtomicBoolean touchActive = new AtomicBoolean(false);

		public TouchAwareWebView(Context context) {
			super(context);
			addJavascriptInterface(this, "appInterface");
		}

		/**
		 * Always claims touch events for itself.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// The parent is told not to intercept only for move events while the page reports a
			// touch in progress.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(touchActive.get() && ev.getAction() == MotionEvent.ACTION_MOVE);
			}
			return super.onTouchEvent(ev);
		}

		/**
		 * Expects messages like {"originalEvent":{"type":"touchstart"}}; other types leave the
		 * flag unchanged and malformed JSON is only logged.
		 */
		@JavascriptInterface
		public void postMessage(String msg) {
			try {
				JSONObject msgJson = new JSONObject(msg);
				JSONObject origEvt = msgJson.getJSONObject("originalEvent");
				String type = origEvt.optString("type");
				if ("touchstart".equalsIgnoreCase(type))
					touchActive.set(true);
				else if ("touchend".equalsIgnoreCase(type))
					touchActive.set(false);
			} catch (JSONException jex) {
				jex.printStackTrace();
			}
		}
	}

	/**
	 * Article page that injects the article fields into its page after loading and follows font
	 * size events from the activity.
	 */
	public static class ArticleFragment extends PdfArticleViewActivity.ArticleFragment implements EventListener {

		protected WebViewClient mWebViewClient;
		protected boolean mArticleLoaded;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// Web content debugging is on only outside release builds.
			if (!AppConfig.RELEASE_MODE) {
				TouchAwareWebView.setWebContentsDebuggingEnabled(true);
			}

			// The index comes from saved state after recreation, otherwise from the arguments.
			Bundle b = savedInstanceState == null ? getArguments() : savedInstanceState;
			mIdx = b.getInt(ARG_IDX);

			mWebView = new TouchAwareWebView(getActivity());
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setAllowFileAccess(true);
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
			setup();

			// The page client performs the injection when loading ends.
			mWebViewClient = new ArticlePageClient();

			mWebView.setWebViewClient(mWebViewClient);
			mWebView.getSettings().setJavaScriptEnabled(true);

			return mWebView;
		}

		protected int getIdx() {
			return mIdx;
		}

		@Override
		public void onResume() {

			super.onResume();

			// Subscribes on each resume so font changes reach the visible fragment.
			EventBus.register(FontSizeEvent.EVENT_NAME, this);
		}

		@Override
		public boolean uiEvent(String name, Object value) {

			// Detached fragments ignore events and return false; attached ones return true for any
			// event name.
			if (!isAdded())
				return false;

			if (FontSizeEvent.EVENT_NAME.equalsIgnoreCase(name)) {
				FontSizeEvent event = (FontSizeEvent) value;

				switch (event.getType()) {
					case INCREASE:
						increaseFontSize();
						break;
					case DECREASE:
						decreaseFontSize();
						break;
					default:
						break;
				}
			}

			return true;
		}

		/** Escapes a value for use inside a single-quoted JavaScript string. */
		private static String escapeJs(String value) {
			// Backslashes are doubled before quotes are escaped; in the other order, the backslash
			// added before a quote would be doubled again and end the string early. For example,
			// it's becomes it\'s.
			return value.replace("\\", "\\\\").replace("'", "\\'");
		}

		private class ArticlePageClient extends WebViewClient {

			/**
			 * Marks the article as not loaded until the script has been injected.
			 */
			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
				mArticleLoaded = false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);

				final PdfArticleViewActivity activity = (PdfArticleViewActivity) getActivity();
				if (mWebView == null || activity == null) {
					return;
				}

				// The article is looked up by the fragment's index in the activity's list.
				ContentResolver.MediaItem article = activity.getArticles().get(mIdx);

				try {

					PdfAVActivity pdfAvAct = ((PdfAVActivity) getActivity());

					// All calls go into a single javascript: URL, so WebViewApp.run() comes after
					// every field, image and setting is set.
					StringBuilder sbJs = new StringBuilder("javascript:");

					if (pdfDocumentName == null)
						pdfDocumentName = "";
					sbJs.append("WebViewApp.setAVDataField('docTitle', '" + escapeJs(pdfDocumentName) + "');\n");

					// The release date is sent as whole seconds: the milliseconds are divided by
					// 1000 and truncated.
					if (pdfAvAct.getPdfReleaseDate() != null)
						sbJs.append("WebViewApp.setAVDataField('releaseDate', '" + (pdfAvAct.getPdfReleaseDate().getTime() / 1000) + "');\n");

					// The article's "content" is itself a JSON string and is parsed a second time.
					JSONObject jsonArticle = new JSONObject(article.getMediaJson().getString("content"));
					Iterator<String> keys = jsonArticle.keys();
					boolean hasImage = false;
					boolean hasImageList = false;
					// Each non-empty field except image and images becomes a setAVDataField call
					// with escaped key and value.
					while (keys.hasNext()) {
						String key = keys.next();
						String value = jsonArticle.getString(key);

						if (value == null || value.isEmpty())
							continue;
						if (key.equals("image")) {
							hasImage = true;
							continue;
						}
						if (key.equals("images")) {
							hasImageList = true;
							continue;
						}

						sbJs.append("WebViewApp.setAVDataField('" + escapeJs(key) + "', '" + escapeJs(value) + "');\n");
					}

					if (hasImageList) {
						String imageListStr = jsonArticle.getString("images");
						JSONArray imageListJson = new JSONArray(imageListStr);

						for (int i = 0; i < imageListJson.length(); i++) {
							JSONObject imageJson = (JSONObject) imageListJson.get(i);
							String srcStr = imageJson.optString("src", "");
							String descStr = imageJson.optString("desc", "");

							File f = new File(pdfAvAct.getMediaDir(), srcStr);
							if (f.exists()) {
								String fStr = "file://" + f.getAbsolutePath();
								sbJs.append("WebViewApp.addGalleryImage('" + escapeJs(fStr) + "', '" + escapeJs(descStr) + "');\n");
							}
						}
					} else if (hasImage) {
						// Single image with its "image_description" caption, also only when the
						// file exists.
						String srcStr = jsonArticle.getString("image");
						String descStr = jsonArticle.optString("image_description", "");

						File f = new File(pdfAvAct.getMediaDir(), srcStr);
						if (f.exists()) {
							String fStr = "file://" + f.getAbsolutePath();
							sbJs.append("WebViewApp.addGalleryImage('" + escapeJs(fStr) + "', '" + escapeJs(descStr) + "');\n");
						}
					}

					sbJs.append("WebViewApp.enableHyphenator();\n");
					sbJs.append("WebViewApp.setOS('Android');\n");
					sbJs.append("WebViewApp.setFontSize('" + articleFontSize + "');\n");
					sbJs.append("WebViewApp.run();\n");

					// The flag is set only after the script was handed to the view; any exception
					// leaves it false and is logged.
					view.loadUrl(sbJs.toString());

					mArticleLoaded = true;
				} catch (Exception ex) {

					Log.d(LOG_TAG, "onPageFinished(), ex " + ex);
				}
			}
		}

		@Override
		protected void reloadArticle(int idx) {
			super.reloadArticle(idx);
		}

		/**
		 * Delegates the step to the page's own script and does nothing without a web view.
		 */
		public void increaseFontSize() {

			if (mWebView == null)
				return;

			mWebView.loadUrl("javascript:WebViewApp.increaseFontSize()");
		}

		public void decreaseFontSize() {

			if (mWebView == null)
				return;

			mWebView.loadUrl("javascript:WebViewApp.decreaseFontSize()");
		}
	}

	/**
	 * Makes the pager build this class's fragments with their script injection.
	 */
	@Override
	public PdfArticleViewActivity.ArticleFragment createArticleFragment() {
		return new ArticleFragment();
	}

	/**
	 * After the base step, the larger button is disabled at the last index and the smaller one
	 * re-enabled; the notify makes the adapter reload every live fragment.
	 */
	@Override
	public void layoutOnIncFontSize(View v) {

		super.layoutOnIncFontSize(v);
		if (fontSizeIdx == fontSizes.length - 1) {
			fontMaxButton.setEnabled(false);
		}

		if (!fontMinButton.isEnabled()) {
			fontMinButton.setEnabled(true);
		}

		pagerAdapter.notifyDataSetChanged();

	}

	/**
	 * Mirror of layoutOnIncFontSize for the smaller step.
	 */
	@Override
	public void layoutOnDecFontSize(View v) {

		super.layoutOnDecFontSize(v);
		if (fontSizeIdx == 0) {
			fontMinButton.setEnabled(false);
		}

		if (!fontMaxButton.isEnabled()) {
			fontMaxButton.setEnabled(true);
		}

		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Articles of one section, starting with the first one met and growing in page order.
	 */
	public class RessortGroup {
		protected List<ContentResolver.ResortItem> articles;
		protected String ressort;

		public RessortGroup(String ressort, ContentResolver.ResortItem c) {
			articles = new ArrayList<ContentResolver.ResortItem>();
			this.ressort = ressort;
			articles.add(c);
		}

		public String getRessort() {
			return ressort;
		}

		public List<ContentResolver.ResortItem> getArticles() {
			return articles;
		}
	}

	/**
	 * Falls back to the "ressort" field of the article JSON and then to "", so articles without a
	 * section share the "" group.
	 */
	protected static String getRessortName(ContentResolver.ResortItem c) {
		String ressort = c.getRessort();
		if (ressort == null || ressort.length() == 0) {
			ressort = c.getArticleJson().optString("ressort", "");
		}
		return ressort;
	}

	/**
	 * Starts this screen for a result with the page media JSON, the selected media index, the
	 * media directory and the raw page index; returns false and logs when anything throws.
	 */
	public static boolean startPdfAv(Activity activity, ContentResolver.MediaItem pdfArticle, ContentResolver contentResolver) {
		try {

			Intent intent = new Intent(activity, PdfAVActivity.class);
			// The issue's properties (issue id, names, cover, share URLs) come from the reader.
			if (activity instanceof PdfActivity)
				((PdfActivity) activity).writePropertiesToIntent(intent);
			intent.putExtra("pdfMediaJson", contentResolver.getPageMediaJson(pdfArticle.getPageIdx()).toString());

			intent.putExtra("pdfSelectedMediaIdx", pdfArticle.getMediaIdx());
			intent.putExtra("pdfMediaDirPath", contentResolver.getMediaDir().getAbsolutePath());

			int pdfRawPageIdx = pdfArticle.getPageIdx();

			intent.putExtra("pdfRawPageIdx", pdfRawPageIdx);

			activity.startActivityForResult(intent, PdfReaderActivity.REQUEST_SELECT_PAGE);
			activity.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);

			return true;
		} catch (Throwable t) {
			android.util.Log.e("PDF", "Error launching article", t);
		}

		return false;
	}

	public ContentResolver.ResortItem getCurrentArticle() {
		return currentArticle;
	}

	/**
	 * Layout click handler for closing the more toolbar.
	 */
	public void layoutOnCloseMoreToolbar(View v) {
		hideMoreToolbar();
	}

	/**
	 * GONE instead of INVISIBLE, so the hidden toolbar takes no space.
	 */
	private void hideMoreToolbar() {
		moreButton.setActivated(false);
		moreToolbar.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		ContentResolver.MediaItem c = currentArticle;
		if (c != null) {
			// Returns the page index plus one, so page 0 gives 1 and stays apart from
			// RESULT_CANCELED (0).
			setResult(c.getPageIdx() + 1);
		}
		super.onBackPressed();
	}

	/**
	 * Pairs with the registration in onResume, which makes a new receiver each time.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(audioReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AudioPlayerHelper.resume(this);

		// The receiver gets the issue media and id to build the playlist and reports it through
		// onContentReceived.
		audioReceiver = new P4PAudioContentReceiver(this, getPdfMedia(), getPdfIssueId());
		IntentFilter filter = new IntentFilter("de.berlinerzeitung.areader.p4paudio.CONTENT_RECEIVED");
		// From API 33 the receiver is registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(audioReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(audioReceiver, filter);

		// trigger media-browser-service
		Intent mediaWorkerIntent = new Intent(this, MMMediaBrowserService.class);
		// Asks the media browser service to load this issue's items, which leads to the playlist
		// broadcast.
		mediaWorkerIntent.setAction("de.berlinerzeitung.areader.p4pmediabrowser.action.GET_ITEMS");
		mediaWorkerIntent.putExtra("documentId", getPdfIssueId());
		startService(mediaWorkerIntent);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the current article index for recreation.
		outState.putInt("artIdx", startIdx);

	}

	@Override
	public void onStart() {
		super.onStart();
		// connect to service
		AudioPlayerHelper.start(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// disconnect from service
		AudioPlayerHelper.stop(this);
	}

	/**
	 * The issue id is -1 when the intent has no such extra.
	 */
	@Override
	protected void readPropertiesFromIntent() {
		super.readPropertiesFromIntent();
		pdfDocumentName = getIntent().getStringExtra(PdfActivity.EXTRA_PDF_DOCUMENT_NAME);
		groupName = getIntent().getStringExtra(PdfActivity.EXTRA_PDF_GROUP_NAME);
		coverUrl = getIntent().getStringExtra(PdfActivity.EXTRA_PDF_COVER_URL);
		coverTag = getIntent().getStringExtra(PdfActivity.EXTRA_PDF_COVER_TAG);
		shareGenUrl = getIntent().getStringExtra("extra_av_share_gen");
		shareSendUrl = getIntent().getStringExtra("extra_av_share_send");
		issueId = getIntent().getIntExtra(PdfIntentExtras.EXTRA_ISSUE_ID, -1);
	}

	@Override
	protected void writePropertiesToIntent(Intent intent) {
		super.writePropertiesToIntent(intent);
		intent.putExtra(PdfActivity.EXTRA_PDF_DOCUMENT_NAME, pdfDocumentName);
		intent.putExtra(PdfActivity.EXTRA_PDF_GROUP_NAME, groupName);
		intent.putExtra(PdfActivity.EXTRA_PDF_COVER_URL, coverUrl);
		intent.putExtra(PdfActivity.EXTRA_PDF_COVER_TAG, coverTag);

		// Share templates are copied only when present.
		if (shareGenUrl != null)
			intent.putExtra("extra_av_share_gen", shareGenUrl);

		if (shareSendUrl != null)
			intent.putExtra("extra_av_share_send", shareSendUrl);
	}

	/**
	 * Keeps bookmark state, current article, section list, startIdx, analytics and speech buttons
	 * in step with the pager position.
	 */
	@Override
	public void onArticleSelected(int idx) {
		super.onArticleSelected(idx);
		new LoadBookmarkStateTask().execute(Integer.valueOf(idx));
		String title = null;
		if (this.articles != null) {
			ContentResolver.ResortItem c = (ContentResolver.ResortItem) getArticles().get(idx);
			// The title is stripped of HTML for the analytics screen name.
			Spanned s = Html.fromHtml(c.getArticleJson().optString("title", ""));
			title = s.toString();
			selectArticle(this.currentArticle = (ContentResolver.ResortItem) this.articles.get(idx));
		}
		startIdx = idx;
		if (title != null)
			AnalyticsTracker.trackScreen(this, "ArticleView - " + title);

		updatePlaybackControls();
	}

	/**
	 * Records playback state and the playing entry, refreshing the buttons only when something
	 * changes.
	 */
	private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {

		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			// A null state counts as STATE_NONE, and a repeated state returns early.
			if (state != null) {
				if (playbackState == state.getState()) {
					return;
				}
				playbackState = state.getState();
			} else {
				if (playbackState == PlaybackStateCompat.STATE_NONE) {
					return;
				}
				playbackState = PlaybackStateCompat.STATE_NONE;
			}
			updatePlaybackControls();
		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {

			if (metadata == null) {

				currentAudioItem = null;

			} else {

				// Matches the session's article id against the playlist; when no entry matches,
				// the previous value is kept.
				String articleId = metadata.getString(P4PMediaBrowserService.METADATA_KEY_ARTICLE_ID);
				if (articleId != null && audioPlaylist != null) {
					for (JsonAudioItem item : audioPlaylist) {
						if (item.matchesId(articleId)) {

							currentAudioItem = item;
							break;
						}
					}
				} else {
					currentAudioItem = null;
				}
				updatePlaybackControls();
			}
		}

	};

	/**
	 * Synchronized with updatePlaybackControls, since the playlist is read there.
	 */
	@Override
	public synchronized void onContentReceived(List<JsonAudioItem> playlist) {
		this.audioPlaylist = playlist;
		// The list comes by broadcast after the session connected: its item is matched now.
		MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
		if (mediaController != null)
			mediaCallback.onMetadataChanged(mediaController.getMetadata());

		updatePlaybackControls();
	}

	@Override
	public void onMediaControllerRemoved(AppCompatActivity activity) {

	}

	/**
	 * Replays the controller's current state and metadata so the buttons are right as soon as the
	 * session is connected.
	 */
	@Override
	public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
		mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
		mediaCallback.onMetadataChanged(mediaController.getMetadata());
		updatePlaybackControls();
	}

	/**
	 * Three outcomes: no audio for the article gives a grey, disabled play button; audio not
	 * playing gives an enabled play button; playing this article shows the pause button.
	 */
	private synchronized void updatePlaybackControls() {
		JsonAudioItem item = null;

		// test if article has audio
		if (this.audioPlaylist != null && this.audioPlaylist.size() > 0 && this.currentArticle != null && this.currentArticle.getArticleId() != null) {
			for (JsonAudioItem i : this.audioPlaylist) {
				if (i.matchesId(currentArticle.getArticleId())) {
					item = i;
					break;
				}
			}
		}
		// update play button based on play state
		// if it's an audio article, show audio buttons
		if (item != null) {

			// update and show play/pause button
			speechPlayButton.setEnabled(true);
			speechPlayButton.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark));

			speechPauseButton.setEnabled(true);

			// Pause is shown only when the playing entry matches the article on screen and the
			// state is STATE_PLAYING.
			if (currentAudioItem != null && item.matchesId(currentAudioItem.getMediaId()) && playbackState == PlaybackStateCompat.STATE_PLAYING) {
				speechPlayButton.setVisibility(View.INVISIBLE);
				speechPauseButton.setVisibility(View.VISIBLE);
			} else {
				speechPlayButton.setVisibility(View.VISIBLE);
				speechPauseButton.setVisibility(View.INVISIBLE);
			}
		} else {
			speechPlayButton.setVisibility(View.VISIBLE);
			speechPlayButton.setColorFilter(ContextCompat.getColor(this, R.color.grey));
			speechPlayButton.setEnabled(false);
			speechPauseButton.setVisibility(View.INVISIBLE);
			speechPauseButton.setEnabled(false);
		}
	}

	@Override
	public PdfArticleViewActivity.ArticlePagerAdapter createPagerAdapter() {
		return new ArticlePagerAdapter(getSupportFragmentManager());
	}

	/**
	 * Wraps the articles list and issue id.
	 */
	@Override
	public ArticleDataSource createArticleReader() {
		if (articleDataSource == null) {
			articleDataSource = new ArticleListDataSource(articles, getPdfIssueId());
		}

		return articleDataSource;
	}

	/**
	 * Keeps fragments on data changes but reloads their content.
	 */
	protected class ArticlePagerAdapter extends PdfArticleViewActivity.ArticlePagerAdapter {

		public ArticlePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			// Each notifyDataSetChanged reloads every live fragment and returns
			// POSITION_UNCHANGED, so none is destroyed.
			ArticleFragment frag = (ArticleFragment) object;
			frag.reloadArticle(frag.getIdx());
			return PagerAdapter.POSITION_UNCHANGED;
		}
	}

	/**
	 * Steps the point size by 2 up to 30, persists it and posts an INCREASE event to live
	 * fragments; from 28 it reaches 30 and disables the larger button.
	 */
	@Override
	protected boolean increaseFontSize() {

		if (articleFontSize < 30) {

			articleFontSize += 2;

			getSharedPreferences("spPdfArticles", Context.MODE_MULTI_PROCESS).edit().putInt("spArticleFontSize", articleFontSize).apply();

			EventBus.post(FontSizeEvent.EVENT_NAME, new FontSizeEvent(FontSizeEvent.FontSizeEventType.INCREASE));

			if (!fontMinButton.isEnabled()) {
				fontMinButton.setEnabled(true);
			}

			if (articleFontSize == 30) {
				fontMaxButton.setEnabled(false);
			}

		}

		return false;
	}

	/**
	 * Steps down by 2 to no less than 10; from 12 it reaches 10 and disables the smaller button.
	 */
	@Override
	protected boolean decreaseFontSize() {

		if (articleFontSize > 10) {

			articleFontSize = articleFontSize - 2;

			getSharedPreferences("spPdfArticles", Context.MODE_MULTI_PROCESS).edit().putInt("spArticleFontSize", articleFontSize).apply();

			EventBus.post(FontSizeEvent.EVENT_NAME, new FontSizeEvent(FontSizeEvent.FontSizeEventType.DECREASE));
			if (!fontMaxButton.isEnabled()) {
				fontMaxButton.setEnabled(true);
			}

			if (articleFontSize == 10) {
				fontMinButton.setEnabled(false);
			}
		}

		return false;
	}

	/**
	 * Reads the stored percentage index; when it is missing the default is fontSizes.length / 2 (7
	 * for fourteen steps), and on failure 2.
	 */
	@Override
	protected int loadFontSizePref() {
		int fontSizeIdx;

		try {
			SharedPreferences prefs = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);

			fontSizeIdx = prefs.getInt("pdfAvFontSize", fontSizes.length / 2);
		} catch (Throwable t) {
			fontSizeIdx = 2;
		}
		return fontSizeIdx;
	}

	// Event

	public static class FontSizeEvent {

		/**
		 * The key that both EventBus.post and the fragments' register calls use.
		 */
		public static final String EVENT_NAME = "PdfAVActivity$d";

		private FontSizeEventType eventType = FontSizeEventType.INCREASE;

		public FontSizeEvent(final FontSizeEventType eventType) {
			this.eventType = eventType;
		}

		public FontSizeEventType getType() {
			return eventType;
		}

		@Override
		public String toString() {
			return "EventArticleFontChangeEvent{" +
					"eventType=" + eventType +
					'}';
		}

		/**
		 * Direction of a font size step.
		 */
		enum FontSizeEventType {

			INCREASE, DECREASE
		}
	}
}
