/*
 * Builds service addresses by appending fixed paths to the current config's service URL. The URL
 * is read on every call, so a config change takes effect at once.
 */
package com.obnomex.p4p.services;

import com.obnomex.p4p.AppConfig;

/**
 * Addresses of the app server's services, under the config's service URL.
 */
public class ServiceUrls {

	private static final ServiceUrls INSTANCE = new ServiceUrls();

	public static ServiceUrls get() {
		return INSTANCE;
	}

	/** GET: the in-app messages for this device. */
	public String getInAppMessagesUrl() {
		// The path is appended without a separator, so serviceUrl must end with one.
		return AppConfig.current.serviceUrl + "inappmessages";
	}

	/** POST: a message the user has seen. */
	public String getInAppMessagesConfirmUrl() {
		return AppConfig.current.serviceUrl + "inappmessages/confirm";
	}
}
