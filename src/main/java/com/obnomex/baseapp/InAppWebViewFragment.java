/*
 * Shows HTML in a WebView that runs as a dialog on tablets and as a fullscreen fragment otherwise.
 * The source comes from the "urlBundle" argument: keyword names load local text assets, http and
 * file URLs load directly, and any other string is rendered as raw HTML. The tutorial button
 * fetches remote content through RemoteContentLoader, whose callback onLoadResult shows the HTML
 * or one of two error texts. The click handler and callbacks use views assigned in onCreateView,
 * so they rely on it having run first.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.p4p.App;
import com.obnomex.p4p.BaseWebViewClient;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.util.RemoteContentLoader;
import com.obnomex.util.RemoteContentLoader.UrlLoadListener;

import de.berlinerzeitung.areader.R;

public class InAppWebViewFragment extends BaseDialogFragment implements View.OnClickListener,UrlLoadListener {



	protected WebView webView;
	protected View progressBar;
	/**
	 * url starts as the argument value and is later overwritten: the imprint branch appends a
	 * region suffix, and the tutorial button replaces it with the configured tutorial URL.
	 */
	protected String url,tutorialUrl;
	/**
	 * Carried across recreation under the key "mCurrentlyLoadedUrl" in onCreate and
	 * onSaveInstanceState.
	 */
	protected String loadedUrl=null;

	protected View closeButton,backButton,bottomBar,errorText,errorNoNetworkText,loadTutorialButton;


	@Override
	public void onLoadResult(final String url, final String data) {
				// Posting to the WebView runs the view changes on the UI thread, whatever thread
				// delivers the result.
				webView.post(new Runnable() {
					@Override
					public void run() {
						if(data != null && url != null){
							// Stops any page still loading so that the delivered HTML is not
							// replaced by it.
							webView.stopLoading();
							webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
							errorNoNetworkText.setVisibility(View.INVISIBLE);
							errorText.setVisibility(View.INVISIBLE);

						}else{
							// A null url or null data counts as failure, and the network check
							// decides which error text appears.
							boolean isAvailable = DeviceIdentity.isNetworkAvailable();

							if(!isAvailable){
								errorNoNetworkText.setVisibility(View.VISIBLE);

							}else {
								errorText.setVisibility(View.VISIBLE);
							}
						}


					}
				});
			
		}


	@Override
	public boolean handleBackPressed() {
		// Before onboarding is done, leaving this screen opens the login fragment; false is
		// returned in every case.
		if(!MMApp.get().isBoardingDone())
			this.getMainActivity().showLoginFragment(true);
		return false;
	}

	@Override
	public void onClick(View v) {
		if(v==closeButton){
			// On tablets onCreate sets a frameless dialog style, so closing means dismiss; on
			// other devices the activity hides its fullscreen slot.
			if(isTablet()){
				dismiss();
			}else{
				this.getMainActivity().hideFullscreenFragment();
			}
			if(!MMApp.get().isBoardingDone())
				this.getMainActivity().showLoginFragment(true);

		}
		else if(v==backButton){
			if(webView.canGoBack()){
				webView.goBack();
			}else {
				// With no history left, the back bar is hidden rather than leaving the screen.
				bottomBar.setVisibility(View.GONE);
			}
		}
		else if(v==loadTutorialButton){
			url=MMApp.get().getState().getConfig().getString("TutorialUrl");
			// Storing the tutorial URL in the arguments makes a recreated view, which reads
			// "urlBundle" in onCreateView, open the tutorial branch.
			getArguments().putString("urlBundle",url);

			// A non-null return is shown at once, and this fragment is also passed in as the
			// listener for onLoadResult.
			String tutorialData=RemoteContentLoader.getInstance().load(url,this);
			if(tutorialData!=null) webView.loadDataWithBaseURL(null, tutorialData, "text/html", "utf-8", null);

			loadTutorialButton.setVisibility(View.GONE);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
			loadedUrl= savedInstanceState.getString("mCurrentlyLoadedUrl");

		if(isTablet()){
			setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent);
		}
		try{
			// If the config lookup throws, tutorialUrl stays null, and the tutorial check below
			// then matches only the "TutorialUrl" keyword.
			tutorialUrl=MMApp.get().getState().getConfig().getString("TutorialUrl");
		}catch(Throwable ignore){}

		try{
			MMApp.get().getState().getConfig().getString("impressum");
		}catch(Throwable ignore){}

	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		url=getArguments().getString("urlBundle");
		View view = inflater.inflate(R.layout.inapp_webview_fragment, container,false);
		try{
			bottomBar=view.findViewById(R.id.bottomBar);
			bottomBar.setVisibility(View.GONE);

			backButton=view.findViewById(R.id.webViewBackBtn);
			backButton.setOnClickListener(this);
			errorText=view.findViewById(R.id.errorText);
			errorText.setVisibility(View.INVISIBLE);
			errorNoNetworkText = view.findViewById(R.id.errorNoNetworkText);
			errorNoNetworkText.setVisibility(View.INVISIBLE);
			webView=(WebView) view.findViewById(R.id.webView);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.setWebViewClient(webViewClient);
			loadTutorialButton = view.findViewById(R.id.loadTutorialBtn);

			if(loadTutorialButton!=null){
				loadTutorialButton.setOnClickListener(this);
				loadTutorialButton.setVisibility(View.GONE);
			}

			// The branches are checked in order, so the keywords win over the http and file
			// prefixes, and any string matching none of them is treated as HTML markup.
			if(url!=null){
				if(url.equals("impressum")){
					// fall back to the generic imprint when no region-specific one exists
					String impresumsURL = url;
					// With a region key k, "impressum" becomes "impressum.k", and the generic
					// "impressum" asset is used only when that text is null.
					url = url + "." + MMApp.get().getSelectedRegionPdfGroup().getRegion().getKey();
					String text = App.get().getTextAssetManager().getText(url);
					if(text!=null)webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
					else{
						text = App.get().getTextAssetManager().getText(impresumsURL);
						if(text!=null)webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
					}

				}
				else if(url.equals("privacy")){
					String text = App.get().getTextAssetManager().getText(url);
					if(text!=null)webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
				}
				else if(url.equals("TutorialUrl")||url.equals(tutorialUrl)){
					// The tutorial page is loaded from the online address in the app messages, and
					// nothing loads when that address is null.
					String onlineTutorialUrl = MMApp.get().getState().getConfig().getAppMessages().getTutorialUrl();
					if(onlineTutorialUrl!=null)webView.loadUrl(onlineTutorialUrl);
				}
				else if(url.equals("faq")){
					String text = App.get().getTextAssetManager().getText(url);
					if(text!=null)webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
				}
				else if(url.equals("termsOfUse")){
					String text = App.get().getTextAssetManager().getText(url);
					if(text!=null)webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
				}

				else if(url.startsWith("http")||url.startsWith("file://")){
					// The "http" prefix also covers https, and only these URLs need a network, so
					// file URLs still load offline.
					if(url.startsWith("http")&&!DeviceIdentity.isNetworkAvailable()){
						errorNoNetworkText.setVisibility(View.VISIBLE);
					}else{
						webView.getSettings().setSupportZoom(true);
						webView.getSettings().setBuiltInZoomControls(true);
						webView.getSettings().setDisplayZoomControls(false);

						webView.loadUrl(url);
					}

				}else {
					// A string that is neither a keyword nor a URL is treated as HTML markup and
					// shown as it is.
					String textToShow= url;
					webView.loadDataWithBaseURL(null, textToShow, "text/html", "utf-8", null);
				}
			}
			closeButton= view.findViewById(R.id.closeBtn);
			closeButton.setOnClickListener(this);
			progressBar=view.findViewById(R.id.webViewProgressBar);

		}catch(Throwable t){
			t.printStackTrace();
		}

		return view;
	}

	WebViewClient webViewClient = new BaseWebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.e("TUTORIAL","onPageFinished: "+url);
			progressBar.setVisibility(View.INVISIBLE);
			// The outer class's url is meant here, not the page url parameter; the back bar
			// appears only when there is history and the screen is not the tutorial.
			if(view.canGoBack() && !InAppWebViewFragment.this.url.equals(tutorialUrl)){
				bottomBar.setVisibility(View.VISIBLE);
			}else{
				bottomBar.setVisibility(View.GONE);
			}


		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.e("TUTORIAL","onPageStarted: "+url);
			
			progressBar.setVisibility(View.VISIBLE);
			// The bar is hidden while a page loads and shown again, if at all, in onPageFinished.
			bottomBar.setVisibility(View.GONE);


		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// mailto links go to an external app through ACTION_SENDTO; without a mail app the tap
			// does nothing. Returning false lets the WebView load all other URLs itself.
			if(url.startsWith("mailto:")){
				try{
					startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
				}catch(ActivityNotFoundException ignore){}
				return true;
			}
			return false;
		}

	};


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Loading is stopped before the WebView is destroyed, because the WebView field must not
		// be used after the view is gone.
		webView.stopLoading();
		webView.destroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same key that onCreate reads back.
		outState.putString("mCurrentlyLoadedUrl",loadedUrl);

	}

}
