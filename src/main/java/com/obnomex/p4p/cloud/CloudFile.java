/*
 * Holds the state of one cloud store file: its local path under the manager's base dir, metadata,
 * modification date and the synced, queued and deleted flags. download() queues itself on the
 * manager's IO executor and fetches the server copy over the local file. On success it marks the
 * file synced, saves the manager and announces it on the event bus.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;
import com.obnomex.util.Http;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

/**
 * One file package of the cloud store, kept as &lt;store dir&gt;/&lt;name&gt; and on the server under
 * the store path.
 */
public class CloudFile {

	protected final CloudManager manager;
	protected final String name;
	protected Date lastModified;
	protected JSONObject metadata;
	protected boolean synced;
	protected boolean queued;
	protected boolean deleted;

	public CloudFile(CloudManager manager, String name, Date lastModified, JSONObject metadata, boolean synced) {
		this.manager = manager;
		this.name = name;
		this.lastModified = lastModified;
		this.metadata = metadata;
		this.synced = synced;
	}

	public String getName() {
		return name;
	}

	public JSONObject getMetadata() {
		return metadata;
	}

	public File getLocalFile() {
		return new File(manager.baseDir, name);
	}

	public void setQueued(boolean queued) {
		this.queued = queued;
	}

	public void markDeleted() {
		// Deletion also clears synced, so the file counts as a pending change.
		deleted = true;
		synced = false;
	}

	/**
	 * Fetches the server's copy (GET &lt;store path&gt;&lt;name&gt;) in the background; posts
	 * "cloudFileDownloaded" when done.
	 */
	public void download() {
		queued = true;
		manager.getIoExecutor().execute(new Runnable() {
			@Override
			public void run() {
				Http.HttpResult<File> res = Http.download(manager.storagePath + name, getLocalFile());
				// queued is cleared whether or not the download worked; on failure synced keeps
				// its old value.
				queued = false;
				if (res.isSuccess()) {
					synced = true;
					manager.save();
					EventBus.post("cloudFileDownloaded", CloudFile.this);
				} else {
					CloudError.log(manager, "CloudFile.download", name, res.getError());
				}
			}
		});
	}
}
