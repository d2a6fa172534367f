/*
 * Reads or sets the server-side push switch on the P4P executor, then reports the outcome on the
 * main thread. getSwitchesState() and SwitchesState.saveState() both go through run(), with null
 * or the wanted state as saveOn. run() shows the optional progress host and calls GcmPushManager.
 * It fills the shared SwitchesState from the answer or from a fallback, and posts it to the
 * listener after hiding the progress. The same SwitchesState object goes out and comes back, so a
 * screen can change it and save it again.
 */
package com.obnomex.p4p.push;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.GcmPushManager;
import com.obnomex.util.gui.BlockingProgressHost;

/**
 * The push switch of the settings screens: reads and sets whether the server sends pushes to this
 * device. Requests run on the P4P executor; the progress host is shown meanwhile and the listener
 * gets the result on the main thread.
 */
public class PushSettingsManager {

	public interface SwitchesStateListener {
		void onSwitchesState(SwitchesState state);
	}

	/** The in-app push state: 1 on, 0 off, -1 unknown; statusOk tells if the last request worked. */
	public static class SwitchesState {
		private int stateInapp;
		private boolean ok;

		SwitchesState(int stateInapp, boolean ok) {
			this.stateInapp = stateInapp;
			this.ok = ok;
		}

		public int getState_INAPP() {
			return stateInapp;
		}

		public boolean statusOk() {
			return ok;
		}

		public SwitchesState setState_INAPP(boolean on) {
			stateInapp = on ? 1 : 0;
			return this;
		}

		/** Sends the state to the server; on failure the state falls back to the last known one. */
		public void saveState(SwitchesStateListener listener, BlockingProgressHost ui) {
			// Passes this object as the state, so run() writes the outcome into it and hands this
			// same instance to the listener.
			run(listener, ui, stateInapp == 1, this);
		}
	}

	private static final PushSettingsManager INSTANCE = new PushSettingsManager();

	public static PushSettingsManager get() {
		return INSTANCE;
	}

	/** Reads the state from the server; -1 and statusOk false when that fails. */
	public void getSwitchesState(SwitchesStateListener listener, BlockingProgressHost ui) {
		run(listener, ui, null, new SwitchesState(-1, false));
	}

	/** @param saveOn the state to set on the server; null to read it */
	private static void run(final SwitchesStateListener listener, final BlockingProgressHost ui,
			final Boolean saveOn, final SwitchesState state) {
		if (ui != null) {
			ui.showBlockingProgressDialog();
		}
		App.getP4PTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The listener only sets a flag. state.ok is true only when the listener was
				// called before savePushState or fetchPushState returned, because the flag is read
				// right after that call.
				final boolean[] answered = {false};
				GcmPushManager.PushStateListener result = new GcmPushManager.PushStateListener() {
					@Override
					public void onPushStateChanged(boolean enabled) {
						answered[0] = true;
						state.stateInapp = enabled ? 1 : 0;
					}
				};
				if (saveOn != null) {
					GcmPushManager.getInstance().savePushState(saveOn, result);
				} else {
					GcmPushManager.getInstance().fetchPushState(result);
				}
				state.ok = answered[0];
				// Without an answer, a save falls back to the device's current push setting and a
				// read falls back to -1.
				if (!answered[0]) {
					state.stateInapp = saveOn != null
							? (GcmPushManager.getInstance().isPushEnabled() ? 1 : 0) : -1;
				}
				// The listener is called unconditionally on the main thread, so it must not be
				// null; ui may be null.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (ui != null) {
							ui.hideBlockingProgressDialog();
						}
						listener.onSwitchesState(state);
					}
				});
			}
		});
	}
}
