/*
 * A key and string value of the cloud store, with two flags that tell what still has to be sent to
 * the server.
 */
package com.obnomex.p4p.cloud;

/**
 * One key/value pair of the cloud store. synced: the server has this value; deleted: removed
 * locally, the removal not yet sent.
 */
public class CloudValue {

	protected final CloudManager manager;
	protected final String key;
	private String value;
	protected boolean synced;
	protected boolean deleted;

	public CloudValue(CloudManager manager, String key, String value) {
		// Values made this way start unsynced.
		this(manager, key, value, false);
	}

	public CloudValue(CloudManager manager, String key, String value, boolean synced) {
		this.manager = manager;
		this.key = key;
		this.value = value;
		this.synced = synced;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void markDeleted() {
		// Deleting clears synced, so the removal counts as pending; the value itself is kept.
		deleted = true;
		synced = false;
	}
}
