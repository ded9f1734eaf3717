/*
 * Supplies static network settings. The API endpoints come from ConfigStrings, each with a
 * trailing slash so relative paths can be appended directly. Readiness is delegated to AppConfig,
 * and the timeout is a fixed 30 seconds.
 */
package com.bravonex.app.api;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.config.ConfigStrings;

public class PathConfig {
	private static boolean sEnabled = false;

	public static boolean isEnabled() {
		return sEnabled;
	}

	public static boolean isReady() {
		return AppConfig.isReady();
	}

	public static String getApiUrl() {
		return ConfigStrings.getApiUrl() + "/";
	}
	
	public static String getCdnApiUrl() {
		return ConfigStrings.getCdnApiUrl() + "/";
	}
	
	public static String getStageApiUrl() {
		return ConfigStrings.getStageApiUrl() + "/";
	}
	
	public static int getTimeoutSeconds() {
		return 30;
	}
}
