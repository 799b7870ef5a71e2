/*
 * Stand-in for the OpenFeint SDK's internal state, which the game brings: not the
 * real SDK. Null until OpenFeint.initialize is given an app id.
 */
package com.openfeint.internal;

public class OpenFeintInternal {
	/** The channel the game is sold through. */
	public static String appStore = "android";
	private static OpenFeintInternal instance;
	private final String appID;

	private OpenFeintInternal(String appID) {
		this.appID = appID;
	}

	public static void initialize(String appID) {
		instance = appID == null ? null : new OpenFeintInternal(appID);
	}

	public static OpenFeintInternal getInstance() {
		return instance;
	}

	public String getAppID() {
		return appID;
	}
}
