package com.obnomex.p4p;

import com.obnomex.events.EventListener;

/**
 * Sets the app state from event data that is an AppState or null; every event returns true.
 */
public class UiEventHandler implements EventListener {
	public UiEventHandler() {
	}

	@Override
	public boolean uiEvent(String action, Object data) {
		if (data == null || data instanceof AppState) {
			App.get().setState((AppState) data);
		}
		return true;
	}
}
