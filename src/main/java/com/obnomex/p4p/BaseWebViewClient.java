/*
 * Every navigation goes to App.webViewShouldOverrideUrlLoading; true keeps the URL out of the web
 * view, false lets it load there.
 */
package com.obnomex.p4p;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the app's web views: links are first offered to App.
 */
public class BaseWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return App.get().webViewShouldOverrideUrlLoading(view, url);
	}
}
