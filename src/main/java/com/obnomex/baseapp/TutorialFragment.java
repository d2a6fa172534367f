/*
 * Fragment that shows content in a WebView with close, next and previous buttons: the welcome HTML
 * from the app messages in mode 0, or the tutorial URL in any other mode. During onboarding, next
 * and previous step through the main activity's screens; otherwise only close is shown. Links
 * loaded in the page are also fetched by RemoteContentLoader, whose result replaces the page on
 * the UI thread. The onboarding flag and the last link URL survive recreation through the saved
 * state.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.p4p.App;
import com.obnomex.p4p.BaseWebViewClient;
import com.obnomex.p4p.model.AppMessages;
import com.obnomex.util.RemoteContentLoader;

import de.berlinerzeitung.areader.R;

public class TutorialFragment extends BaseFragment implements OnClickListener, RemoteContentLoader.UrlLoadListener {

	protected View closeButton, nextButton, prevButton;
	protected boolean isBoarding = false;
    /**
     * Read from mode_bundle_key. It is -1 when the key is absent and 0 when there are no arguments
     * at all.
     */
    private int mode;
	WebView webView;
	View progressBar;
	String currentUrl=null;

	@Override
	public void onClick(View v) {

        if (v == closeButton) {
            getMainActivity().hideFullscreenFragment();
            if (v == nextButton) {
                MMApp.get().trialAboCheck();
            }
        } else if (v == nextButton) {
			// Mode 1 ends the flow and starts the trial check. Other modes pick a region first,
			// then show regions or, for a single-region app, push settings.
			if(mode == 1){
                getMainActivity().hideFullscreenFragment();
                MMApp.get().trialAboCheck();
            }else {
                MMApp.get().setRegionWithLatestBoughtIssueOrDefault();
                if(!MMApp.get().singleRegion()) {
                    getMainActivity().showRegionsFragment(true);
                }else{
                    getMainActivity().showPushSettings(true,false);
                }
            }
		}else if(v == prevButton){
			if(mode == 1){
				getMainActivity().showPushSettings(true,false);
			}else {
				getMainActivity().showLoginFragment(true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            isBoarding = savedInstanceState.getBoolean("mIsBoarding", false);
            currentUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
        }
        if(getArguments() != null) {
            mode = getArguments().getInt("mode_bundle_key", -1);
        }
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_fragment, container, false);

        // Onboarding hides close and shows next. Previous is hidden only on the first screen, mode
        // 0.
        if(isBoarding) {
            view.setBackgroundResource(R.color.white);
        }
		closeButton = view.findViewById(R.id.closeBtn);
		nextButton = view.findViewById(R.id.tutorial_btn_next);
		prevButton = view.findViewById(R.id.tutorial_btn_prev);

        if(isBoarding) {
            closeButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
			if(mode==0) {
				prevButton.setVisibility(View.INVISIBLE);
			}else{
				prevButton.setVisibility(View.VISIBLE);
			}
            nextButton.setOnClickListener(this);
			prevButton.setOnClickListener(this);
        } else {
            closeButton.setOnClickListener(this);
            closeButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
        }

		progressBar = view.findViewById(R.id.webViewProgressBar);

		@SuppressWarnings("deprecation")
		WebView mWebView = webView =(WebView) view.findViewById(R.id.tutorialWebView);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		//TODO: NOT UNCONDITIONALLY!!
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The client drives the progress bar and routes link clicks.
		mWebView.setWebViewClient(webViewClient);
        AppMessages msgs = MMApp.get().getState().getConfig().getAppMessages();
        // Mode 0 loads the welcome HTML as data. If the message or URL is null, the WebView stays
        // blank.
        if(mode==0) {
	        String normalWelcome = msgs.getNormalMessage();
	        if(normalWelcome!=null) {
		        webView.loadDataWithBaseURL(null, normalWelcome, "text/html", "utf-8", null);
	        }
        }else {
	        String url = msgs.getTutorialUrl();
	        if (url != null) {
		        webView.loadUrl(url);
	        }
        }
		return view;
	}

	WebViewClient webViewClient = new BaseWebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.equalsIgnoreCase("close://")) {
                (isBoarding ? nextButton:closeButton).performClick();
				return true;
			} else {
				progressBar.setVisibility(View.VISIBLE);
				currentUrl=url;
				RemoteContentLoader.getInstance().load(url,TutorialFragment.this);
				// Returning false lets the WebView load the URL itself as well. The loader's
				// result later replaces the page through loadDataWithBaseURL.
				return false;
			}
		}
	};

	@Override
	public void onLoadResult(String url, final String html) {
		// WebView calls must run on the UI thread, hence the post.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(html!=null){
					// Line breaks and tabs become spaces before the HTML is loaded. A null result
					// leaves the current page.
					String oneLine = html.replace('\n',' ').replace('\t',' ').replace('\r',' ');
					 webView.loadDataWithBaseURL(null, oneLine, "text/html", "utf-8", null);
					 // Forces a redraw one second later.
					 webView.postInvalidateDelayed(1000);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first onboarding screen a logged-in user cannot go back, since previous would
		// open the login screen.
		if(isBoarding && mode==0 && App.get().ssoLoggedIn()) {
			prevButton.setEnabled(false);
		}else if(isBoarding) {
			prevButton.setEnabled(true);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate, so recreation keeps the onboarding layout.
		outState.putBoolean("mIsBoarding", isBoarding);
		outState.putString("mCurrentlyLoadedUrl", currentUrl);
	}
}
