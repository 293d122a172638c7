/*
 * Holds process-wide static settings. init stores the application, its key and the sender id.
 * ApiClient reads the application when it builds each request path and the key when it builds each
 * request body. The debug flag decides whether request bodies and errors are written with Log.d.
 */
package com.galrevia;

public class GalreViaConfig {

	private static String application;
	private static String applicationKey;
	private static String userId;
	private static String senderId;
	/**
	 * When set to true, full request bodies are logged, and these include the application key.
	 */
	private static boolean isDebug = false;

	public static void init(String application, String applicationKey, String senderId) {
		GalreViaConfig.application = application;
		GalreViaConfig.applicationKey = applicationKey;
		GalreViaConfig.senderId = senderId;
	}

	public static String getApplication() {
		return application;
	}

	public static String getApplicationKey() {
		return applicationKey;
	}

	public static String getUserId() {
		return userId;
	}

	public static void setUserId(String userId) {
		GalreViaConfig.userId = userId;
	}

	public static String getSenderId() {
		return senderId;
	}

	public static boolean isDebug() {
		return isDebug;
	}

	public static void setDebug(boolean isDebug) {
		GalreViaConfig.isDebug = isDebug;
	}

}
