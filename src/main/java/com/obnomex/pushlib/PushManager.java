/*
 * Keeps the list of push channels the server offers for this device, plus the device's
 * subscription choice per channel, and syncs both with the server. Choices live in private
 * SharedPreferences under a per-channel key. The last channel-list response is cached there too,
 * so getCurrChannelList can rebuild the list before any network call. A sync fetches the list,
 * then sends the saved subscribed ids in one bulk-subscribe request on the app's task executor;
 * each finished task posts EV_PUSH_CHANNELS_UPDATE with the current list. init must run first so
 * that get() returns an instance, and that instance also listens for push-state updates and
 * retries enabling push.
 */
package com.obnomex.pushlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.BaseAsyncTask;
import com.obnomex.util.Http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushManager implements EventListener {

	protected static PushManager singleton;
	
	/**
	 * Creates a new singleton when none exists or the configured base URL differs from the stored
	 * one. It forces a sync when the instance is new or no channel response was ever cached. It
	 * also asks Firebase for the current token, which TokenListener handles. Errors are swallowed
	 * and the result is always true.
	 */
	public static boolean init(AppState appState) {
		try {
			String newUrl= appState.getConfig().getBaseUrl();
			boolean refreshed= false;
			if(singleton==null || !singleton.baseUrl.equals(newUrl))
			{
				singleton= new PushManager(newUrl);
				EventBus.register("evPushStateUpdated", singleton);
				refreshed= true;
			}
			if(!getPrefs().contains(PREF_LAST_CHANNELS_RESPONSE))
				refreshed= true;
			try {
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(TokenListener.INSTANCE);
			}catch(Throwable t){
				Log.e("PushService", "startServiceFailed!", t);
			}
			if(refreshed)
				singleton.requestSync();
		}catch(Throwable t){}

		return true;
	}

	/**
	 * Both views hold the same channels and are rebuilt together; the map gives lookup by channel
	 * id.
	 */
	protected List<Channel> mCurrChannels;
	protected Map<String,Channel> mCurrChannelsById;

	public static final String EV_PUSH_CHANNELS_UPDATE= "evPushchannelsUpdate";

	public static final boolean DBG= false;

	protected String baseUrl;

	public static final String PREF_STORE= "prefStoreDirectPushManager";
	public static final String PREF_LAST_CHANNELS_RESPONSE= "prefLastPushChannelsResponse";
	public static final String PREF_CHANNEL_PREFFIX= "prefChannelSubscribed-";

	public static final String TAG="";


	private static SharedPreferences getPrefs() {
		Context app= App.get();
		return app.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);
	}

	private static SharedPreferences.Editor editPrefs() {
		return getPrefs().edit();
	}

	public static boolean getChannelSubscribeStatusSaved(String channelId)
	{
		String key= PREF_CHANNEL_PREFFIX + channelId;
		return getPrefs().getBoolean(key, false);
	}
	
	/**
	 * Writes the value only if the channel has no saved choice, so an existing saved choice is
	 * kept.
	 */
	public static void setDafaultSubscribeStatus(String channelId, boolean subscribe)
	{
		String key= PREF_CHANNEL_PREFFIX + channelId;

		if(!getPrefs().contains(key))
			editPrefs().putBoolean(key, subscribe).commit();
	}
	
	public static PushManager get() {
		return singleton;
	}

	protected PushManager (String baseUrl) {
		// Removes every "/mobile" occurrence, so a base of "x/mobile/" is stored as "x/".
		this.baseUrl= baseUrl.replace("/mobile", "");
	}

	/**
	 * Yields baseUrl + /directpush/puchannel?appid=A&udid=U, with &lang=L added only when lang is
	 * non-null; values are appended as given.
	 */
	protected String getAllChannelsListWithSubscriptionStatusUrl(String appId, String udid, String lang) {
		String url= "/directpush/puchannel?appid=";
		url= url + appId;
		url= url + "&udid=" + udid;
		if(lang!=null)
			url= url + "&lang=" + lang;
		return baseUrl + url;
	}

	/**
	 * Same endpoint with opcode=bulksubscribe; channelsSignCsv is a comma-separated id list such
	 * as "a,b".
	 */
	protected String getBulkSubscribeUrl(String appId, String udid, String channelsSignCsv) {
		String url= "/directpush/puchannel?appid=";
		url= url + appId;
		url= url + "&udid=" + udid;
		url= url + "&opcode=bulksubscribe";
		url= url + "&channel=" + channelsSignCsv;
		return baseUrl + url;
	}

	protected String getSubscribeUrl(String appId, String udid, boolean subscribe, String channelSign) {
		String url= "/directpush/puchannel?appid=";
		url= url + appId;
		url= url + "&udid=" + udid;
		url= url + (subscribe?"&opcode=subscribe":"&opcode=unsubscribe");
		url= url + "&channel=" + channelSign;
		return baseUrl + url;
	}

	/**
	 * Parses first and only then replaces the cached lists and stores the raw response, so a
	 * malformed body leaves both the in-memory lists and the saved response untouched.
	 */
	private synchronized void setCurrChannelList(String jsonResp) {
		try {
			mCurrChannels = parsePushChannelList(jsonResp);
			mCurrChannelsById = new HashMap<String, Channel>();
			for (Channel c : mCurrChannels) {
				c.saveDefaultSubscribed();
				mCurrChannelsById.put(c.id, c);
			}

			editPrefs().putString(PREF_LAST_CHANNELS_RESPONSE, jsonResp).commit();
		}catch(Throwable t){};
	}

	/**
	 * On first use it loads from the saved response, or from an empty JSON array if none was
	 * saved. If parsing fails it falls back to empty lists, so callers always get a non-null list.
	 * The returned list is the live cached instance.
	 */
	public synchronized List<Channel> getCurrChannelList() {
		try {
			if (mCurrChannels == null) {
				String lastResp = getPrefs().getString(PREF_LAST_CHANNELS_RESPONSE, "[]");
				mCurrChannels = parsePushChannelList(lastResp);
				mCurrChannelsById = new HashMap<String, Channel>();
				for (Channel c : mCurrChannels)
					mCurrChannelsById.put(c.id, c);
			}
		}catch(Throwable t){}

		if(mCurrChannels==null)
		{
			mCurrChannels= new ArrayList<Channel>();
			mCurrChannelsById= new HashMap<String, Channel>();
		}

		return mCurrChannels;
	}

	/**
	 * Linear search over the current list. An unknown id yields a fresh Channel, whose constructor
	 * saves a default subscribed=true preference if none exists; that channel is not added to the
	 * list.
	 */
	public Channel getChannel(String id) {
		List<Channel> l= getCurrChannelList();
		for(int i=0;i<l.size();i++) {
			Channel c= l.get(i);
			if(c.id.equals(id))
				return c;
		}
		return new Channel(id);
	}

	/**
	 * Saves the choice in preferences, adding a placeholder channel if the id is not listed yet.
	 * It then runs a full sync so the server receives the new set of saved subscribed ids.
	 */
	public void requestSubcribeToChannel(String channelId, boolean subscribed) {
		Channel c= mCurrChannelsById.get(channelId);
		if(c==null)
		{
			c= new Channel(channelId);
			mCurrChannels.add(c);
			mCurrChannelsById.put(channelId, c);
		}
		c.setSubscribed(subscribed);

		requestSync();
	}

	/**
	 * Unlike requestSync, this sends the given ids to the server first and then adopts the
	 * server's reported subscription states as the saved ones.
	 */
	public void requestExclusiveSubcribeToChannels(String... channels) {
		new SubscribeChannelsTask(channels).executeOnP4PExecutor();

	}

	class SubscribeChannelsTask extends BaseAsyncTask
	{
		protected String channelsCsv;

		public SubscribeChannelsTask(String... channelCodeNames) {
			StringBuilder sb= new StringBuilder();
			// Each element except the last is added with a trailing comma when non-empty, and the
			// last is appended as is. For example, {"a","","b"} gives "a,b", and an empty array
			// gives "".
			for(int i=0;i<channelCodeNames.length-1;i++) {
				if(channelCodeNames[i]!=null && channelCodeNames[i].length()>0)
				{
					sb.append(channelCodeNames[i]);
					sb.append(',');
				}
			}
			if(channelCodeNames.length>0)
				sb.append(channelCodeNames[channelCodeNames.length-1]);
			channelsCsv= sb.toString();
		}

		@Override
		protected Boolean doInBackground() {
			try {
				String appId= AppConfig.current.getAppId();
				String udid= DeviceIdentity.getInstance().getUdid();
				String lang= App.get().getTextsLanguage();
				String u= getBulkSubscribeUrl(appId, udid, channelsCsv);

				// The list is refetched only after the bulk request succeeds. Either failure
				// returns false, but onPostExecute still posts the update event.
				Http.HttpResult<String> res= Http.get(u);
				if(res.isSuccess()) {
					String url= getAllChannelsListWithSubscriptionStatusUrl(appId, udid, lang);
					res= Http.get(url);
					if(res.isSuccess()) {
						String body= res.getData();
						setCurrChannelList(body);
						List<Channel> chs= getCurrChannelList();
						// Copies each server-reported subscribed flag into preferences,
						// overwriting local choices, so the saved state matches what the server
						// now holds.
						for(Channel c:chs) {
							c.setSubscribed(c.subscribed);
						}
						return true;
					}
				}
			}
			catch(Exception t){}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			EventBus.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
		}
	}

	/**
	 * Registers the callback for EV_PUSH_CHANNELS_UPDATE before starting the sync, so it receives
	 * the event posted when the task finishes.
	 */
	public List<Channel> requestSync(EventListener callback) {
		if(callback!=null)
			EventBus.register(EV_PUSH_CHANNELS_UPDATE, callback);
		return requestSync();
	}

	/**
	 * Returns at once with the cached list, or with null before the app state exists or on error.
	 * The fresh list arrives later through EV_PUSH_CHANNELS_UPDATE.
	 */
	public List<Channel> requestSync() {
		List<Channel> list= null;
		try {
			if(App.get().getState()==null)//App is not initialized yet
			{
				return null;
			}
			new SyncChannelsTask().executeOnP4PExecutor();
			list= getCurrChannelList();
		}catch(Throwable t){};
		return list;
	}

	class SyncChannelsTask extends BaseAsyncTask {

		@Override
		protected Boolean doInBackground() {
			String appId= AppConfig.current.getAppId();
			String udid= DeviceIdentity.getInstance().getUdid();
			String lang= App.get().getTextsLanguage();
			String url= getAllChannelsListWithSubscriptionStatusUrl(appId, udid,lang);
			StringBuilder sb= new StringBuilder();
			try {
				Http.HttpResult<String> httpRes= Http.get(url);

				if(httpRes.isSuccess()) {

					String body= httpRes.getData();
					setCurrChannelList(body);
				}

				// Runs even when the list fetch failed, using the cached list, so saved choices
				// are still pushed to the server.
				List<Channel> chs= getCurrChannelList();
				for(int i=0;i<chs.size();i++) {
					Channel c= chs.get(i);
					boolean doSubscribe= c.isSubscribedSaved();
					if(doSubscribe)
					{
						sb.append(c.id);
						sb.append(',');
					}
				}
				// Drops the trailing comma: saved ids x and z give "x,z". With none saved, the
				// bulk request still goes out with an empty channel value.
				if(sb.length()>0)
					sb.deleteCharAt(sb.length()-1);
				String csv= sb.toString();

				url= getBulkSubscribeUrl(appId, udid, csv);
				httpRes= Http.get(url);
				if(httpRes.isSuccess()) {
					return true;
				}
			}catch(Exception t){};

			return false;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			super.onPostExecute(res);

			EventBus.post(EV_PUSH_CHANNELS_UPDATE, getCurrChannelList());
		}
	}

	/**
	 * Each array element is read as a string and parsed again as an object; subscribed defaults to
	 * false when absent.
	 */
	protected List<Channel> parsePushChannelList(String s) throws JSONException {
		ArrayList<Channel> l= new ArrayList<Channel>();
		JSONArray arr= new JSONArray(s);
		for(int i=0;i<arr.length();i++) {
			JSONObject o= new JSONObject(arr.getString(i));
			Channel c= new Channel(o.getString(""), o.getString("name"),o.optBoolean("subscribed", false));
			l.add(c);
		}
		return l;
	}

	@Override
	public boolean uiEvent(String action, Object data) {
		if(action.equals("evPushStateUpdated")) {
			Boolean enabled = (Boolean) data;
			if (!enabled && pushEnableTrialsLeft > 0) {
				pushEnableTrialsLeft--;
				App.get().getP4PTaskExecutor().schedule(new Runnable() {
					@Override
					public void run() {
						try {
							GcmPushManager manager= GcmPushManager.getInstance();
							Objects.requireNonNull(manager);
							new Thread(new PushStateSetter(manager, true, null)).start();
						}catch(Throwable t){};
					}
				}, 5, TimeUnit.MINUTES);
				return true;
			}
		}
		return false;
	}

	/**
	 * Countdown shared by uiEvent calls; it starts at 5 and is only decremented here.
	 */
	protected int pushEnableTrialsLeft= 5;


	/**
	 * Holds a channel's id and the subscribed value it was created with. The user's actual choice
	 * lives in preferences under prefKey, and setSubscribed changes only the preference, not the
	 * field.
	 */
	public class Channel {
		protected String id;

		protected String prefKey;

		protected boolean subscribed;

		public Channel(String channelId, String channelDesc, boolean subscribed) {
			this.id = channelId;
			prefKey= PREF_CHANNEL_PREFFIX + channelId;
			this.subscribed= subscribed;
			saveDefaultSubscribed();
		}

		public Channel(String channelId) {
			this.id = channelId;
			prefKey= PREF_CHANNEL_PREFFIX + channelId;
			this.subscribed = true;
			saveDefaultSubscribed();
		}

		// stores the initial subscription state only if none was saved yet
		public void saveDefaultSubscribed() {
			if(!getPrefs().contains(prefKey)) {
				editPrefs().putBoolean(prefKey, subscribed).commit();
			}
		}

		/**
		 * Reads the saved choice; returns false when nothing has been stored.
		 */
		public synchronized boolean isSubscribedSaved() {
			return getPrefs().getBoolean(prefKey,false);
		}

		public void setSubscribed(boolean subscribed) {
			editPrefs().putBoolean(prefKey,subscribed).commit();
		}

	}

}
