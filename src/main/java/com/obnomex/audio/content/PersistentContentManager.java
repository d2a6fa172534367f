/*
 * Holds the audio catalogue in two collections. itemsByCategory maps each issue id to the items
 * loaded from the server, and items is the downloaded list maintained through updateItemState.
 * ContentUpdateTask fetches each issue's JSON list in the background, stores and merges it, and
 * saves. On the main thread it then broadcasts each list as an Intent to the app's own package.
 * ContentStore writes both collections into blocks 1 and 2 of a PersistentStore and rebuilds them
 * on load, and getMediaItemByMediaId searches both.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.obnomex.audio.media.MediaItem;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.content.ContentResolver;
import com.obnomex.p4p.content.ContentResolverFactory;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.Archive;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.Http;
import com.obnomex.util.PersistentStore;
import com.obnomex.util.zip.download.ZipDir;
import com.obnomex.util.zip.download.ZipDirManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersistentContentManager extends PlaybackProgressManager {
	private ContentStore store;
	private String packageName;
	private List<MediaItem> items;
	private Map<Integer, List<JsonAudioItem>> itemsByCategory;

	/**
	 * Takes Issue objects as execute arguments. A resolver passed to the constructor is used for
	 * every issue; otherwise one is built lazily.
	 */
	class ContentUpdateTask extends AsyncTask<Object, List<JsonAudioItem>, Object> {
		private P4PAudioItemContentResolver resolver;

		public ContentUpdateTask(P4PAudioItemContentResolver resolver) {
			this.resolver = resolver;
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			// Precondition: the varargs array itself must be an Issue[], since this cast runs
			// outside the per-issue try.
			Issue docs[] = (Issue[])objects;
			if(docs != null) {
				for(Issue doc : docs) {
					try {
						int id = doc.getId();
						String url = null;
						// A missing state, config or "p4pAudio" parameter ends the whole task, not
						// just this issue, so later issues are not fetched either.
						if(App.get().getState() == null || App.get().getState().getConfig() == null)
							return null;

						url = App.get().getState().getConfig().getParameter("p4pAudio");
						if(url == null || url.length() == 0)
							return null;

						// The request path is the parameter value followed by "download/list_v2/",
						// the app uid and the issue id, for example
						// "<base>download/list_v2/<uid>/42" for issue 42.
						url += "download/list_v2/"
								+ DeviceIdentity.getInstance().getAppUid()
								+ "/"
								+ doc.getId();
						ArrayList<JsonAudioItem> dbItems = new ArrayList<JsonAudioItem>();
						// A failed response is skipped silently. Any exception for one issue, from
						// the network or the JSON, is swallowed by the catch below, and the loop
						// moves on to the next issue.
						Http.HttpResult<String> res = Http.get(url);
						if(res.isSuccess()) {
							// The resolver is built only once, from the first issue whose request
							// succeeds, and reused for later issues. If creating the
							// ContentResolver throws, the wrapper receives a null resolver.
							if(resolver == null) {
								ContentResolver cres = null;
								try {
									if(ContentResolverFactory.getInstance() == null)
										ContentResolverFactory.init(ZipDirManager.getInstance().getDirectory());

									cres = ContentResolverFactory.getInstance().createResolver(doc);
								} catch (Throwable th) {

								}

								resolver = new P4PAudioItemContentResolver(cres, doc.getId());
							}

                            JSONArray data = new JSONArray(res.getData());
							for(int c = 0; data != null && c < data.length(); c++) {
								JSONObject o = data.optJSONObject(c);
								dbItems.add(new JsonAudioItem(o, doc, resolver));
							}

							resolver.sortItems(dbItems);
							// This issue's map entry is replaced wholesale before mergeItems
							// updates matching entries in the downloaded list and save writes
							// both.
							itemsByCategory.put(id, dbItems);

							mergeItems(PersistentContentManager.this, dbItems);
							save();

							publishProgress(dbItems);
						}
					}
					catch(Throwable t) {

					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(List<JsonAudioItem>[] data) {
			super.onProgressUpdate(data);
			if(data != null) {
				for (List<JsonAudioItem> list : data) {
					try {
						JSONArray jitems = new JSONArray();
						for (JsonAudioItem item : list)
							jitems.put(item.toBaseJson());

						Intent i = new Intent(packageName + ".p4paudio.CONTENT_RECEIVED");
						i.putExtra("p4paudio.content", jitems.toString());
						i.setPackage(context.getPackageName());
						context.sendBroadcast(i);
					}
					catch(Throwable th) {

					}
				}
			}
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			EventBus.postBroadcast("ContentUpdateFinished", null);
			P4PMediaBrowserService.unloadContentResolver(resolver);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			EventBus.postBroadcast("ContentUpdateStarted", null);
		}
	}

	// Replaces stored items by the freshly loaded ones
	static void mergeItems(PersistentContentManager cm, List items) {
		// Only stored items that also appear in the fresh list (by equals) are touched. They are
		// replaced only when the old item is not a JsonAudioItem or its media id differs ignoring
		// case. Stored items missing from the fresh list stay, and new ones are not added. The raw
		// list must hold JsonAudioItem objects, because matches are cast.
		if(cm.items != null) {
			boolean upd = false;
			for (int x = 0; x < cm.items.size(); x++) {
				MediaItem old_item = cm.items.get(x);
				int index = items.indexOf(old_item);
				if (index != -1) {
					JsonAudioItem itm = (JsonAudioItem) items.get(index);
					boolean replace;
					if(old_item instanceof JsonAudioItem)
						replace = !((JsonAudioItem) old_item).getMediaId().equalsIgnoreCase(itm.getMediaId());
					else
						replace = true;

					if(replace) {
						cm.items.set(x, itm);
						upd = true;
					}
				}
			}

			if(upd) {
				EventBus.postBroadcast(ContentDownloadManager.EV_DOWNLOADS_CHANGED, null);
			}
		}
	}

	/**
	 * Adds the item when download is true and removes it otherwise; a duplicate add does nothing,
	 * not even a save. Only with save true is the store written. On add, an Issue parent is then
	 * offered to the AboModel (if not already held and auto download applies for the issue or for
	 * its product on this device) and to the archive. On removal, the parent goes to
	 * onDataChanged.
	 */
	@Override
	public void updateItemState(MediaItem item, boolean download, boolean save) {
		if(item == null)
			return;
		
		if(download) {
			if (items == null)
				items = new ArrayList<MediaItem>();

			if(!items.contains(item)) {
				items.add(item);
				if (save) {
					save();
					Object parent = item.getParent();
					if (parent instanceof Issue) {
						AboModel abo = App.get().abo();
						Issue bi = (Issue) parent;
						if (abo != null) {
							if (!abo.containsIssue(bi)) {
								if (abo.isAutoDownload(bi) || abo.isAutoDownloadFor(bi.getProductId(), DeviceIdentity.getInstance().getDeviceId())) {
									abo.addIssue(bi);
								}
							}
						}

						Archive archive = App.get().archive();
						if (archive != null)
							archive.addIssue(bi, false);
					}
				}
			}
		}
		else if(items != null) {
			items.remove(item);
			if (save) {
				save();
				Object parent = item.getParent();
				onDataChanged(parent);
			}
		}
	}

	/**
	 * An Issue held by the AboModel is removed from it once its ZipDir exists and its count is
	 * zero. A null ZipDir, or any other object, changes nothing.
	 */
	@Override
	protected void onDataChanged(Object changedObject) {
		if(changedObject instanceof Issue) {
			AboModel abo = App.get().abo();
			Issue issue = (Issue)changedObject;
			if(abo != null && abo.containsIssue(issue)) {
				ZipDir zd = App.get().getZipDirForDoc(issue);
				boolean abo_changed = false;
				if (zd != null && zd.getCount() == 0)
					abo_changed = true;

				if (abo_changed) {
					abo.removeIssue(issue);
				}
			}
		}
	}

	/**
	 * The store is created but not loaded, so load() must be called to fill the collections.
	 */
	public PersistentContentManager(Context context, String packageName, String storeFileName, byte[] header) {
		super(context);
		this.packageName = packageName;
		itemsByCategory = new HashMap<Integer, List<JsonAudioItem>>();
		store = new ContentStore(storeFileName, header);
	}

	/**
	 * The fetched categories are searched first, in HashMap order, then the downloaded list by
	 * case-insensitive media id or matchesId. The first match wins, and a null or empty id gives
	 * null.
	 */
	@Override
	public MediaItem getMediaItemByMediaId(String mediaId) {
		if(mediaId == null || mediaId.length() == 0)
			return null;

		Set<Integer> keys = itemsByCategory.keySet();
		for(Integer key : keys) {
			List<JsonAudioItem> list = itemsByCategory.get(key);
			for(JsonAudioItem item : list) {
				if(item.matchesId(mediaId))
					return item;
			}
		}

		if(items != null) {
			for(MediaItem item : items) {
				if(mediaId.equalsIgnoreCase(item.getMediaId()))
					return item;

				if(item instanceof JsonAudioItem && ((JsonAudioItem)item).matchesId(mediaId))
					return item;
			}
		}

		return null;
	}

	@Override
	public boolean load() {
		return store.load();
	}

	@Override
	public boolean save() {
		return store.save();
	}

	/**
	 * Returns null for an issue that was never loaded. Because load skips empty categories, an
	 * issue with zero items also reads null after a reload.
	 */
	public List<JsonAudioItem> getItemsForCategory(int issueId) {
		return itemsByCategory.get(issueId);
	}

	class ContentStore extends PersistentStore {
		public ContentStore(String fileName, byte[] header) {
			super(fileName, header);
		}

		/**
		 * Block 1 holds an int category count, then for each category an int issue id, an int item
		 * count and that many UTF JSON strings. Block 2 holds an int count followed by UTF JSON
		 * strings for the downloaded list. A missing block leaves its collection unchanged.
		 */
		@Override
		public synchronized boolean load() {
			if(super.load()) {
				try {
					byte[] data = readBlock(1);
					if(data != null) {
						itemsByCategory.clear();
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
						int sz = dis.readInt();
						while(sz > 0) {
							int id = dis.readInt();
							Issue issue;
							// The issue is looked up in the regional settings first, then in the
							// archive. Items are built even when it stays null.
							AppState state = App.get().getState();
							if(state != null && App.get().getState().getRegionalSettings() != null) {
								issue = App.get().getState().getRegionalSettings().findIssue(id);
							}
							else
								issue = null;

							if (issue == null) {
								if(App.get().archive() != null)
									issue = App.get().archive().findIssue(id);
							}

							ContentResolver cres = null;
							try {
								if (ContentResolverFactory.getInstance() == null)
									ContentResolverFactory.init(ZipDirManager.getInstance().getDirectory());

								cres = ContentResolverFactory.getInstance().createResolver(issue);
							} catch (Throwable th) {

							}

							// Without a ContentResolver, the items get a null resolver.
							P4PAudioItemContentResolver presolver = null;
							if (cres != null)
								presolver = new P4PAudioItemContentResolver(cres, issue.getId());

							List<JsonAudioItem> items = new ArrayList<JsonAudioItem>();
							int sz2 = dis.readInt();
							while (sz2 > 0) {
								String json = dis.readUTF();
								JSONObject o = new JSONObject(json);
								items.add(new JsonAudioItem(o, issue, presolver));
								sz2--;
							}

							// Categories with no items are not put back, so an entry saved with
							// count 0 disappears on reload.
							if (items.size() > 0)
								itemsByCategory.put(id, items);

							sz--;
						}
					}

					byte[] data2 = readBlock(2);
					if(data2 != null) {
						items = new ArrayList<MediaItem>();
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data2));
						int sz = dis.readInt();
						while (sz > 0) {
							String json = dis.readUTF();
							JSONObject o = new JSONObject(json);
							// Downloaded items are rebuilt from JSON alone, with no issue or
							// resolver.
							JsonAudioItem item = new JsonAudioItem(o);
							items.add(item);
							sz--;
						}
					}
				}
				catch(Throwable t) {
					// Any error returns false, though by then the map may already be cleared and
					// partly refilled.
					return false;
				}

				return true;
			}

			return false;
		}

		/**
		 * Both blocks are rebuilt in memory from the current collections and written before
		 * super.save persists the store. For example, two categories with 3 and 0 items give
		 * writeInt(2), then the first id, 3 and three strings, then the second id and 0.
		 */
		@Override
		public synchronized boolean save() {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				int sz = itemsByCategory.size();
				dos.writeInt(sz);

				Set<Integer> ids = itemsByCategory.keySet();
				for(Integer id : ids) {
					dos.writeInt(id);
					// This local list shadows the outer class's items field only inside the loop;
					// block 2 below uses that field.
					List<JsonAudioItem> items = itemsByCategory.get(id);
					if(items != null && items.size() != 0) {
						dos.writeInt(items.size());
						for(JsonAudioItem item : items) {
							// writeUTF throws for a string longer than 65535 encoded bytes. The
							// catch then returns false, and super.save is never reached.
							dos.writeUTF(item.toJson().toString());
						}
					}
					else dos.writeInt(0);
				}
				writeBlock(1, baos.toByteArray());

				ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
				DataOutputStream dos2 = new DataOutputStream(baos2);
				if(items != null && items.size() != 0) {
					dos2.writeInt(items.size());
					for(MediaItem item : items) {
						dos2.writeUTF(item.toJson().toString());
					}
				}
				else dos2.writeInt(0);

				writeBlock(2, baos2.toByteArray());

				return super.save();
			}
			catch(Throwable t) {
				return false;
			}
		}
	}
}
