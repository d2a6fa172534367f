/*
 * Opens encrypted PersistentStore files for the current device and account through one lazily
 * created shared instance. The constructor fixes a device identifier and an account identifier.
 * Each getter derives the key from the device identifier and the file name from a hash of the
 * account identifier plus a per-store suffix. A file is therefore located by account but decrypted
 * with device-bound keys, and every getter returns null instead of throwing.
 */
package com.obnomex.p4p;

import com.obnomex.util.PersistentStore;

import pay.lib.core.PayLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DeviceAccountStorage {

	private static DeviceAccountStorage instance = null;
	
	private final String deviceId;
	private final String accountId;
	
	/**
	 * Created on first call; the constructor needs App.get() to return a usable application
	 * context by then.
	 */
	public static DeviceAccountStorage getInstance() {
		if (instance==null) {
			instance = new DeviceAccountStorage();
		}
		
		return instance;
	}
	
	
	protected DeviceAccountStorage() {
		String devicePrefix = DeviceIdentity.getDeviceId(App.get().getApplicationContext());
		String sd = null;
		try {
			// The first line of this CID file is appended to the device id. If reading fails, sd
			// stays null and the concatenation appends the text "null".
			File extCardCid = new File("/sys/block/mmcblk0/device/cid");
			try (BufferedReader br = new BufferedReader(new FileReader(extCardCid))) {
				sd = br.readLine();
			}
		}catch(Throwable th) {}
		
		this.deviceId = devicePrefix+sd;
		this.accountId = DeviceIdentity.getAccountId(App.get().getApplicationContext());
	}
	
	public PersistentStore getSettingsStorage() {
		try {
			// Any exception from this check, key derivation or loading reaches the catch and
			// yields null, the same as a failed load().
			PayLib.getInstance().verify();
			
			byte[] deviceSecret = AppConfig.keys.deriveContextKey("NULL_ACCOUNT_UID" + deviceId);
			String hashedFileName = DeviceIdentity.hash("NULL_ACCOUNT_UID" + accountId + ".settings");
			
			// Settings and p4p cache stores are opened by name through the application context,
			// while the am, arch and push stores get an absolute path under the base storage dir.
			PersistentStore ps = new PersistentStore(App.get().getApplicationContext(), hashedFileName, deviceSecret);
			if (!ps.load()) return null;
			return ps;
		}catch(Throwable e) {
			return null;
		}
	}
	
	public PersistentStore getAmStorage() {
		try {
			PayLib.getInstance().verify();
			
			byte[] deviceSecret = AppConfig.keys.deriveAmKey("NULL_ACCOUNT_UID" + deviceId);
			String hashedFileName = DeviceIdentity.hash("NULL_ACCOUNT_UID" + accountId + ".am");
			
			PersistentStore ps = new PersistentStore(new File(App.get().getBaseStorageDir(), hashedFileName).getAbsolutePath(), deviceSecret);
			if (!ps.load()) return null;
			return ps;
		}catch(Throwable e) {
			return null;
		}
	}
	
	
	public PersistentStore getArchStorage() {
		try {
			PayLib.getInstance().verify();
			
			byte[] deviceSecret = AppConfig.keys.deriveFileKey("NULL_ACCOUNT_UID" + deviceId);
			String hashedFileName = DeviceIdentity.hash("NULL_ACCOUNT_UID" + accountId + ".arch");
			
			PersistentStore ps = new PersistentStore(new File(App.get().getBaseStorageDir(), hashedFileName).getAbsolutePath(), deviceSecret);
			if (!ps.load()) return null;
			return ps;
		}catch(Throwable e) {
			return null;
		}
	}
	
	
	
	public PersistentStore getPushStorage() {
		try {
			PayLib.getInstance().verify();
			
			// Uses the same key derivation as the arch store; only the hashed file suffix differs.
			byte[] deviceSecret = AppConfig.keys.deriveFileKey("NULL_ACCOUNT_UID" + deviceId);
			String hashedFileName = DeviceIdentity.hash("NULL_ACCOUNT_UID" + accountId + ".push");
			
			PersistentStore ps = new PersistentStore(new File(App.get().getBaseStorageDir(), hashedFileName).getAbsolutePath(), deviceSecret);
			if (!ps.load()) return null;
			return ps;
		}catch(Throwable e) {
			return null;
		}
	}
	
	
	public PersistentStore getP4pCacheStorage(String name) {
		try {
			PayLib.getInstance().verify();
			
			String basePrefix = "NULL_ACCOUNT_UID"+accountId+".p4pcache";
			// Each cache name gets its own file; for example, name "covers" hashes the
			// account-prefixed ".p4pcache.covers". All caches share one context key.
			String hashedFileName = DeviceIdentity.hash(basePrefix+"."+name);
			byte[] deviceSecret = AppConfig.keys.deriveContextKey("NULL_ACCOUNT_UID" + deviceId);
			
			PersistentStore ps = new PersistentStore(App.get().getApplicationContext(), hashedFileName, deviceSecret);
			if (!ps.load()) return null;
			return ps;
		}catch(Throwable e) {
			return null;
		}
	}
}
