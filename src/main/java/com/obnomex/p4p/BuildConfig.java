package com.obnomex.p4p;

/**
 * Build flags of this build. The app is built as a release build.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
}
