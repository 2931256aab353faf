package com.lanvavan.wordroam;

/**
 * Automatic configuration file - provides constants with project info.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.lanvavan.wordroam";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 10023;
	public static final String VERSION_NAME = "1.0.28";
}
