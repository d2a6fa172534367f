/*
 * Runs the SSO login in a WebView. start() passes the clear-cookies flag, and onCreate() loads the
 * session's login URL. The WebViewClient checks each navigation for the "ssoId" and "token" query
 * parameters, logs in with them and finishes. Without an SsoSession the activity closes at once.
 */
package com.obnomex.p4p.sso;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.BaseWebViewClient;

/**
 * Shows the SSO login page. The page ends the login by going to an address whose query carries
 * "ssoId" and "token"; these are handed to the SsoSession and the activity closes.
 */
public class SSOWebViewActivity extends Activity {

	static final String EXTRA_CLEAR_COOKIES = "ssoClearCookies";

	/** @param clearCookies forget the web login of an earlier session first */
	public static void start(Activity activity, boolean clearCookies) {
		Intent i = new Intent(activity, SSOWebViewActivity.class);
		i.putExtra(EXTRA_CLEAR_COOKIES, clearCookies);
		activity.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SsoSession session = App.get().sso();
		if (session == null) {
			finish();
			return;
		}
		if (getIntent().getBooleanExtra(EXTRA_CLEAR_COOKIES, false)) {
			// Passing null means no callback waits for the cookie removal to finish.
			CookieManager.getInstance().removeAllCookies(null);
		}
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new BaseWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// getQueryParameter throws on an opaque URI such as "mailto:x", so isHierarchical
				// is checked first and such URIs are treated as carrying no login.
				String ssoId = uri.isHierarchical() ? uri.getQueryParameter("ssoId") : null;
				String token = uri.isHierarchical() ? uri.getQueryParameter("token") : null;
				// Both values are needed; any other address goes to BaseWebViewClient as usual.
				if (ssoId != null && token != null) {
					session.login(ssoId, token);
					finish();
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		setContentView(webView);
		webView.loadUrl(session.getLoginUrl());
	}
}
