/*
 * Downloads the page an HTML message points to and stores it as index.html in that message's
 * directory.
 */
package com.obnomex.p4p.inappmsg;

import android.util.Log;

import com.obnomex.util.Http;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the page of an HTML message (its text is the page's address) into
 * &lt;message dir&gt;/&lt;id&gt;/index.html.
 */
public class HtmlContentLoader extends Thread {

	private final InappMessage message;

	public HtmlContentLoader(InappMessage message) {
		this.message = message;
	}

	@Override
	public void run() {
		try {
			Http.HttpResult<String> res = Http.get(message.getText());
			// A failed request writes nothing, so an earlier page stays in place.
			if (!res.isSuccess()) {
				return;
			}
			File dir = message.getDirectory();
			dir.mkdirs();
			// Writing to a temp file and renaming it means index.html appears only when complete;
			// refresh() checks for it to skip pages already loaded.
			File tmp = new File(dir, "index.html.tmp");
			try (FileOutputStream out = new FileOutputStream(tmp)) {
				out.write(res.getData().getBytes(StandardCharsets.UTF_8));
			}
			tmp.renameTo(new File(dir, "index.html"));
		} catch (Throwable t) {
			Log.e("HtmlContentLoader", "loading message " + message.getId() + " failed", t);
		}
	}
}
