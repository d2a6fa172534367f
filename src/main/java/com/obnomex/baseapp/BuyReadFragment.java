/*
 * Shows one issue either as a purchase offer or, once bought, as a download that can be opened for
 * reading. onResume runs setupUI directly, or waits for evAppInitDone if app state is missing.
 * setupUI resolves the main issue and its supplements from the arguments and builds BuyItem rows
 * from the issue's price items. It then asks PayLib for item data, and payLibItemDataLoaded keeps
 * only the rows PayLib knows and adds them to the screen. A successful purchase switches mode to
 * READ_MODE, redraws, and reports the payment to a remote endpoint on a background thread.
 * EventBus events named by document id then drive the download progress of the main issue and of
 * each SupplementItem.
 */
package com.obnomex.baseapp;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.App;
import com.obnomex.p4p.FreeIssuePurchaseListener;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.AppIssueAccess;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PriceItem;
import com.obnomex.p4p.model.Purchase;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.baseapp.support.DateFormatter;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.util.zip.download.ZipDir;
import com.obnomex.util.zip.download.ZipDownload;
import com.obnomex.util.FormatUtil;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbCache;
import com.obnomex.util.thumbs.ThumbListener;

import de.berlinerzeitung.areader.R;

import common.enums.product.ProductTypes;

import org.apache.commons.lang3.time.DateUtils;
import pay.lib.core.PayLib;
import pay.lib.core.PayLibItem;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.connection.RealCall;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every callback interface itself, so the fragment is passed as the listener to
 * ThumbCache, EventBus, PayLib and the free-issue purchase flow.
 */
public class BuyReadFragment extends BaseFragment implements View.OnClickListener, ThumbListener, EventListener,
		PayLib.PayLibDataListener, PayLib.PayLibPurchaseListener,  FreeIssuePurchaseListener {

	public static final String TAG = BuyReadFragment.class.getSimpleName();
	/**
	 * Bundle key for the int id that setupUI looks up in the app's issue access; a negative id
	 * leaves the looked-up issue null.
	 */
	public static final String ARG_ISSUE_ID = "buyArgMainIssueId";
	/**
	 * Bundle key for BUY_MODE or READ_MODE; mode stays -1 until setupUI reads it.
	 */
	public static final String ARG_MODE_KEY = "buyArgModeKey";
	/**
	 * Optional bundle key; after a successful purchase its value is handed to setupAutoOpenArticle
	 * for the main issue.
	 */
	public static final String ARG_ARTICLE_STRING_ID = "buyArgArticleStringId";
	public static final int BUY_MODE = 1;
	public static final int READ_MODE = 2;

	protected Issue mainIssue;
	protected List<Issue> supplementIssues;
	protected TextView buyreadFragmentTitle;
	protected TextView buyreadNewspaperRegionText;
	protected TextView buyreadDate;
	protected TextView buyreadDate2;
	protected TextView buyreadDate3;
	protected TextView buyDocSizeText;
	protected TextView buyDocInfoText;
	protected TextView buyReadBtn;
	protected View buyContainer;
	protected ImageView mMainCover;
	protected View coverContainer;
	protected Space buyreadCoverContainerCenterSpace;
	protected LinearLayout mSupplementCoversContainer;
	protected LinearLayout mPurchaseOptionsContainer;
	protected View mBlockingProgress;
	protected Thumb mMainCoverThumb;
	protected View buyPopupLoginBtn;
	protected TextView buyPrivacyButton;
	protected View backButton;
	protected TextView buyFakeAboBtn;
	/**
	 * Guards setupUI so it runs once per created view; onCreateView resets it, so a recreated view
	 * is filled again.
	 */
	protected boolean isLoaded;
	protected int mode = -1;
	private View mainIssueDownloadContainer;
	private ProgressBar mainIssueDownloadProgressBar;
	protected List<BuyItem> mBuyItems = new ArrayList<>();
	protected List<SupplementItem> mSupplementItems = new ArrayList<>();
	/**
	 * Document id of the main issue, registered on EventBus in read mode; uiEvent compares
	 * incoming event names against it.
	 */
	private String mZipDirEventName = null;
	private ZipDir mZip = null;
	private OkHttpClient mOkHttpClient;
	/**
	 * Static, so the value is shared by all instances; setupUI assigns it only in the
	 * main-document branch, and the other branches keep whatever value was last stored.
	 */
	protected static boolean mShowAbos = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

		// Inflated without attaching, because the fragment framework attaches the returned view
		// itself.
		View v = inflater.inflate(R.layout.buyread_fragment, container, false);

		buyContainer = v.findViewById(R.id.buyreadContainer);
		mPurchaseOptionsContainer = (LinearLayout) v.findViewById(R.id.buyPurchaseOptionsContainer);
		// Containers and row lists are emptied together, so a recreated view does not show rows
		// built for an earlier view.
		mPurchaseOptionsContainer.removeAllViews();
		mSupplementCoversContainer = (LinearLayout) v.findViewById(R.id.buySupplementContainer);
		mSupplementCoversContainer.removeAllViews();
		mSupplementItems.clear();
		mBuyItems.clear();

		backButton = v.findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);

		buyPrivacyButton = (TextView) v.findViewById(R.id.buyPrivacyButton);
		buyPrivacyButton.setOnClickListener(this);
		buyFakeAboBtn = (TextView) v.findViewById(R.id.buyPopupFakeAboBtn);
		buyFakeAboBtn.setOnClickListener(this);
		buyreadFragmentTitle = (TextView) v.findViewById(R.id.buyreadFragmentTitle);
		buyreadNewspaperRegionText = (TextView) v.findViewById(R.id.buyreadNewspaperRegionText);
		buyreadDate = (TextView) v.findViewById(R.id.buyreadDate);
		buyreadDate2 = (TextView) v.findViewById(R.id.buyreadDate2);
		buyreadDate3 = (TextView) v.findViewById(R.id.buyreadDate3);
		buyDocSizeText = (TextView) v.findViewById(R.id.buyDocSizeText);
		buyDocInfoText = (TextView) v.findViewById(R.id.buyDocInfoText);

		buyPopupLoginBtn = v.findViewById(R.id.buyPopupLoginBtn);
		buyPopupLoginBtn.setOnClickListener(this);

		buyreadCoverContainerCenterSpace = (Space) v.findViewById(R.id.buyreadCoverContainerCenterSpace);
		mMainCover = (ImageView) v.findViewById(R.id.mainCover);
		coverContainer = v.findViewById(R.id.buyCoverContainer);
		mBlockingProgress = v.findViewById(R.id.buyread_blockingProgress);

		buyReadBtn = (TextView) v.findViewById(R.id.buyReadBtn);
		buyReadBtn.setOnClickListener(this);

		isLoaded = false;
		mainIssueDownloadContainer = v.findViewById(R.id.mainIssueDownloadContainer);
		mainIssueDownloadProgressBar = (ProgressBar) v.findViewById(R.id.mainIssueDownloadProgressBar);
		// A dedicated client with 60-second connect, read and write timeouts, used only by
		// registerPaymentInESuiteSystem.
		OkHttpClient.Builder b = new OkHttpClient.Builder();
		b.connectTimeout(60, TimeUnit.SECONDS);
		b.readTimeout(60, TimeUnit.SECONDS);
		b.writeTimeout(60, TimeUnit.SECONDS);
		mOkHttpClient = new OkHttpClient(b);

		return v;

	}

	/**
	 * Posts the purchase's SKU, token and the SSO app id as JSON to the payments endpoint for the
	 * given subscriber. It uses a blocking execute, which is why payLibPurchaseResult calls it
	 * from its own thread. It returns without doing anything when the item is null or the
	 * subscriber id is null or empty, and it returns quietly on any failure.
	 */
	public void registerPaymentInESuiteSystem(PayLibItem item, String subscriberId, String sessionID){

		if (item == null || subscriberId == null || subscriberId.isEmpty()){
			return;
		}

		item.getSku();

		// Call Payment API
		JSONObject json = new JSONObject();
		// If building the JSON body throws, the method returns before any request is made.
		try {
			json.put("packageName", "de.berlinerzeitung.areader");
			json.put("googlePlaySubscriptionId", item.getSku());
			json.put("token", item.getToken());
			json.put("applicationIdentifier", MMApp.get().getSSOIAPAppId());

		} catch (JSONException e) {
			String error = "registerPaymentInESuiteSystem(), ex = " + e;
			return;
		}


		MediaType JSON = LoginFragment.jsonMediaType;
		String jsonString = json.toString();
		// RequestBody.create is reached through Companion because OkHttp's factory is a Kotlin
		// companion function.
		RequestBody body = RequestBody.Companion.create(JSON, jsonString);

		// The endpoint is a format string, and String.format inserts the subscriber id into it;
		// the token and session id travel as headers.
		Request.Builder requestBuilder = new Request.Builder()
				.url(String.format(MMApp.get().getSSOPaymentsRegistrationEndpoint(), subscriberId))
				.addHeader("X-TokenId", SsoTokenHelper.getToken())
				.addHeader("X-SessionId", sessionID)
				.addHeader("Origin", "https://shop.example")
				.addHeader("x-version", "11.11.0")
				.post(body);


		Request request = requestBuilder.build();

		json.toString();
		SsoTokenHelper.getToken();

		try {
			// execute runs the call on the current thread. Any exception from the network, a null
			// body or reading the body ends in the catch and returns.
			RealCall call = (RealCall) mOkHttpClient.newCall(request);
			call.execute().body().string();

		} catch (Exception e) {
			String error = "loginInWithSocialMedia(), ex = " + e;
			return;
		}
	}


	/**
	 * Fills the header, cover and supplement rows, then shows either the purchase controls or the
	 * read button depending on mode. It is called from setupUI, onResume and payLibPurchaseResult,
	 * so it can run several times on one view; each run rebuilds the supplement rows from scratch.
	 * It returns early while mainIssue is still null, for example in onResume before app state
	 * exists.
	 */
	private void setBuyreadFragmentMode() {
		
		if (mainIssue == null)
			return;
		
		buyreadNewspaperRegionText.setText(mainIssue.getTitle());
		// One issue date is split into weekday, day-month and year across three views.
		buyreadDate.setText(DateFormatter.formatWeekday(mainIssue.getDate()));
		buyreadDate2.setText(DateFormatter.formatDayMonth(mainIssue.getDate()));
		buyreadDate3.setText(DateFormatter.formatYear(mainIssue.getDate()));

		buyContainer.setVisibility(View.VISIBLE);
		mPurchaseOptionsContainer.setVisibility(View.VISIBLE);

		// The login button shows only when the user is not logged in through SSO; in read mode it
		// is hidden again further down.
		if (App.get().ssoLoggedIn()) {
			buyPopupLoginBtn.setVisibility(View.GONE);
		} else {
			buyPopupLoginBtn.setVisibility(View.VISIBLE);
		}

		buyPrivacyButton.setVisibility(View.VISIBLE);
		buyreadFragmentTitle.setText(getResources().getString(R.string.buy_issue));

		setMainCoverThumb();

		// Beilagen / Supplementary
		if (supplementIssues != null && supplementIssues.size() > 0) {
			buyreadCoverContainerCenterSpace.setVisibility(View.GONE);
			mSupplementCoversContainer.setVisibility(View.VISIBLE);
			mSupplementCoversContainer.removeAllViews();

            mSupplementItems.clear();
            for (Issue supplement : supplementIssues) {
                mSupplementItems.add(new SupplementItem(supplement));
            }
            // Rows are added inside a posted Runnable, so they reach the container on a later pass
            // of the main thread; any Throwable while adding is swallowed.
            mSupplementCoversContainer.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (SupplementItem mSupplementItem : mSupplementItems) {
                            mSupplementCoversContainer.addView(mSupplementItem.getView());
                        }
                    } catch (Throwable tr) {
                    }
                }
            });

		} else {
			// The center spacer fills the gap left by missing supplements, and only on tablets.
			if (isTablet()) {
				buyreadCoverContainerCenterSpace.setVisibility(View.VISIBLE);
			}
			mSupplementCoversContainer.setVisibility(View.GONE);
		}

		// Read / Buy buttons
		if (mode == READ_MODE) {
			mPurchaseOptionsContainer.setVisibility(View.GONE);
			buyPopupLoginBtn.setVisibility(View.GONE);
			buyFakeAboBtn.setVisibility(View.GONE);
			buyReadBtn.setVisibility(View.VISIBLE);
			buyReadBtn.setEnabled(false);
			buyReadBtn.setText(R.string.buyReadBtn);

			// Registering under the document id makes uiEvent receive the download updates for the
			// main issue.
			mZipDirEventName = mainIssue.getDocId();
			EventBus.register(mZipDirEventName, this);
			mZip = App.get().getZipDirForDoc(mainIssue);
			setupZipState(mZip);
			// A zip in state 0 triggers downloadDoc; its progress then arrives as events under
			// mZipDirEventName.
			if (mZip.getState() == 0) {
				MMApp.get().downloadDoc(mainIssue);
			}

			// Beilagen
			if (supplementIssues != null && supplementIssues.size() > 0) {
                mSupplementCoversContainer.removeAllViews();
                mSupplementItems.clear();

                for (Issue supplement : supplementIssues) {
                    mSupplementItems.add(new SupplementItem(supplement));
                }

                mSupplementCoversContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (SupplementItem mSupplementItem : mSupplementItems) {
                                mSupplementCoversContainer.addView(mSupplementItem.getView());
                                mSupplementItem.setupZipState();
                            }
                        } catch (Throwable tr) {
                        }

                    }
                });
			}

		} else {

            // Buy mode hides the read button and the main download progress.
            buyReadBtn.setVisibility(View.GONE);
            mainIssueDownloadContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * Asks the ThumbCache for the cover, keyed by URL and last-modified time, with this fragment
	 * as listener. If no bitmap is ready yet, the cover is made transparent so thumbAvailable can
	 * fade it in later.
	 */
	private void setMainCoverThumb() {
		Bitmap thumbBitmap;
		mMainCoverThumb = ThumbCache.getInstance().getThumb(mainIssue.getCoverUrl(true),
				Long.toString(mainIssue.getLastModified().getTime()), this);

		thumbBitmap = mMainCoverThumb.getBitmap();

		if (thumbBitmap == null) {
			mMainCover.setAlpha(0f);
		}
		mMainCover.setImageBitmap(thumbBitmap);
	}

	/**
	 * Resolves mainIssue, its supplements and its price rows from the arguments, then asks PayLib
	 * for product data. The issue is the linked issue when it is a main document or has a
	 * single-purchase product. Otherwise it is the first "pdf" issue of the temporary region with
	 * the same date, falling back to the linked issue if none is found.
	 */
	private void setupUI() {
		if (isLoaded)
			return;

		AppIssueAccess iAccess = App.get().getState().getIssueAccess();
		// getInt returns 0 when the key is missing.
		int mainIssueId = getArguments().getInt(ARG_ISSUE_ID);
		mode = getArguments().getInt(ARG_MODE_KEY);

		Issue link = null;
		if (mainIssueId >= 0) {
			link = iAccess.getIssue(mainIssueId);
		}
		if (MMApp.get().isMainDoc(link)) {
			mainIssue = link;
			buyDocSizeText.setText(
					getString(R.string.buyReadSizeTextFormat, FormatUtil.formatSize(link.getSize())));
			EventBus.register(link.getDocId(), this);
			supplementIssues = MMApp.get().getAllBeilagenForDoc(mainIssue);

			if (mainIssue != null) {
				Date buyDate = mainIssue.getDate();
				// DateUtils.isSameDay compares calendar day only, so an issue dated the same day
				// as the group's first issue gets subscription offers and no fake subscription
				// button; an issue from an older day gets the button instead.
				mShowAbos = DateUtils.isSameDay(mainIssue.getGroup().getIssues().get(0).getDate(), buyDate);
			} else {
				mShowAbos = false;
			}
			if (!mShowAbos) {
				buyFakeAboBtn.setVisibility(View.VISIBLE);
			} else {
				buyFakeAboBtn.setVisibility(View.GONE);
			}

		} else {
			// check if single purchase
			if (MMApp.get().hasSinglePurchaseProductAvailable(link)) {
				mainIssue = link;
				buyDocSizeText.setText(
						getString(R.string.buyReadSizeTextFormat, FormatUtil.formatSize(link.getSize())));
				EventBus.register(link.getDocId(), this);
				buyFakeAboBtn.setVisibility(View.GONE);
			} else {
				// get MainIssue
				List<Issue> links = MMApp.get().getTmpRegion().getIssues();
				for (int i = 0; i < links.size(); i++) {
					Issue pdfiss = links.get(i);
					// Date.equals compares exact milliseconds, and break keeps the first match in
					// list order.
					if (pdfiss.getType().equals("pdf") && pdfiss.getDate().equals(link.getDate())) {
						mainIssue = pdfiss;
						break;
					}
				}

				if (mainIssue != null) {
					supplementIssues = MMApp.get().getAllBeilagenForDoc(mainIssue);
					// Both the linked and the resolved document ids are registered, so events for
					// either reach uiEvent.
					EventBus.register(link.getDocId(), this);
					EventBus.register(mainIssue.getDocId(), this);
					buyDocSizeText.setText(
							getString(R.string.buyReadSizeTextFormat, FormatUtil.formatSize(mainIssue.getSize())));
				} else {
					mainIssue = link;
					buyDocSizeText.setText(
							getString(R.string.buyReadSizeTextFormat, FormatUtil.formatSize(link.getSize())));
					EventBus.register(link.getDocId(), this);
					buyFakeAboBtn.setVisibility(View.GONE);
				}

			}
		}

		if (mainIssue != null) {
			if (MMApp.get().isBeilagen(mainIssue)) {
				buyDocInfoText.setText("Beilage");
			} else if (MMApp.get().isProspekte(mainIssue)) {
				buyDocInfoText.setText("Prospekte");
			} else {
				String customDocInfoText = MMApp.get().getCustomDocInfoForGroup(mainIssue.getGroup());
				// Groups without custom info text get the fixed default text.
				if (customDocInfoText == null) {
					customDocInfoText = "erscheint täglich";
				}
				buyDocInfoText.setText(customDocInfoText);

			}
		}

		// priceItems and mBuyItems grow in the same order: the single-issue price first, then any
		// subscriptions.
		ArrayList<PriceItem> priceItems = new ArrayList<>();

		if (mainIssue != null) {
			PriceItem singlePricItem = mainIssue.getSinglePriceItem();
			if (singlePricItem != null) {
				priceItems.add(singlePricItem);
				BuyItem view = new BuyItem(singlePricItem);
				mBuyItems.add(view);
			}

			if (mShowAbos) {
				// Only product types that ProductTypes.typeOf maps to 3 through 8 get a row; every
				// other type is skipped.
				for (PriceItem prodId : mainIssue.getGroup().getProductInfo().getPriceItems()) {
					int subType = ProductTypes.typeOf(prodId.getTypeName());
					switch (subType) {
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
							priceItems.add(prodId);
							BuyItem view = new BuyItem(prodId);
							mBuyItems.add(view);
							break;
					}
				}
			}

			// Product data comes back through payLibItemDataLoaded. With no price items nothing is
			// requested, and no purchase rows are ever added.
			if (priceItems.size() > 0) {
				// get payment info
				PayLib.get().loadItemData(this, PriceItem.toProductIds(priceItems),
						DeviceIdentity.get().getAccountUid());
			}

		}

		// Hides the blocking progress that onResume shows while waiting for app init.
		mBlockingProgress.setVisibility(View.GONE);
		setBuyreadFragmentMode();

		isLoaded = true;

	}

	/**
	 * Builds the gap placed between purchase rows. In landscape the gap has buyItemVerticalSpace
	 * as its width and full height. In portrait it has full width and that size as its height.
	 */
	public Space createItemSpace() {
		Space separator = new Space(getMainActivity());
		LinearLayout.LayoutParams paramsSeparator;
		if (MMApp.get().isLandscape()) {
			paramsSeparator = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.buyItemVerticalSpace),
					ViewGroup.LayoutParams.MATCH_PARENT);

		} else {
			paramsSeparator = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					getResources().getDimensionPixelSize(R.dimen.buyItemVerticalSpace));

		}
		separator.setLayoutParams(paramsSeparator);

		return separator;

	}

	/**
	 * Dispatches by comparing the clicked view with the stored view fields.
	 */
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			getMainActivity().hideFullscreenFragment();
		} else if (v == buyPrivacyButton) {
			try {
				// Any exception from reading the privacy URL or opening the web view is printed
				// and ignored.
				getMainActivity().showInappWebView(MMApp.get().getState().getSettings().getString("privacyUrl"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v == buyPopupLoginBtn) {
			getMainActivity().showLoginFragment(false);
		} else if (v == buyFakeAboBtn) {
			// reload the buy screen with the newest issue of the group
			getMainActivity().reloadBuyFragment(mainIssue.getGroup().getIssues().get(0));
		} else if (v == buyReadBtn) {
			// The click does nothing unless the main issue's zip is in state 3.
			ZipDir _mZip = App.get().getZipDirForDoc(mainIssue);
			if (_mZip.getState() == 3) {
				getMainActivity().openReader(mainIssue, 0, false);
			}
		}
	}

	public void onFreeIssuePurchaseSuccess(Issue iss, Object downloadTask) {
	}

	/**
	 * Reports no network whatever the value of isNetworkError.
	 */
	public void onFreeIssuePurchaseFailed(Issue iss, Object downloadTask, boolean isNetworkError) {
		getMainActivity().noNetwork();
	}

	/**
	 * Registers for doc-access updates on every resume. If app state is missing, setupUI is
	 * postponed until uiEvent receives evAppInitDone, with the blocking progress shown in the
	 * meantime.
	 */
	@Override
	public void onResume() {
		super.onResume();
		EventBus.register("evDocAccessUpdated", this);
		if (App.get().getState() != null) {
			setupUI();
		} else {
			EventBus.register("evAppInitDone", this);
			mBlockingProgress.setVisibility(View.VISIBLE);
		}

		// Runs again even after setupUI has already drawn, and returns early when mainIssue is
		// still unknown.
		setBuyreadFragmentMode();

		// A read-mode screen whose issue is already in state 3 closes itself on resume.
		if (mode == READ_MODE) {
			if (mZip != null && mZip.getState() == 3) {
				getMainActivity().hideFullscreenFragment();
			}
		}

		AnalyticsTracker.trackScreen(getActivity(), "Buyscreen / Checkout");
	}

	/**
	 * Resets each supplement cover to the fixed cover dimensions, replacing the WRAP_CONTENT size
	 * set after a Glide load.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (mSupplementItems != null) {
			for (SupplementItem _item : mSupplementItems) {

				if (_item.mSupplementCover != null) {
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.getResources().getDimensionPixelSize(R.dimen.supplementCoverWidth),
							this.getResources().getDimensionPixelSize(R.dimen.supplementCoverHeight));
					_item.mSupplementCover.setLayoutParams(params);
				}
			}
		}
	}

	/**
	 * One supplement issue row. It listens on EventBus under the issue's document id from
	 * construction, inflates its view lazily, and shows the issue's download progress.
	 */
	class SupplementItem implements EventListener {

		protected TextView supplementIssueTitle;
		protected TextView supplementIssueDate;
		protected ImageView mSupplementCover;
		protected View supplementIssueDownloadContainer;
		protected ProgressBar supplementIssueDownloadProgressBar;
		private Issue mIssue;
		private View mRoot;
		private String mSupplementZipDirEventName = null;
		private ZipDir mSupplementZip = null;

		public SupplementItem(Issue iss) {
			mIssue = iss;
			mSupplementZipDirEventName = mIssue.getDocId();
			EventBus.register(mSupplementZipDirEventName, this);
		}

		// Loads the cover with Glide; once loaded the cover keeps its own size.
		private void setSupplementCoverThumb(Issue supplement) {

			// A cover still at WRAP_CONTENT height gets the fixed supplement size first, so the
			// row keeps its place while the image loads.
			if (mSupplementCover.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)  {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.supplementCoverWidth),
						getResources().getDimensionPixelSize(R.dimen.supplementCoverHeight));
				mSupplementCover.setLayoutParams(params);

			}

			ThumbCache.getInstance();
			String url = supplement.getCoverUrl(false);
			// The last-modified time is the Glide signature, so a changed issue gets a new cache
			// key instead of the old cover.
			String signature = Long.toString(supplement.getLastModified().getTime());
			RequestListener<Drawable> listener = new RequestListener<Drawable>() {
				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					// Returning false lets Glide still put the drawable into the ImageView after
					// the size change.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					mSupplementCover.setLayoutParams(params);
					return false;
				}

				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
					// Returning false leaves failure handling to Glide's default behavior.
					return false;
				}
			};

			RequestBuilder<Drawable> request = Glide.with(BuyReadFragment.this).load(url);
			request.listener(listener);
			request.signature(new ObjectKey(signature))
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(mSupplementCover);
		}

		public void addToContainer(ViewGroup container) {
			container.addView(mRoot);
		}

		/**
		 * The layout is inflated only on the first call, but the texts and the cover load are
		 * refreshed on every call.
		 */
		public View getView() {
			if (mRoot == null) {
				mRoot = LayoutInflater.from(getMainActivity()).inflate(R.layout.buyread_fragment_supplement_item,
						mSupplementCoversContainer, false);
				mSupplementCover = (ImageView) mRoot.findViewById(R.id.supplementCover);
				supplementIssueTitle = (TextView) mRoot.findViewById(R.id.supplementIssueTitle);
				supplementIssueDate = (TextView) mRoot.findViewById(R.id.supplementText2);
				supplementIssueDownloadContainer = mRoot.findViewById(R.id.supplementIssueDownloadContainer);
				supplementIssueDownloadProgressBar = (ProgressBar) mRoot.findViewById(R.id.supplementIssueDownloadProgressBar);


			}
			supplementIssueTitle.setText(mIssue.getTitle());
			supplementIssueDate.setText(R.string.beilage);
			setSupplementCoverThumb(mIssue);

			return mRoot;
		}

		public void setupZipState() {
			mSupplementZip = App.get().getZipDirForDoc(mIssue);
			setupSupplementZipState(mSupplementZip);
		}

		protected void setupSupplementZipState(final ZipDir _mSupplementZip) {
			// setupZipState can run before getView has inflated the row; in that case the state is
			// not applied.
			if (supplementIssueDownloadContainer == null || supplementIssueDownloadProgressBar == null)
				return;

			mSupplementZip = _mSupplementZip;
			// States 0 and 3 hide the progress; states 1 and 2 show it. Without a download object
			// the bar gets max 1000 and progress 0, which draws empty.
			switch (mSupplementZip.getState()) {
				case 0:
				case 3:
					supplementIssueDownloadContainer.setVisibility(View.INVISIBLE);
					break;
				case 1:
				case 2:
					ZipDownload download = mSupplementZip.getDownload();
					if (download == null) {
						supplementIssueDownloadProgressBar.setMax(1000);
						supplementIssueDownloadProgressBar.setProgress(0);
					} else {
						supplementIssueDownloadProgressBar.setMax(download.getProgressMax());
						supplementIssueDownloadProgressBar.setProgress(download.getProgress());
					}
					supplementIssueDownloadProgressBar.setVisibility(View.VISIBLE);
					supplementIssueDownloadProgressBar.invalidate();
					supplementIssueDownloadContainer.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}


		}

		@Override
		public boolean uiEvent(String name, Object data) {
			if (!isAdded())
				return false;

			if (name.equals(mSupplementZipDirEventName)) {
				mSupplementZip = (ZipDir) data;
				setupSupplementZipState(mSupplementZip);
				return true;
			}
			if (isResumed() && isVisible()) {
				return true;
			}
			return false;
		}

	}

	@Override
	public void payLibItemDataLoaded(List<PayLibItem> items) {
		if (!isAdded())
			return;

		// Removal goes through the iterator, because removing from the list inside a for-each loop
		// would throw ConcurrentModificationException.
		Iterator<BuyItem> iterator = mBuyItems.iterator();
		while (iterator.hasNext()) {
			BuyItem buyItem = iterator.next();
			if (buyItem.matchPayment(items) == false){
				iterator.remove();
			}
		}
		// The rows are added in a posted Runnable, and any Throwable while adding them is
		// swallowed.
		mPurchaseOptionsContainer.post(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < mBuyItems.size(); i++) {
						if (i > 0){
							mPurchaseOptionsContainer.addView(createItemSpace());
						}

						mPurchaseOptionsContainer.addView(mBuyItems.get(i).getView());
					}
				} catch (Throwable tr) {
				}
			}
		});
	}

	@Override
	public void payLibPurchaseResult(String sku, PayLibItem payment, boolean resultOK, Object purchase) {

		if (!resultOK) {
			// cancelled or error
		} else {
			Purchase appPurchase = (Purchase) purchase;
			App.get().finalizePurchaseSuccess(appPurchase, payment.getPurchaseData(), true);
			EventBus.post("evPayLibPurchaseSuccess", null);
			App.get().fireDocAccessUpdated();

			// track order
			AnalyticsTracker.logEvent(payment.getSku(), payment.getToken(), payment.getPrice());

			// switch to read mode
			mode = READ_MODE;

			// update view
			setBuyreadFragmentMode();
			// Guards against a fragment created without arguments.
			String autoOpen = getArguments() != null ? getArguments().getString(ARG_ARTICLE_STRING_ID) : null;
			if (autoOpen != null) {
				MMApp.get().setupAutoOpenArticle(mainIssue, autoOpen);
			}

			// The report runs on its own thread because registerPaymentInESuiteSystem blocks on
			// the network. Any exception, including one from getActiveExtAbo, is printed there.
			Thread myRegisterPaymentInESuiteSystemThread = new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						registerPaymentInESuiteSystem(payment, MMApp.get().getActiveExtAbo().getSubscriberId(), MMApp.get().getActiveExtAbo().getSessionId());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			myRegisterPaymentInESuiteSystemThread.start();


		}

	}

	/**
	 * Pairs a PriceItem with the PayLibItem found by matchPayment. Rows without a match are
	 * removed before their view is built, so on-screen rows always have a payment.
	 */
	class BuyItem implements View.OnClickListener {

		private PayLibItem payment;
		private PriceItem product;
		private View itemView;

		private TextView nameText;
		private TextView priceText;

		public BuyItem(PriceItem product) {
			this.product = product;
		}

		public boolean matchPayment(List<PayLibItem> items) {
			for (PayLibItem item : items) {
				// Product ids are compared case-insensitively, and the first match wins. Its store
				// price is copied into the PriceItem so getView shows it.
				if (item.getProductId().equalsIgnoreCase(product.getProductId())) {
					this.payment = item;
					product.setPrice(item.getPrice());
					return true;
				}

			}
			
			return false;
		}


		public View getView() {
			if (itemView == null) {
				itemView = LayoutInflater.from(getMainActivity())
						.inflate(R.layout.buy_item, mPurchaseOptionsContainer, false);
				itemView.setOnClickListener(this);
				nameText = (TextView) itemView.findViewById(R.id.buyItemName);
				priceText = (TextView) itemView.findViewById(R.id.buyItemPrice);
			}
			nameText.setText(product.getName());
			priceText.setText(product.getPrice());

			return itemView;
		}

		@Override
		public void onClick(View v) {
			// Starts the purchase with this fragment as PayLib listener, so the outcome arrives in
			// payLibPurchaseResult.
			App.get().purchaseWithPayLib(getMainActivity(),
					BuyReadFragment.this,
					product, payment,
					new Purchase(product, mainIssue, payment));
		}
	}

	@Override
	public boolean thumbAvailable(Thumb thumb) {
		if (!isAdded())
			return false;

		if (thumb == mMainCoverThumb) {
			Bitmap thumbBitmap = thumb.getBitmap();
			mMainCover.setImageBitmap(thumbBitmap);
			if (thumbBitmap != null) {
				mMainCover.animate().alpha(1f);
			}
			return true;
		}

		return false;
	}


	public void thumbError(Thumb thumb, int code) {
		// Errors for other thumbs are ignored.
		if (thumb == mMainCoverThumb) {
			mMainCover.setImageBitmap(null);
		}
	}


	/**
	 * Shows the download progress of the main issue and enables the read button once the issue is ready.
	 *
	 * @param _mZip zip directory of the main issue
	 */
	protected void setupZipState(final ZipDir _mZip) {
		mZip = _mZip;
		switch (mZip.getState()) {
			// State 0 hides the progress; setBuyreadFragmentMode starts the download for this
			// state.
			case 0:
				mainIssueDownloadContainer.setVisibility(View.INVISIBLE);
				break;
			case 1:
			case 2:
				ZipDownload download = mZip.getDownload();
				// Without a download object the bar is drawn empty, at max 1000 and progress 0.
				if (download == null) {
					mainIssueDownloadProgressBar.setMax(1000);
					mainIssueDownloadProgressBar.setProgress(0);
				} else {
					mainIssueDownloadProgressBar.setMax(download.getProgressMax());
					mainIssueDownloadProgressBar.setProgress(download.getProgress());
				}
				mainIssueDownloadProgressBar.setVisibility(View.VISIBLE);
				mainIssueDownloadProgressBar.invalidate();
				mainIssueDownloadContainer.setVisibility(View.VISIBLE);
				break;
			case 3:
				// the issue is ready to read
				mainIssueDownloadContainer.setVisibility(View.INVISIBLE);
				buyReadBtn.setEnabled(true);
				buyReadBtn.setText(R.string.read_issue);
				break;
			default:
				break;
		}

	}

	@Override
	public boolean uiEvent(String name, Object data) {
		if (!isAdded())
			return false;

		if (name.equals("evAppInitDone")) {
			setupUI();
		} else if (name.equals(mZipDirEventName)) {
			mZip = (ZipDir) data;
			setupZipState(mZip);
			return true;
		}
		if (isResumed() && isVisible()) {
			return true;
		}
		return false;
	}

}
