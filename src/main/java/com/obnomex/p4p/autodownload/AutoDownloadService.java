package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.BaseAsyncTask;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.zip.download.ZipDir;
import com.obnomex.util.zip.download.ZipDirManager;

import de.berlinerzeitung.areader.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import pay.lib.core.PayLib;

/**
 * Runs queued download actions in a foreground service. Actions are queued by the static init()
 * and started once the app reports "evAppInitDone". The service stops itself when nothing is
 * queued, running or downloading.
 */
public class AutoDownloadService extends Service implements EventListener {
	public static final boolean FLOG = true;
	
	public static final int MAX_SUSEQUENT_INIT_APP_COUNT = 10;
	public static final int SUSEQUENT_INIT_APP_DELAY = 30000;
	
	public static final long consumeNewIssuePushesTimeMillis = 8 * 60 * 60 * 1000l;
	
	private static final int MAX_PROGRESS = 1000;

	public static final String TAG = "AutoDownloadService";
	/*
	* Android Service "Action" used for launching the service with intent
	*/
	public static final String ACTION_INIT = "com.obnomex.p4p.AutoDownloadService.RUN_INIT";
	public static final String ACTION_DISABLE = "com.obnomex.p4p.AutoDownloadService.DISABLE";

	public static final String EXTRA_REQ_TIMESTAMP = "com.obnomex.p4p.AutoDownloadService.ReqTimestamp";

	/*
	* Preference keys for the auto-download settings and the time of the last queued action.
	*/
	public static final String PREF_IS_ENABLED = "prefAutoDownloadEnabled";
	public static final String PREF_ALLOW_MOBILE_NETWORK = "prefAutoDownloadAllowMobileNetwork";
	public static final String PREF_LAST_ACTION_TIMESTAMP_MILLIS = "prefAutoDownloadLastActionTsMillis";

	/**
	 * Static so actions queued by init() before the service instance exists are still found by
	 * onStartCommand. Every access to the queue locks on it.
	 */
	protected static LinkedList<DownloadAction> mActionQueue = new LinkedList();

	/**
	 * Actions move here from the queue once start() accepted them. They leave it in
	 * updateDownloadProgress when all their docs are finished or failed.
	 */
	protected Set<DownloadAction> mCurrRunningActions = new HashSet<DownloadAction>();

	protected boolean mIsCreated;
	protected NotificationChannel mChannel;
	
	ScheduledFuture<?> mCyclicStopConditionsCheckScheduledFuture;
	
	//################# OTHER VARS & METHODS  ########################################################

	/*
	* WakeLock to hold for longer downloads.
	*/
	protected PowerManager.WakeLock mWakeLock;

	/**
	 * The lock is not reference counted, so one release() frees it however often it was acquired.
	 * The 30 minute timeout frees it even if release() is never reached.
	 */
	protected void requestWakeLock() {
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoDownloadService");
			mWakeLock.setReferenceCounted(false);
			mWakeLock.acquire(30 * 60 * 1000l /* 30 minutes */);
		} catch (Throwable e) {
		}
	}

	/**
	 * The catch also covers a lock that was never created.
	 */
	protected void releaseWakeLock() {
		try {
			mWakeLock.release();
		} catch (Throwable e) {
		}
	}

	protected int mInitAppCallsLeft = MAX_SUSEQUENT_INIT_APP_COUNT;

	//--- Lifecycle methods ---

	@Override
	public void onCreate() {
		super.onCreate();
		mIsCreated = true;

		AppConfig.current.init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Android restarts a START_STICKY service with a null intent; such a restart does nothing
		// here.
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
		}

		// ACTION_INIT is ignored once disabled, but ACTION_DISABLE below is handled whether or not
		// the service is enabled.
		if (isEnabled() && intent.getAction().equals(ACTION_INIT)) {
			requestWakeLock();

			int size_ = 0;
			synchronized(mActionQueue) {
				size_ = mActionQueue.size();
			}
			if (size_ == 0) {
				// nothing queued --> nothing to do
				return START_NOT_STICKY;
			}
			
			// PayLib is set up here with no activity when it is not set up yet.
			if (PayLib.getInstance() == null) {
				try {
					App.get().mainActivityOnCreate(null);
				} catch (Throwable e) {
				}
			}

			// init() starts this service with startForegroundService on Android O and up, which
			// expects startForeground soon after, so a plain notification stands in when the
			// factory gives none. Init, progress, finished and failed notifications all share id
			// 124 and replace each other.
			Notification notification = createAutoDownloadInitializingNotification();
			if (notification == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notification = new NotificationCompat.Builder(this, getAutoDownloadDefaultAppNotificationChannelId()).setSmallIcon(R.drawable.icon_notification).build();
			}
			if (notification != null) {
				startForeground(124, notification);
			}

			if (hasProperNetwork()) {
				// Registered before initApp so the done event is not missed.
				EventBus.register("evAppInitDone", this);
				App.get().initApp(true);
				startCyclicStopConditionsCheck();
			} else {
				// no usable network right now --> wait for one in the background
				App.get().getP4PTaskExecutor().execute(new Runnable() {
					@Override
					public void run() {
						// Polls once a second for up to about 30 s on an executor thread, never on
						// the main thread.
						int checksLeft = 30; //for 30s
						while (!hasProperNetwork() && checksLeft > 0) {
							--checksLeft;
							try {
								Thread.sleep(1000);
							} catch (Throwable e) {
							}
						}

						if (hasProperNetwork()) {
							NetworkMonitor.notifyNetworkType(NetworkMonitor.getInstance().getNetworkType());
							
							EventBus.register("evAppInitDone", AutoDownloadService.this);
							App.get().initApp(true);
							startCyclicStopConditionsCheck();
						} else {
							NetworkMonitor.notifyNetworkType(NetworkMonitor.getInstance().getNetworkType());
							
							// The failed notification and stopSelf are posted to the main thread.
							Handler h = new Handler(Looper.getMainLooper());
							
							//remove service from foreground
							stopForeground(true);
							h.post(new Runnable() {
								@Override
								public void run() {
									Notification notification = createAutoDownloadInitFailedNoProperNetworkNotification();
									if (notification != null) {
										NotificationManager notificationManager = (NotificationManager) AutoDownloadService.this.getSystemService(NOTIFICATION_SERVICE);
										notificationManager.notify(124, notification);
									}
									
									stopSelf();
								}
							});
						}
					}
				});
			}

			// START_STICKY, so a killed service is restarted with a null intent, which the check
			// at the top ends at once.
			return START_STICKY;
		} else if (intent.getAction().equals(ACTION_DISABLE)) {
			//received disable command from calling the static method
			
			stopForeground(true);
			stopCyclicStopConditionsCheck();
			stopSelf();
			
			return START_NOT_STICKY;
		} else {
			return START_NOT_STICKY;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mIsCreated = false;

		releaseWakeLock();
		stopCyclicStopConditionsCheck();
	}

	//--- Listener methods ---

	@Override
	public boolean uiEvent(String type, Object data) {
		if (mIsCreated == false) {
			return false;
		}

		// An action whose start() returns false stays queued and is tried again on the next
		// "evAppInitDone".
		if (type.equals("evAppInitDone") && data != null) {
			AppState appState = (AppState) data;
			synchronized(mActionQueue) {
				
				// run pending actions
				for (Iterator<DownloadAction> iter = mActionQueue.iterator(); iter.hasNext(); ) {
					DownloadAction da = iter.next();
					boolean started_ = da.start(this, appState);
					if (started_) {
						iter.remove();
						mCurrRunningActions.add(da);
					}
				}
				
				// Returns false once every queued action has started.
				if (mActionQueue.isEmpty()) {
					return false;
				}
			}
		} else {
			if (type.equals("evZipDirReady") || type.equals("evZipDirDlError")) {
				runCheckForStopConditions();
			}
		}
		
		return mIsCreated;
	}
	
	/**
	 * Stops only when ZipDirManager is idle, nothing is queued and no action is running. It runs
	 * from ZipDir events, from updateDownloadProgress and every 30 s.
	 */
	private synchronized boolean runCheckForStopConditions() {
		try {
			boolean stop_ = true;
			
			int size_ = 0;
			synchronized(mActionQueue) {
				size_ = mActionQueue.size();
			}
			if (ZipDirManager.isIdle() == false || size_ > 0) {
				stop_ = false;
			}
			
			synchronized(mCurrRunningActions) {
				if (mCurrRunningActions.size() > 0) {
					stop_ = false;
				}
			}
			
			if (stop_) {
				shutDown();
				return true;
			}
			
			return false;
		} catch (Throwable e) {
			// a failed check is reported like a stop
			return true;
		}
	}

	//--- Download logic methods ---

	public static class ActionTask extends BaseAsyncTask implements EventListener {

		protected AutoDownloadService mService;
		protected DownloadAction mAction;
		protected AppState mAppState;
		/**
		 * One entry per doc: 0..MAX_PROGRESS while loading, MAX_PROGRESS when done, -1 when
		 * failed.
		 */
		protected int[] mDocsProgress;

		protected ZipDir[] mPPDZipDirs;
		protected PpdListener[] mPPDListeners;

		public ActionTask(AutoDownloadService service, DownloadAction action, AppState appState) {
			mService = service;
			mAction = action;
			mAppState = appState;
		}

		@Override
		protected final void onPreExecute() {
			try {
				//fetch appState
				if (mAppState == null) {
					mAppState = App.get().getState();
				}

				if (mAppState == null) {
					throw new IllegalStateException("no AppState!");
				}
			} catch (Throwable e) {
			}
		}

		/**
		 * Any exception ends the task with false, and onPostExecute ignores the result.
		 */
		@Override
		protected final Boolean doInBackground() {
			try {
				mAction.docs = mAction.getDocs(mAppState);
				if (mAction.docs != null) {
					mPPDZipDirs = new ZipDir[mAction.docs.length];
					mPPDListeners = new PpdListener[mAction.docs.length];
					mDocsProgress = new int[mAction.docs.length];
					{
						Arrays.fill(mDocsProgress, 0);
					}

					//for each issue, fetch DL and add listener
					for (int i = 0; i < mAction.docs.length; ++i) {

						Issue doc = mAction.docs[i];

						if (App.get().abo().hasDocAccess(doc)) {
							if (App.get().downloadDoc(doc)) {

								//update tracking with download flag
								App.get().p4pTracking().setDownloadProperties(doc.getIssueId(), true, App.get().getUnixTimestamp());

								EventBus.register("evZipDirDlError", this);

								if (doc.isPpd()) {
									ZipDir zipDir_ = App.get().getZipDirForDoc(doc);
									mPPDZipDirs[i] = zipDir_;
									mPPDListeners[i] = new PpdListener(mService, i);
								} else {
									//was not PPD, listen to ZipDir event 
									EventBus.register(doc.getKey(), this);
									EventBus.register("evZipDirReady", this);
								}
							} else {//downloadDoc was "false" even if user should have access to it!
								//check if it is already downloaded, then we do not need to actively download
								ZipDir zipDir_ = App.get().getZipDirForDoc(doc);
								if (zipDir_.getStatus() == 3) {
									// PPD: restart the page download for this doc
									if (doc.isPpd()) {
										mPPDZipDirs[i] = zipDir_;
										mPPDListeners[i] = new PpdListener(mService, i);
										
										boolean wiFiOnlyDownload = App.get().isSecureDownload();
										PdfPPDService.startDownload(App.get(), zipDir_.getDir(), doc.getAkamaiUrlTemplate(), doc.getPdfUrlTemplate(), wiFiOnlyDownload, false);
									} else {
										mDocsProgress[i] = MAX_PROGRESS;
										
										mService.updateDownloadProgress(mAction, mDocsProgress);
									}
								} else if (zipDir_.getStatus() != 0 && !doc.isPpd()) {
									// already being downloaded --> listen to it as to a started one
									EventBus.register("evZipDirDlError", this);
									EventBus.register(doc.getKey(), this);
									EventBus.register("evZipDirReady", this);
								} else {
									// the download could not be started --> count it as failed
									mDocsProgress[i] = -1;
									mService.updateDownloadProgress(mAction, mDocsProgress);
								}
							}
						} else {
							// no access to this doc --> count it as failed
							mDocsProgress[i] = -1;
							mService.updateDownloadProgress(mAction, mDocsProgress);
						}
					}
				}

				//if there are no docs to be downloaded, 100% has to be shown
				if (mAction.docs == null || mAction.docs.length == 0) {

					// An empty array gives a sum of 0 out of 0 in updateDownloadProgress, so the
					// action counts as finished at once, with the success flag set.
					if (mDocsProgress == null) {
						mDocsProgress = new int[0];
					}
					mService.updateDownloadProgress(mAction, mDocsProgress);
				}

				return true;
			} catch (Throwable e) {
			}
			return false;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
		}

		//
		//--- Listener methods ---
		//

		@Override
		public boolean uiEvent(String evt, Object data) {
			// Events for ZipDirs of other docs return mIsCreated unchanged. A matching doc returns
			// false once it reaches MAX_PROGRESS or the service is stopping.
			if (evt.equals("evZipDirReady")) {
				ZipDir zipDir = (ZipDir) data;
				for (int i = 0; i < mAction.docs.length; ++i) {
					if (mAction.docs[i].getKey().equals(zipDir.getDocId())) {
						int progress_ = zipDir.getProgress(MAX_PROGRESS);
						mDocsProgress[i] = zipDir.getProgress(MAX_PROGRESS);
						mService.updateDownloadProgress(mAction, mDocsProgress);

						return mService.mIsCreated && progress_ < MAX_PROGRESS;
					}
				}
				return mService.mIsCreated;
			} else if (evt.equals("evZipDirDlError")) {
				ZipDir zipDir = (ZipDir) data;
				for (int i = 0; i < mAction.docs.length; ++i) {
					if (mAction.docs[i].getKey().equals(zipDir.getDocId())) {
						mDocsProgress[i] = -1;

						boolean attemptsExceeded_ = mService.updateDownloadProgress(mAction, mDocsProgress);
						// The action is finished, so the page receiver of this PPD doc is
						// unregistered here.
						if (attemptsExceeded_ && mPPDListeners != null && mPPDListeners[i] != null) {
							mPPDListeners[i].onStop(mService);
						}

						return mService.mIsCreated && attemptsExceeded_ == false;
					}
				}
				return mService.mIsCreated;
			} else {
				//is for a docId listener, zipDio progress changed event (for PDF/PPD files)
				for (int i = 0; i < mAction.docs.length; ++i) {
					Issue doc = mAction.docs[i];

					if (doc.getKey().equals(evt)) {
						ZipDir zipDir = (ZipDir) data;
						// A null entry marks a non-PPD doc. PPD docs divide the value by their
						// page count.
						if (mPPDZipDirs[i] == null) {
							int progress_ = zipDir.getProgress(MAX_PROGRESS);
							mDocsProgress[i] = zipDir.getProgress(MAX_PROGRESS);
							mService.updateDownloadProgress(mAction, mDocsProgress);

							return mService.mIsCreated && progress_ < MAX_PROGRESS;
						} else {
							int pageCount_ = doc.getPageCount();
							int progressAbs_ = zipDir.getProgress(MAX_PROGRESS);
							mDocsProgress[i] = progressAbs_ / pageCount_;
							mService.updateDownloadProgress(mAction, mDocsProgress);
							return mService.mIsCreated && progressAbs_ < MAX_PROGRESS;
						}
					}
				}
			}
			
			return false;
		}

		/**
		 * Tracks the page broadcasts of one PPD doc. It registers its receiver in the constructor,
		 * so mPPDZipDirs[docIndex] must be set first.
		 */
		class PpdListener implements PdfPPDService.PpdListener {

			protected int missingCount = 0;

			PdfPPDService.PPDBroadcastReceiver receiver;

			protected int docIndex;

			PpdListener(Context context, int docIndex) {
				this.docIndex = docIndex;
				receiver = PdfPPDService.registerPpdReceiver(context, mPPDZipDirs[docIndex].getDir(), this);
			}

			@Override
			public void ppdPagePdfReady(int numberOfPages, int page, boolean[] isPdfReadyArray) {
				int pagesReady = 0;

				try {
					// A page reported as not ready counts as missing. Missing pages still count
					// toward finishing the doc.
					if (page >= 0 && isPdfReadyArray[page] == false) {
						++missingCount;
					}

					for (int i = 0; i < isPdfReadyArray.length; ++i) {
						if (isPdfReadyArray[i]) {
							++pagesReady;
						}
					}

					// Multiplies before dividing so the integer result is not cut to 0. For
					// example, 12 of 40 pages ready gives 1000 * 12 / 40 = 300.
					int progress_ = MAX_PROGRESS * pagesReady / isPdfReadyArray.length;
					mDocsProgress[docIndex] = progress_;
				} catch (Throwable t) {
				}

				//all pages arrived, either ready or counted as missing
				boolean finishedDlForAllPages = pagesReady + missingCount == isPdfReadyArray.length;
				// A negative page means no single page is being reported. In that case the doc is
				// finished only when every page is ready.
				if (page < 0 && pagesReady == isPdfReadyArray.length) {
					finishedDlForAllPages = true;
				}

				if (finishedDlForAllPages && missingCount > 0) {
					mDocsProgress[docIndex] = -1; //indicate one ore more pages failed
				}

				boolean attemptsExceeded_ = mService.updateDownloadProgress(mAction, mDocsProgress);
				if (attemptsExceeded_ || mDocsProgress[docIndex] == MAX_PROGRESS || finishedDlForAllPages) {
					// the exception asks for this listener to be unregistered
					throw new IllegalStateException("AutoDownloadService AutoDownload - Unregister DocPPDListener");
				}
			}

			protected void onStop(Context context) {
				try {
					context.unregisterReceiver(receiver);
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Failed docs (-1) count as MAX_PROGRESS, so the action ends when every doc is done or failed.
	 * For example, [1000, -1, 500] gives 2500 of 3000 and a progress notification. Once the last
	 * doc reaches 1000 the sum is 3000 of 3000, and the finished notification reports failure
	 * because one doc failed. Returns true only in that finished case.
	 */
	private boolean updateDownloadProgress(DownloadAction action, int[] progressMaxPerIssue) {
		
		int sum_ = 0;
		int failedCount_ = 0;
		for (int i = 0; i < progressMaxPerIssue.length; ++i) {
			if (progressMaxPerIssue[i] < 0) {
				sum_ += MAX_PROGRESS;
				failedCount_ += 1;
			} else {
				sum_ += progressMaxPerIssue[i];
			}
		}

		int maxProgess_ = progressMaxPerIssue.length * MAX_PROGRESS;
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		boolean removeAction_ = false;
		if (sum_ == maxProgess_) {
			removeAction_ = true;
			
			// The action must leave the running set before the stop check, or the check would keep
			// the service alive.
			mCurrRunningActions.remove(action);
			runCheckForStopConditions();

			Notification notification = createAutoDownloadFinishedNotification(action, failedCount_ == 0);
			if (notification != null) {
				mNotificationManager.notify(124, notification);
			}
		} else {
			Notification notification = createAutoDownloadProgressNotification(action, sum_, maxProgess_);
			if (notification != null) {
				mNotificationManager.notify(124, notification);
			}
		}
		
		return removeAction_;
	}

	//--- Downloads methods ---
	
	/**
	 * Queues the action and starts the service to run it.
	 */
	public static void init(DownloadAction action) {
		// The timestamp is written with the queued action. processPush uses it for the 8 hour
		// window.
		synchronized(mActionQueue) {
			mActionQueue.offer(action);
			App.editPreferences().putLong(PREF_LAST_ACTION_TIMESTAMP_MILLIS, App.get().getTimestampMillis()).commit();
		}

		Intent intent = new Intent(App.get(), AutoDownloadService.class);
		intent.setAction(ACTION_INIT);
		intent.putExtra(EXTRA_REQ_TIMESTAMP, App.get().getTimestampMillis());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			App.get().startForegroundService(intent);
		} else {
			App.get().startService(intent);
		}
	}
	
	private static ActionFactory mActionFactory = null;	
	
	public static void disable() {
		// The preference is written first so that later ACTION_INIT intents are ignored by
		// onStartCommand.
		App.editPreferences().putBoolean(PREF_IS_ENABLED, false).commit();

		// tell a running service to stop
		Intent intent = new Intent(App.get(), AutoDownloadService.class);
		intent.setAction(ACTION_DISABLE);
		App.get().startService(intent);
	}

	/**
	 * @return TRUE if the setting was stored and an action factory is set
	 */
	public static boolean enable() {
		return App.editPreferences().putBoolean(PREF_IS_ENABLED, true).commit() && mActionFactory != null;
	}

	public static void setAllowMobileNetwork(boolean allow) {
		App.editPreferences().putBoolean(PREF_ALLOW_MOBILE_NETWORK, allow).commit();
	}
	
	/**
	 * If no action factory is set, {@link #processPush(Map)} has no effect and always returns false.
	 */
	public static void setActionFactory(ActionFactory callback) {
		mActionFactory = callback;
	}

	/**
	 * The passed values are only stored if no value was stored before.
	 *<br>
	 * @param isEnabled
	 * @param allowMobileUse
	 */
	public static void setDefaultSettings(boolean isEnabled, boolean allowMobileUse) {
		if (App.getPreferences().contains(PREF_IS_ENABLED) == false) {
			App.editPreferences().putBoolean(PREF_IS_ENABLED, isEnabled).commit();
		}
		
		if (App.getPreferences().contains(PREF_ALLOW_MOBILE_NETWORK) == false) {
			App.editPreferences().putBoolean(PREF_ALLOW_MOBILE_NETWORK, allowMobileUse).commit();
		}
	}
	
	public static boolean isEnabled() {
		// False while no ActionFactory is set, even if the preference is true. The preference
		// defaults to false.
		return mActionFactory != null && App.getPreferences().getBoolean(PREF_IS_ENABLED, false);
	}

	public static boolean isMobileNetworkAllowed() {
		return App.getPreferences().getBoolean(PREF_ALLOW_MOBILE_NETWORK, false);
	}
	
	/**
	 * @return TRUE if this "push" is ignorable, FALSE otherwise!
	 */
	public static boolean processPush(Map<String, String> pushValues) {
		if (mActionFactory == null) {
			return false;
		}
		
		try {
			JSONObject pushJson = PushService.parseActionJson(pushValues);
			
			//ActionFactory directly converts the push into an Action and also can return null to say no Action should be performed
			DownloadAction action = mActionFactory.createAction(pushValues, pushJson);
			if (action == null) {
				// Only a non-JSON push with a "message" key can be consumed. With 8 * 60 * 60 *
				// 1000 = 28,800,000 ms, an action queued 3 h (10,800,000 ms) ago makes this return
				// true.
				if (pushJson == null && pushValues.containsKey("message")) {
					// consume a plain message push if an action was queued within the last 8 hours
					long lastActionTimestamp = App.getPreferences().getLong(PREF_LAST_ACTION_TIMESTAMP_MILLIS, 0);
					if (App.get().getTimestampMillis() - lastActionTimestamp < consumeNewIssuePushesTimeMillis) {
						return true;
					}
				}
				
				return false;
			}
			
			if (isEnabled() == false) {
				return false;
			}
			
			// Returns false even after queueing, so the caller still treats the push as not
			// ignorable. Exceptions also give false.
			AutoDownloadService.init(action);
			
			return false;
	    } catch (Throwable e) {
	    }
		
		return false;
	}
	
	/**
	 * @return TRUE if the push's "apps" JSON value has content-available set to 1, FALSE otherwise.
	 */
	public static boolean isAutoDownloadTriggerPush(Map<String, String> pushValues) {
		boolean relevantPush_ = false;
		
		String apsStr_ = pushValues.get("apps");
		JSONObject apsJson_;
		if (apsStr_ == null) {
			apsJson_ = null;
		} else {
			try {
				apsJson_ = new JSONObject(apsStr_);
			} catch (Throwable e) {
				//push arrived corrupted
				apsJson_ = null;
			}
		}
		
		if (apsJson_ != null) {
			// A missing or unparsable "apps" value, or content-available other than 1, gives
			// false.
			int contentAvailable_ = apsJson_.optInt("content-available", 0);
			relevantPush_ = contentAvailable_ == 1;
			return relevantPush_;
		}

		return relevantPush_;
	}
	
	//--- Other methods ---

	private DownloadAction getCurrRunningAction() {
		if (mCurrRunningActions.isEmpty()) {
			return null;
		}
		if (mCurrRunningActions.size() == 1) {
			return mCurrRunningActions.iterator().next();
		}
		return null;
	}

	private boolean hasProperNetwork() {
		NetworkMonitor.NetworkType network_ = NetworkMonitor.getInstance().getNetworkType();
		// NONE never counts as proper network. MOBILE counts only when mobile use is allowed.
		if (isMobileNetworkAllowed()) {
			return NetworkMonitor.NetworkType.NONE != network_;
		}
		return NetworkMonitor.NetworkType.NONE != network_ && NetworkMonitor.NetworkType.MOBILE != network_;
	}

	private void shutDown() {
		// Cleared first so that uiEvent listeners return false from now on.
		mIsCreated = false;
		stopForeground(true);
		stopSelf();
	}
	
	/**
	 * Checks every 30 seconds whether the service can be stopped.
	 */
	private void startCyclicStopConditionsCheck() {
		// The first check runs after 30 s, then every 30 s. This ends the service even if no
		// ZipDir event arrives. A check scheduled by an earlier init is cancelled first.
		stopCyclicStopConditionsCheck();
		mCyclicStopConditionsCheckScheduledFuture = App.get().getP4PTaskExecutor().scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				runCheckForStopConditions();
			}
		}, 30, 30, TimeUnit.SECONDS);
	}
	
	private void stopCyclicStopConditionsCheck() {
		try {
			// The catch covers a check that was never scheduled. The cancel interrupts a check
			// that is running.
			mCyclicStopConditionsCheckScheduledFuture.cancel(true);
		} catch (Throwable t) {
		}
	}
	
	protected Notification createAutoDownloadFinishedNotification(DownloadAction action, boolean success) {
		NotificationCompat.Builder builder = action.buildFinishedNotification(success);
		if (builder != null) {
			builder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
			// A zero max removes the progress bar from the shared notification.
			builder.setProgress(0, 0, false);
			builder.setAutoCancel(true);
			return builder.build();
		} else {
			return null;
		}
	}
	
	protected Notification createAutoDownloadProgressNotification(DownloadAction action, int progress, int max) {
		NotificationCompat.Builder builder = action.buildProgressNotification();
		if (builder != null) {
			builder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
			builder.setProgress(max, progress, false);
			return builder.build();
		} else {
			return null;
		}
	}
	
	protected Notification createAutoDownloadInitFailedNoProperNetworkNotification() {
		NotificationCompat.Builder builder = mActionFactory.buildFailedNotification();
		if (builder != null) {
			builder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
			builder.setProgress(0, 0, false);
			return builder.build();
		} else {
			return null;
		}
	}
	
	protected Notification createAutoDownloadInitializingNotification() {
		NotificationCompat.Builder builder = mActionFactory.buildInitNotification();
		if (builder != null) {
			builder.setChannelId(getAutoDownloadDefaultAppNotificationChannelId());
			// Indeterminate bar while the app initializes.
			builder.setProgress(MAX_PROGRESS, 0, true);
			return builder.build();
		} else {
			return null;
		}
	}
	
	public String getAutoDownloadDefaultAppNotificationChannelId() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is created once per service instance. Android keeps the importance of an
			// existing channel, so a later factory value has no effect.
			if (mChannel == null) {
				String name = App.get().getString(de.berlinerzeitung.areader.R.string.autoDownloadNotificationChannelName);
				String description = App.get().getString(R.string.autoDownloadNotificationChannelDescription);
				int importance = NotificationManager.IMPORTANCE_HIGH;
				if (mActionFactory != null) {
					importance = mActionFactory.getChannelImportance();
				}
				
				mChannel = new NotificationChannel("auto_download_channel_01", name, importance);
				mChannel.setDescription(description);
				mChannel.enableLights(true);
				mChannel.enableVibration(true);
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
				
				return mChannel.getId();
			} else {
				return mChannel.getId();
			}
		} else {
			// Before Android O, NotificationCompat ignores the channel id.
			return "miscellaneous";
		}
	}
	
	public static interface ActionFactory {

		/**
		 * @return importance of the auto-download notification channel
		 */
		public int getChannelImportance();

		/**
		 * @return can be null if no notification should be shown when no proper network was found
		 */
		public NotificationCompat.Builder buildFailedNotification();

		/**
		 * @return can be null if no notification should be shown while initializing
		 */
		public NotificationCompat.Builder buildInitNotification();

		/**
		 * 
		 * @param pushValues 
		 * @param jsonObject might be null if format of push is not json
		 * @return null if push is outdated, not relevant or values can not be mapped to an action 
		 */
		public DownloadAction createAction(Map<String, String> pushValues, JSONObject jsonObject);
	}
	
	public static abstract class DownloadAction {
		
		private ActionTask task;
		
		protected Issue[] docs;
		
		public DownloadAction() {
		}
		
		/**
		 * 
		 * @param service
		 * @param appState reference that is passed on to {@link #getDocs(AppState)} (etc...).
		 * @return FALSE if AppState is not ok yet, true if proper
		 */
		public final boolean start(AutoDownloadService service, AppState appState) {
			// A restored AppState or a negative timestamp makes this return false, which keeps the
			// action queued.
			boolean proper = (!appState.isRestored()) && appState.getTimestamp() >= 0;
			
			if (proper) {
				task = new ActionTask(service, this, appState);
				task.executeOnP4PExecutor();
				return true;
			}
			
			return false;
		}

		/**
		 * Called in background-thread.
		 * @return can be null if there are no downloads for the push.
		 */
		public abstract Issue[] getDocs(AppState appState);
		
		/**
		 * 
		 * @param success if all docIds that could/should be downloaded were downloaded
		 * @return can be null if no notification should be displayed
		 */
		public abstract NotificationCompat.Builder buildFinishedNotification(boolean success);
		
		/**
		 * @return may build a new Notification each time, but could also return 1 static notification type reference. 
		 */
		public abstract NotificationCompat.Builder buildProgressNotification();

		/**
		 * if not overwritten, will only print "DownloadAction".
		 */
		public String getName() {
			return DownloadAction.class.getSimpleName();
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other != null && DownloadAction.class == other.getClass()) {
				// always fails on the base class
				throw new NullPointerException();
			}
			return false;
		}

		@Override
		public int hashCode() {
			// identity, as equals
			return super.hashCode();
		}
	}
}
