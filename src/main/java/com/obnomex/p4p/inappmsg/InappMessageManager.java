/*
 * Holds the device's in-app messages in an insertion-ordered map keyed by id, persisted to
 * messages.dat in the inappmsg folder. refresh() fetches the server list, adds unknown ids and
 * saves, then fetches HTML pages and sends pending confirmations. markAsShown flags a message
 * confirmed but unsynced and saves, and a background thread posts every pending confirmation. Each
 * successful post sets synced, followed by another save. Map access and saving happen under the
 * instance lock; network calls run outside it.
 */
package com.obnomex.p4p.inappmsg;

import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.util.Http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The in-app messages of this device: fetched from the server, kept in a file under the message
 * dir, and confirmed to the server once shown.
 */
public class InappMessageManager {

	private static InappMessageManager sInstance;

	private final String url;
	private final String confirmUrl;
	private final String key;
	private final File messageDir;
	/**
	 * Insertion order is kept and saved, so lists come out in the order messages were first added.
	 */
	private final LinkedHashMap<Integer, InappMessage> messages = new LinkedHashMap<>();

	private InappMessageManager(String url, String confirmUrl, String key) {
		this.url = url;
		this.confirmUrl = confirmUrl;
		this.key = key;
		this.messageDir = new File(App.get().getFilesDir(), "inappmsg");
		load();
	}

	public static synchronized void init(String url, String confirmUrl, String key) {
		// A new URL replaces the manager and reloads from file; the same URL keeps it even when
		// confirmUrl or key differ.
		if (sInstance == null || !sInstance.url.equals(url)) {
			sInstance = new InappMessageManager(url, confirmUrl, key);
		}
	}

	public static synchronized boolean isInitialized() {
		return sInstance != null;
	}

	public static synchronized InappMessageManager get() {
		return sInstance;
	}

	public static InappMessageManager getInstance() {
		return get();
	}

	public File getMessageDir() {
		return messageDir;
	}

	/**
	 * GET url?appid=&udid=&key= : a JSON array of {"id", "text", "format", "type"}. Messages not
	 * known yet are added, the pages of HTML messages fetched; confirmations not yet sent go out
	 * afterwards.
	 */
	public void refresh() {
		try {
			Http.HttpResult<String> res = Http.get(url + "?appid=" + enc(DeviceIdentity.get().getAppUid())
					+ "&udid=" + enc(DeviceIdentity.get().getUdid()) + "&key=" + enc(key == null ? "" : key));
			if (res.isSuccess()) {
				JSONArray a = new JSONArray(res.getData());
				List<InappMessage> htmlMessages = new ArrayList<>();
				synchronized (this) {
					for (int i = 0; i < a.length(); i++) {
						JSONObject o = a.getJSONObject(i);
						int id = o.getInt("id");
						// Known ids are left as they are, which keeps their confirmed and synced
						// flags.
						if (!messages.containsKey(id)) {
							String text = o.getString("text");
							JSONObject json = null;
							try {
								// Text that is a JSON object with "msg" supplies the text and
								// keeps the object: {"msg":"Hi"} gives "Hi". Otherwise the plain
								// text is used and no JSON is kept.
								json = new JSONObject(text);
								text = json.getString("msg");
							} catch (Throwable t) {
								json = null;
							}
							messages.put(id, new InappMessage(id, text, o.optString("format", ""),
									o.optString("type", "PLAIN"), json));
						}
						// Known HTML messages are collected too, so a page that failed to load
						// earlier gets another try.
						if ("HTML".equals(messages.get(id).getType())) {
							htmlMessages.add(messages.get(id));
						}
					}
					save();
				}
				// an HTML message's page goes where getUrl() finds it, for the start that shows it
				for (InappMessage m : htmlMessages) {
					if (!new File(m.getDirectory(), "index.html").exists()) {
						// run() is called directly, so pages load one after another on this thread
						// before confirmations are sent.
						new HtmlContentLoader(m).run();
					}
				}
			}
		} catch (Throwable t) {
			Log.e("InappMessageManager", "refresh failed", t);
		}
		// Runs even when the fetch failed, so confirmations queued earlier still go out.
		syncConfirmations();
	}

	/** Messages not shown yet, oldest first. */
	public synchronized ArrayList<InappMessage> getNewMessages() {
		ArrayList<InappMessage> list = new ArrayList<>();
		for (InappMessage m : messages.values()) {
			if (!m.isConfirmed()) {
				list.add(m);
			}
		}
		return list;
	}

	public synchronized ArrayList<InappMessage> getAllMessages() {
		return new ArrayList<>(messages.values());
	}

	/** Marks the message as seen and confirms it to the server in the background. */
	public void markAsShown(Object origin, InappMessage msg) {
		synchronized (this) {
			// A message whose id is not in the map is ignored.
			InappMessage m = messages.get(msg.getId());
			if (m == null) {
				return;
			}
			m.setConfirmed(true);
			m.setSynced(false);
			// The passed object is flagged as well, in case it is a different instance from the
			// one in the map.
			msg.setConfirmed(true);
			save();
		}
		new Thread() {
			@Override
			public void run() {
				syncConfirmations();
			}
		}.start();
	}

	/** POST confirmUrl (appid, udid, key, id) for every shown message not confirmed yet. */
	private void syncConfirmations() {
		List<InappMessage> pending = new ArrayList<>();
		synchronized (this) {
			// Pending messages are gathered under the lock; the posts run outside it.
			for (InappMessage m : messages.values()) {
				if (m.isConfirmed() && !m.isSynced()) {
					pending.add(m);
				}
			}
		}
		boolean changed = false;
		for (InappMessage m : pending) {
			Map<String, String> f = new HashMap<>();
			f.put("appid", DeviceIdentity.get().getAppUid());
			f.put("udid", DeviceIdentity.get().getUdid());
			f.put("key", key == null ? "" : key);
			f.put("id", String.valueOf(m.getId()));
			// A failed post leaves synced false, so that confirmation is tried again by the next
			// refresh or markAsShown.
			if (Http.post(confirmUrl, f).isSuccess()) {
				m.setSynced(true);
				changed = true;
			}
		}
		if (changed) {
			synchronized (this) {
				save();
			}
		}
	}

	private File storeFile() {
		return new File(messageDir, "messages.dat");
	}

	private synchronized void load() {
		messages.clear();
		File f = storeFile();
		if (!f.exists()) {
			return;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			// Layout: an int count followed by that many messages in InappMessage's stream form,
			// matching save().
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				InappMessage m = new InappMessage(in);
				messages.put(m.getId(), m);
			}
		} catch (Throwable t) {
			Log.e("InappMessageManager", "load failed", t);
		}
	}

	private void save() {
		messageDir.mkdirs();
		// Rewrites the whole file each time; every caller holds the lock, so the map cannot change
		// meanwhile.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(storeFile()))) {
			out.writeInt(messages.size());
			for (InappMessage m : messages.values()) {
				m.writeToStream(out);
			}
		} catch (Throwable t) {
			Log.e("InappMessageManager", "save failed", t);
		}
	}

	private static String enc(String s) throws Exception {
		// Form encoding in UTF-8: a space becomes "+" and "&" becomes "%26".
		return URLEncoder.encode(s, "UTF-8");
	}
}
