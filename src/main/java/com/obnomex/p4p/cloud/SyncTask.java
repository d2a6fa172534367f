/*
 * Runs one pass on the manager's worker executor that reconciles the manager's values and files
 * with the remote service. The constructor snapshots the manager's lists and maps, and run makes
 * its network calls against those copies, sorting the results into categorized lists and an error
 * list. Then, under the manager's lock, it applies only the phases whose success flag is set,
 * saves, and posts evCloudManagerSync. MODE_DOWNLOAD_ALL replaces local state with the server's.
 * MODE_SYNC sends unsynced values, deletes and uploads files, then reconciles against the remote
 * index.
 */
package com.obnomex.p4p.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.obnomex.events.EventBus;
import com.obnomex.util.Http;
import com.obnomex.util.Http.HttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncTask implements Runnable {
	public static final int MODE_DOWNLOAD_ALL = 0;
	public static final int MODE_SYNC = 2;
	
	public static final int ST_PENDING = 0;
	public static final int ST_SUCCESS = 2;
	public static final int ST_FAILED = 3;
	
	
	/**
	 * Ends as ST_SUCCESS when no errors were collected, otherwise ST_FAILED.
	 */
	protected int status = ST_PENDING;
	protected int mode;
	protected CloudManager manager;
	
	protected List<CloudFile> localFiles;
	protected List<CloudFile> deletedFiles = new ArrayList<CloudFile>();
	protected List<CloudFile> uploadFiles = new ArrayList<CloudFile>();
	protected List<CloudFile> staleFiles = new ArrayList<CloudFile>();
	protected List<CloudFile> newFiles = new ArrayList<CloudFile>();
	protected List<CloudFile> changedFiles = new ArrayList<CloudFile>();
	protected List<CloudValue> localValues = new ArrayList<CloudValue>();
	protected List<CloudValue> valuesToSend = new ArrayList<CloudValue>();
	protected List<CloudValue> changedValues = new ArrayList<CloudValue>();
	protected List<CloudValue> removedValues = new ArrayList<CloudValue>();
	protected List<CloudValue> newValues = new ArrayList<CloudValue>();
	protected List<CloudValue> remoteValues = new ArrayList<CloudValue>();
	
	/**
	 * Working copies: entries are removed as they match remote data, so whatever remains
	 * afterwards exists only locally.
	 */
	protected HashMap<String, CloudValue> localValueMap;
	protected HashMap<String, CloudFile> localFileMap;
	
	/**
	 * Each flag is set only when its phase completed. The apply step skips phases whose flag is
	 * false, so a failed request leaves that part of the manager's state untouched.
	 */
	protected boolean valuesLoaded = false;
	protected boolean valuesSent = false;
	protected boolean filesLoaded = false;
	protected boolean filesUploaded = false;
	protected boolean filesDeleted = false;
	
	
	private List<CloudError> errors = new ArrayList<CloudError>();
	
	/**
	 * The maps are copied under the manager's lock so later changes to the manager do not affect
	 * this pass.
	 */
	public SyncTask(CloudManager manager, int mode){
		this.manager = manager;
		this.mode = mode;
		this.localFiles = manager.getFiles();
		this.localValues = manager.getValues();
		synchronized(manager){
			this.localValueMap = new HashMap<String, CloudValue>(manager.values);
			this.localFileMap = new HashMap<String, CloudFile>(manager.files);
		}
		
	}
	
	/**
	 * Fetches index.json and classifies each entry against localFileMap: absent locally goes to
	 * newFiles, remote newer goes to changedFiles, and a local entry that is neither synced nor
	 * deleted goes to uploadFiles. Matched names are removed, so the leftovers become staleFiles.
	 * For example, with local {a, b} and remote {a}, a is matched and b ends up stale.
	 */
	private void downloadFileIndex(){
		try{
			HttpResult<String> result = Http.get(this.manager.indexUrl);
			JSONArray entries = new JSONArray(result.getData());
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for(int i = 0; i < entries.length(); i++){
				JSONObject entry = entries.getJSONObject(i);
				// A missing lastModified counts as now, so a matching local entry with an earlier
				// date is classified as changed.
				Date lastModified = entry.has("lastModified") ? dateFormat.parse(entry.getString("lastModified")) : new Date();
				String name = entry.getString("name");
				JSONObject meta = entry.optJSONObject("metadata");
				if(meta == null){
					meta = new JSONObject();
				}
				CloudFile local = this.localFileMap.get(name);
				if(local == null){
					CloudFile onlyRemote = new CloudFile(this.manager, name, lastModified, meta, true);
					this.newFiles.add(onlyRemote);
					//download missing
				}else{
					if(lastModified.after(local.lastModified)){
						CloudFile changedRemote = new CloudFile(this.manager, name, lastModified, meta, true);
						this.changedFiles.add(changedRemote);
						//download changed
					}else if(!(local.synced || local.deleted)){
						CloudFile localOnly = new CloudFile(this.manager, name, lastModified, meta, true);
						this.uploadFiles.add(localOnly);
					}
					this.localFileMap.remove(name);
				}
			}
			this.staleFiles.addAll(this.localFileMap.values());
			//delete remaining local files
			this.filesLoaded = true;
		}catch(Throwable t){
			// Any failure leaves filesLoaded false, so none of the index results are applied.
			this.errors.add(new CloudError(this.manager, 4, "downloadFileIndexError", t.getClass().getCanonicalName(), t, this, null));
		}
	}
	
	
	
	@Override
	public void run(){
		switch(this.mode){
		case MODE_DOWNLOAD_ALL:
			// Clearing the snapshots makes every remote index entry count as new, so download-all
			// ignores local state.
			this.localValues.clear();
			this.localValueMap.clear();
			this.localFiles.clear();
			this.localFileMap.clear();
			try{
				HttpResult<String> result = Http.get(this.manager.kvStoreUrl + "?" + this.manager.appParams);
				JSONArray tupleList = new JSONArray(result.getData());
				for(int i = 0; i < tupleList.length(); i++){
					JSONObject tuple = tupleList.getJSONObject(i);
					Iterator<String> iterator = tuple.keys();
					while(iterator.hasNext()){
						String key = iterator.next();
						String value = tuple.getString(key);
						CloudValue v = new CloudValue(this.manager, key, value, true);
						remoteValues.add(v);
					}
				}
				valuesLoaded = true;
			}catch(Throwable t){
				this.errors.add(new CloudError(this.manager, 4, "downloadValuesError", t.getClass().getCanonicalName(), t, this, null));
			}
			downloadFileIndex();
			break;
		case MODE_SYNC:
			//Upload changed values
			for(CloudValue value : this.localValues){
				if(!value.synced){
					this.valuesToSend.add(value);
				}
			}
			
			try{
				String url = this.manager.kvStoreUrl;
				HashMap<String, String> params = new HashMap<String,String>();
				params.put("appId", this.manager.appId);
				if(this.manager.userId != null) params.put("", this.manager.userId);
				// The POST is made even with nothing to send, because its response supplies the
				// full remote value list used below.
				if(!this.valuesToSend.isEmpty()){
					JSONArray data = new JSONArray();
					for(CloudValue value : this.valuesToSend){
						JSONObject tuple = new JSONObject();
						final String valueStr = value.deleted ? "" : value.getValue();
						tuple.put(value.key, valueStr);
						data.put(tuple);
					}
					params.put("data", data.toString());
				}
				HttpResult<String> result = Http.post(url, params);
				JSONArray tupleList = new JSONArray(result.getData());
				// Each returned tuple is a remote value. A key unknown locally goes to newValues,
				// and a differing value goes to changedValues. Matched keys are removed from the
				// map, so the rest become removedValues, which the apply step deletes. For
				// example, with local {x, y} and remote {x}, y is removed.
				for(int i = 0; i < tupleList.length(); i++){
					JSONObject tuple = tupleList.getJSONObject(i);
					Iterator<String> iterator = tuple.keys();
					while(iterator.hasNext()){
						String key = iterator.next();
						String value = tuple.getString(key);
						CloudValue v = new CloudValue(this.manager, key, value);
						v.synced = true;
						this.remoteValues.add(v);
						CloudValue local = this.localValueMap.get(key);
						if(local == null){
							this.newValues.add(v);
						}else{
							if(!v.getValue().equals(local.getValue())){
								this.changedValues.add(v);
							}
							this.localValueMap.remove(key);
						}
					}
				}
				this.removedValues.addAll(this.localValueMap.values());
				this.valuesLoaded = true;
				this.valuesSent = true;
			}catch(Throwable t){
				this.errors.add(new CloudError(this.manager, 4, "sendValuesError", t.getClass().getCanonicalName(), t, this, null));
			}
			// Each file marked deleted is moved out of the snapshots into deletedFiles and
			// requested for deletion by name. Only a response without ERROR marks it synced, which
			// the apply step requires before dropping it from the manager.
			String deleteUrl = this.manager.deleteUrl + "?" + this.manager.appParams + "&package=";
			Iterator<CloudFile> iterator = this.localFiles.iterator();
			while(iterator.hasNext()){
				CloudFile file = iterator.next();
				if(file.deleted){
					iterator.remove();
					this.localFileMap.remove(file.name);
					this.deletedFiles.add(file);
					try{
						HttpResult<String> result = Http.get(deleteUrl + file.name);
						JSONObject response = new JSONObject(result.getData());
						String errorCode = response.optString("errorCode", "");
						if(errorCode.equals("ERROR")){
							this.errors.add(new CloudError(this.manager, 4, "deleteFilesError", response.optString("error", "server returned error"), null, this, file));
						}else{
							file.synced = true;
						}
						// Set once any delete response was parsed, even one reporting ERROR.
						this.filesDeleted = true;
					}catch(Throwable t){
						this.errors.add(new CloudError(this.manager, 4, "deleteFilesError", t.getClass().getCanonicalName(), t, this, file));
					}
				}
			}
			// Waits five seconds after deletions before uploading and reading the index.
			if(this.filesDeleted){
				try{
					Thread.sleep(5000);
				}catch(Throwable t){
					//do nothing
				}
			}
			final String KEY_PACKAGE = "package";
			final String addUrl = this.manager.addUrl;
			HashMap<String,String> params = new HashMap<String, String>();
			CloudFile file = null;
			try{
				// Each file that is neither synced nor deleted is posted as multipart with its
				// metadata, and success marks it synced. The first exception aborts the remaining
				// uploads and leaves filesUploaded false.
				for(final Iterator<CloudFile> it = localFiles.iterator(); it.hasNext(); ){
					file = it.next();
					params.clear();
					if(file.synced) continue;
					if(file.deleted) continue;
					params.put("appId", this.manager.appId);
					if(this.manager.userId != null) params.put("", this.manager.userId);
					params.put("metadata", file.metadata.toString());
					HttpResult<String> result = Http.postMultipart(addUrl, params, KEY_PACKAGE, file.getLocalFile());
					JSONObject response = new JSONObject(result.getData());
					String errorCode = response.optString("errorCode", "");
					if(errorCode.equals("ERROR")){
						this.errors.add(new CloudError(this.manager, 4, "deleteFilesError", response.optString("error", "server returned error"), null, this, file));
					}else{
						file.synced = true;
					}
				}
				this.filesUploaded = true;
			}catch(Throwable t){
				this.errors.add(new CloudError(this.manager, 4, "uploadFilesError", t.getClass().getCanonicalName(), t, this, file));
			}
			// Deleted files were already removed from localFileMap, so an index that still lists
			// one classifies it as new.
			downloadFileIndex();
			break;
		}
		if(this.errors.isEmpty()){
			this.status = ST_SUCCESS;
		}else{
			this.status = ST_FAILED;
			CloudError.reportSyncErrors(this.manager, this, errors);
		}
		// Results are applied under the manager's lock, so the synchronized getters never see a
		// half-applied state.
		synchronized(this.manager){
			switch(this.mode){
			case MODE_DOWNLOAD_ALL:
				// Download-all replaces values wholesale, and the files map is refilled only from
				// newFiles, each of which is downloaded.
				if(this.valuesLoaded){
					this.manager.values.clear();
					for(CloudValue value : this.remoteValues){
						this.manager.values.put(value.key, value);
					}
				}
				if(this.filesLoaded){
					this.manager.files.clear();
					for(CloudFile remoteFile : this.newFiles){
						this.manager.files.put(remoteFile.name, remoteFile);
						remoteFile.download();
					}
				}
				break;
			case MODE_SYNC:
				// Remote values overwrite local ones by key, and keys the server did not return
				// are removed. A value changed locally after the snapshot can be overwritten here.
				if((this.valuesSent) && (this.valuesLoaded)){
					for(CloudValue value : this.remoteValues){
						this.manager.values.put(value.key, value);
					}
					for(CloudValue value : this.removedValues){
						this.manager.values.remove(value.key);
					}
				}
				if(this.filesUploaded){
					for(CloudFile file_ : this.uploadFiles){
						this.manager.files.put(file_.name, file_);
					}
				}
				if(this.filesDeleted){
					for(CloudFile file_ : this.deletedFiles){
						if(file_.synced){
							this.manager.files.remove(file_.name);
						}
					}
				}
				// Stale entries are dropped first, then new and changed remote files replace local
				// records and start downloading.
				if(this.filesLoaded){
					for(CloudFile file_ : this.staleFiles){
						this.manager.files.remove(file_.name);
					}
					for(CloudFile file_ : this.newFiles){
						this.manager.files.put(file_.name, file_);
						file_.download();
					}
					for(CloudFile file_ : this.changedFiles){
						this.manager.files.put(file_.name, file_);
						file_.download();
					}
				}
				break;
			}
			// Persists the merged state. status is always ST_SUCCESS or ST_FAILED at this point,
			// so the sync event is posted on every pass.
			this.manager.save();
			if(this.status == ST_SUCCESS || this.status == ST_FAILED){
				EventBus.post("evCloudManagerSync", this);
			}
		}
		
	}
	
}
