/*
 * Tracks the SSO login state on top of DeviceIdentity: the SSO id plus a token stored under key
 * TOKEN means logged in. login(), logout() and setSsoId() each read the state before writing and
 * then call stateChanged(). So "evSsoStateChanged" is posted only when the logged-in state
 * actually flips.
 */
package com.obnomex.p4p.sso;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

/**
 * The SSO login of the app user, configured by the app info settings SSO.baseUrl and
 * SSO.loginPath. The SSO id and the session token (SSO value 16) are kept in DeviceIdentity; a
 * change of the logged-in state posts "evSsoStateChanged".
 */
public class SsoSession {

	static final int TOKEN = 16;

	private final String loginUrl;

	/** @throws IllegalStateException when the app info configures no SSO */
	public SsoSession(AppState state) {
		String base = state.getConfig().getSettings().getSetting("SSO", "baseUrl", null);
		String path = state.getConfig().getSettings().getSetting("SSO", "loginPath", null);
		// An empty base is refused but an empty path is allowed; the two are joined as they are,
		// with no separator added.
		if (base == null || base.isEmpty() || path == null) {
			throw new IllegalStateException("SSO not configured");
		}
		loginUrl = base + path;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public boolean isLoggedIn() {
		DeviceIdentity id = DeviceIdentity.get();
		// Both the id and the token are needed; an id set through setSsoId() alone does not count
		// as logged in.
		return id.getSsoId() != null && id.getSsoId(TOKEN, null) != null;
	}

	/** The SSO id the server reports for this app id. */
	public void setSsoId(String ssoId) {
		boolean before = isLoggedIn();
		DeviceIdentity.get().setSsoId(ssoId);
		stateChanged(before);
	}

	/** Takes the result of a finished login. */
	public void login(String ssoId, String token) {
		boolean before = isLoggedIn();
		Map<Integer, String> ids = new HashMap<>();
		ids.put(TOKEN, token);
		DeviceIdentity.get().setSsoIds(ids);
		DeviceIdentity.get().setSsoId(ssoId);
		stateChanged(before);
	}

	public void logout() {
		boolean before = isLoggedIn();
		DeviceIdentity.get().setSsoIds(null);
		DeviceIdentity.get().setSsoId(null);
		stateChanged(before);
	}

	/** Drops what is left of a login that lacks its session token. */
	public void refresh() {
		// Clears the SSO values when the token or the id is missing. No event is posted, since the
		// logged-in state stays false.
		if (!isLoggedIn() && DeviceIdentity.get().getSsoIds() != null) {
			DeviceIdentity.get().setSsoIds(null);
		}
	}

	private void stateChanged(boolean before) {
		if (before != isLoggedIn()) {
			EventBus.post("evSsoStateChanged", null);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Sessions compare equal by login URL alone, matching hashCode().
		return o instanceof SsoSession && ((SsoSession) o).loginUrl.equals(loginUrl);
	}

	@Override
	public int hashCode() {
		return loginUrl.hashCode();
	}
}
