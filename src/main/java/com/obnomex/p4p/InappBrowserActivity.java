/*
 * A bare activity that shows one URL in a full-screen WebView. init stores the App reference.
 * onCreate refuses to run without that reference or without a data URI on the intent, and
 * otherwise loads the URI as the page.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a web page (the intent's data URI) inside the app. init() is called by App.onCreate.
 */
public class InappBrowserActivity extends Activity {

	private static App sApp;

	public static void init(App app) {
		sApp = app;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity closes at once when init has not run or the intent carries no URI, rather
		// than showing an empty view.
		if (sApp == null || getIntent().getData() == null) {
			finish();
			return;
		}
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new BaseWebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getData().toString());
	}
}
