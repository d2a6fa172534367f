/*
 * A background thread that sends one HEAD request to a publication's update URL. It compares the
 * response's Last-Modified date with the date in the current app config. When the server's date is
 * newer, or no date is known yet, it starts a fresh app init. A missing URL, a missing state or
 * config, a failed request or any exception ends the thread quietly, without reinitialising.
 */
package com.obnomex.p4p;

import java.util.Date;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks a publication's update address when one of its issues is opened: a HEAD request whose
 * Last-Modified, when newer than the app info's, starts a new init so the catalog is reloaded.
 */
public class PublicationUpdateThread extends Thread {

	private final String url;

	public PublicationUpdateThread(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		if (url == null || url.isEmpty()) return;
		try {
			AppState state = App.get().getState();
			// Without a config there is no known Last-Modified date to compare against, so no
			// request is made.
			if (state == null || state.getConfig() == null) return;
			Request request = new Request.Builder().url(url).head()
					.header("User-Agent", AppConfig.current.getUserAgent()).build();
			// try-with-resources closes the response. A HEAD response has no body, but the
			// connection must still be released.
			try (Response response = com.obnomex.util.Http.createClient(AppConfig.current.connectTimeout,
					AppConfig.current.readTimeout).newCall(request).execute()) {
				Date modified = response.headers().getDate("Last-Modified");
				Date known = state.getConfig().getLastModified();
				// A null known date counts as outdated. For example, a config without a date and a
				// server answering with any Last-Modified date trigger initApp(true).
				if (response.isSuccessful() && modified != null && (known == null || modified.after(known))) {
					App.get().initApp(true);
				}
			}
		} catch (Throwable t) {
		}
	}
}
