/*
 * Keeps a per-user local cache of key/value entries and file records, stores them in two encrypted
 * files under a hashed directory, and reconciles them with a remote service through SyncTask jobs.
 * initialize either builds a new single static instance or reuses the existing one, depending on
 * whether the app id or SSO id changed. A new instance queues an InitTask on its single-thread
 * worker executor. That task loads both files and syncs, and it falls back to a full download if
 * loading throws. The files and values maps are shared with SyncTask and guarded by the manager's
 * monitor.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.AppInfo;
import com.obnomex.util.Http;
import com.obnomex.util.Http.HttpResult;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudManager {

	private static CloudManager instance = null;

	/**
	 * Requests an instance of the cloud manager
	 */
	public static void initialize(){
		// Snapshot of the current instance, compared against the device identity to decide between
		// rebuilding and reusing.
		CloudManager current = instance;
		CloudManager manager = null;
		try{
			final AppInfo appInfo = App.get().getState().getConfig();
			String serviceUrl;
			String storeUrl;
			final String pitcServiceUrl = appInfo.getParameter("PITCService");
			// Both base URLs are normalized to end in a slash so that the suffixes appended in the
			// constructor, such as kvstore or index.json, join after a separator.
			if(pitcServiceUrl.endsWith("/")){
				serviceUrl = pitcServiceUrl;
			}else{
				serviceUrl = pitcServiceUrl + "/";
			}
			final String pitcContentUrl = appInfo.getParameter("PITCContentUrl");
			if(pitcContentUrl.endsWith("/")){
				storeUrl = pitcContentUrl;
			}else{
				storeUrl = pitcContentUrl + "/";
			}
			final DeviceIdentity identity = DeviceIdentity.getInstance();
			final String appId = identity.getAppId();
			final String sso = identity.getSsoId();
			// Rebuilds when there is no instance, the app id differs, or the SSO id differs from
			// the stored user id, including a change between null and non-null; otherwise the
			// existing instance is kept and only synced.
			if(current == null || !current.appId.equals(appId) || (sso == null && current.userId != null) || (sso != null && !sso.equals(current.userId))){
				final File baseDir = App.get().getBaseStorageDir();
				String salt = com.obnomex.p4p.AppConfig.Security.getStorageSalt();
				// The directory name hashes the SSO id, or the app id when there is none, together
				// with the salt, so each user gets a separate local cache.
				final File base = new File(baseDir, DeviceIdentity.hash((sso == null ? appId : sso) + salt));
				if(!base.exists()){
					base.mkdirs();
				}
				manager = new CloudManager(base, com.obnomex.p4p.AppConfig.current.storageSeed, com.obnomex.p4p.AppConfig.Security.CLOUD_KEY, serviceUrl, storeUrl, appId, sso);
				// Going from an anonymous manager to an SSO one for the same app triggers a
				// server-side merge, queued before startInit so the single worker runs it first.
				if(current != null && current.appId.equals(manager.appId) && current.userId == null && manager.userId != null){
					manager.mergeToSso(current);
				}
				manager.startInit();
			}else{
				manager = current;
				manager.sync();
			}
		}catch(Throwable t){
			CloudError.handleException(null, t);
			manager = null;
		}
		CloudManager.instance = manager;
	}

	protected final File baseDir;
	protected HashMap<String, CloudFile> files = new HashMap<String, CloudFile>();
	protected HashMap<String, CloudValue> values = new HashMap<String, CloudValue>();
	protected final File valuesFile;
	protected final File filesFile;
	/**
	 * Decodes the layout written by writeFiles: a version int, a count, then for each file its
	 * name, lastModified millis, three flags and a metadata JSON string. The read order must match
	 * writeFiles exactly. The first flag, written from synced, is passed as the constructor's
	 * remote argument. Records are put into files by name without clearing the map first, so
	 * existing entries with other names stay.
	 */
	protected synchronized void readFiles() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, JSONException {
		InputStream in = com.obnomex.util.FileCrypto.openInputStream(filesFile, encryptionKey);
		DataInputStream din = new DataInputStream(in);
		final int version = din.readInt();
		final int size = din.readInt();
		for(int i = 0; i < size; i++){
			final String localFilePath = din.readUTF();
			final long lastModifiedLong = din.readLong();
			// Long.MIN_VALUE is the sentinel writeFiles uses for a null date.
			final Date lastModified = lastModifiedLong == Long.MIN_VALUE ? null : new Date(lastModifiedLong);
			final boolean remote = din.readBoolean();
			final boolean queued = din.readBoolean();
			final boolean deleted = din.readBoolean();
			final JSONObject metadata = new JSONObject(din.readUTF());
			CloudFile file = new CloudFile(this, localFilePath, lastModified, metadata, remote);
			file.setQueued(queued);
			if(deleted){
				file.markDeleted();
			}
			files.put(file.name, file);
		}
		in.close();
		din.close();
	}
	/**
	 * Replaces values with the decoded entries: a version, a count, then for each entry its key,
	 * value, synced flag and deleted flag, mirroring writeValues. Exceptions propagate, and
	 * InitTask catches them and falls back to downloadAll.
	 */
	protected synchronized void readValues() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		values.clear();
		InputStream in = com.obnomex.util.FileCrypto.openInputStream(valuesFile, encryptionKey);
		DataInputStream din = new DataInputStream(in);
		final int version = din.readInt();
		final int size = din.readInt();
		for(int i = 0; i < size; i++){
			final String key = din.readUTF();
			final String value = din.readUTF();
			CloudValue v = new CloudValue(this, key, value);
			v.synced = din.readBoolean();
			if(din.readBoolean()){
				v.markDeleted();
			}
			values.put(key, v);
		}
		in.close();
		din.close();
	}
	
	/**
	 * Only a manager with a user id merges. The task runs on the single-thread worker, so it
	 * finishes before any task queued after it.
	 */
	public void mergeToSso(CloudManager old){
		if(this.userId == null){
			return;
		}
		Runnable t = new MergeTask(old);
		workerExecutor.execute(t);
	}
	private class MergeTask implements Runnable {
	    
	    MergeTask(CloudManager old){

	    }
	    
		@Override
		public void run(){
			try{
				String url = mergeUrl + appParams;
				HttpResult<String> result = Http.get(url);
				JSONObject response = new JSONObject(result.getData());
				String errorCode = response.getString("errorCode");
				String errorMsg = response.optString("error", "No Error Msg");
				if (errorCode.equalsIgnoreCase("ERROR")) {
					CloudError.log(CloudManager.this, "MergeToSsoTask: " + errorCode, errorMsg, result.getError());
				}
			}catch(Throwable t){
				CloudError.log(CloudManager.this, "MergeToSsoTask", "run() Error", t);
			}
		}
	}
	/**
	 * Writes version 1, the count, then each record in the order readFiles reads it. The method is
	 * synchronized, so the map cannot change mid-write when other writers also hold the lock.
	 */
	protected synchronized void writeFiles() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		if(!baseDir.exists()){
			baseDir.mkdirs();
		}
		OutputStream out = com.obnomex.util.FileCrypto.openOutputStream(filesFile, encryptionKey);
		DataOutputStream dout = new DataOutputStream(out);
		final int version = 1;
		dout.writeInt(version);
		final int size = files.size();
		dout.writeInt(size);
		for(CloudFile file : files.values()){
			dout.writeUTF(file.name);
			final Date lastModified = file.lastModified;
			// A null date is encoded as Long.MIN_VALUE and decoded back to null by readFiles.
			dout.writeLong(lastModified == null ? Long.MIN_VALUE : lastModified.getTime());
			dout.writeBoolean(file.synced);
			dout.writeBoolean(file.queued);
			dout.writeBoolean(file.deleted);
			dout.writeUTF(file.metadata.toString());
		}
		dout.flush();
		dout.close();
	}
	protected synchronized void writeValues() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		if(!baseDir.exists()){
			baseDir.mkdirs();
		}
		OutputStream out = com.obnomex.util.FileCrypto.openOutputStream(valuesFile, encryptionKey);
		DataOutputStream dout = new DataOutputStream(out);
		final int version = 1;
		dout.writeInt(version);
		final int size = values.size();
		dout.writeInt(size);
		for(CloudValue v : values.values()){
			dout.writeUTF(v.key);
			dout.writeUTF(v.getValue());
			dout.writeBoolean(v.synced);
			dout.writeBoolean(v.deleted);
		}
		dout.flush();
		dout.close();
	}
	/**
	 * Persists values, then files. A failure is posted as an evCloudManagerError event with code 6
	 * and returns false instead of throwing, so sync still queues its task.
	 */
	public synchronized boolean save(){
		try{
			if(!baseDir.exists()){
				baseDir.mkdirs();
			}
			writeValues();
			writeFiles();
			return true;
		}catch(Throwable t){
			EventBus.post("evCloudManagerError", new CloudError(this, 6, t.getClass().getName(), t.getMessage(), t, null, null));
			return false;
		}
	}
	
	protected final String storageSeed;
	protected final String encryptionKey;
	protected final String storeUrl;
	protected final String appId;
	protected final String userId;
	protected final String appParams;
	protected final String   kvStoreUrl;
	protected final String   addUrl;
	protected final String   deleteUrl;
	protected final String   mergeUrl;
	protected final String   storagePath;
	protected final String   indexUrl;
	private ExecutorService  workerExecutor;
	private ExecutorService ioExecutor;
	
	protected CloudManager(final File baseDir, String storageSeed, String encryptionKey, final String serviceUrl, final String storeUrl,
			String appId, String userId) {
		this.baseDir = baseDir;
		final String vfn = "";
		this.valuesFile = new File(baseDir, vfn);
		final String ffn = "";
		this.filesFile = new File(baseDir, ffn);
		this.storageSeed = storageSeed;
		this.encryptionKey = encryptionKey;
		this.storeUrl = storeUrl;
		this.appId = appId;
		this.userId = userId;
		this.appParams = "appId=" + appId + (userId == null ? "" : userId);
		this.kvStoreUrl = serviceUrl + "kvstore";
		this.addUrl = serviceUrl + "add";
		this.deleteUrl = serviceUrl + "del";
		this.mergeUrl = serviceUrl + "merge";
		// Remote storage path is storeUrl followed by the hash of the user id (or app id) plus
		// storageSeed and a slash. The index.json under it lists the remote files that SyncTask
		// reconciles against.
		StringBuilder path = new StringBuilder(storeUrl);
		
		StringBuilder parts = new StringBuilder();
		if(userId == null){
			parts.append(appId);
		}else{
			parts.append(userId);
		}
		parts.append(storageSeed);
		path.append(DeviceIdentity.hash(parts.toString())).append("/");
		this.storagePath = path.toString();
		this.indexUrl = this.storagePath + "index.json";
		// The single worker runs merge, init and sync tasks one at a time in submission order. The
		// cached pool is handed out through getIoExecutor.
		workerExecutor = Executors.newSingleThreadExecutor();
		ioExecutor = Executors.newCachedThreadPool();
	}
	
	private static CloudSettings settings = new CloudSettings();

	/**
	 * Set by InitTask after the first load attempt, whether loading succeeded or fell back to
	 * downloadAll.
	 */
	private boolean initialized = false;

	public static CloudManager getInstance(){
		return instance;
	}
	public static boolean isInitialized(){
		final CloudManager i = instance;
		return i != null && i.initialized;
	}
	public static void setSettings(CloudSettings settings){
		CloudManager.settings = settings;
	}
	public ExecutorService getIoExecutor(){
		return ioExecutor;
	}
	/**
	 * Returns a copy so callers can iterate without holding the lock while SyncTask updates the
	 * map.
	 */
	public synchronized List<CloudFile> getFiles(){
		return new ArrayList<CloudFile>(files.values());
	}
	public synchronized CloudValue getValue(String key){
		return values.get(key);
	}
	public synchronized List<CloudValue> getValues(){
		return new ArrayList<CloudValue>(values.values());
	}
	private class InitTask implements Runnable {
		@Override
		public void run(){
			try{
				CloudManager.this.readValues();
				CloudManager.this.readFiles();
				CloudManager.this.sync();
			}catch(Throwable t){
				CloudError.handleException(CloudManager.this, t);
				CloudManager.this.downloadAll();
			}
			CloudManager.this.initialized = true;
			EventBus.post("evCloudManagerInitialized", CloudManager.this);
			initTask = null;
		}
	}
	private InitTask initTask;
	/**
	 * No-op once initialized or while an init task is pending, so repeated calls queue at most one
	 * InitTask.
	 */
	public void startInit(){
		if(initialized || initTask != null){
			return;
		}
		initTask = new InitTask();
		workerExecutor.execute(initTask);
	}
	/**
	 * Replaces any entry under the same key. The change reaches disk only on the next save or
	 * sync.
	 */
	public synchronized CloudValue putValue(final String key, final String value){
		final CloudValue v = new CloudValue(this, key, value);
		values.put(key, v);
		return v;
	}
	/**
	 * When finished, the queued task replaces the local maps with the server's values and file
	 * index.
	 */
	public synchronized void downloadAll(){
		Runnable t = new SyncTask(this, SyncTask.MODE_DOWNLOAD_ALL);
		workerExecutor.execute(t);
	}
	/**
	 * Saves first so the on-disk state matches memory, then queues a SyncTask behind any pending
	 * worker tasks.
	 */
	public synchronized void sync(){
		save();
		Runnable t = new SyncTask(this, SyncTask.MODE_SYNC);
		workerExecutor.execute(t);
	}
}
