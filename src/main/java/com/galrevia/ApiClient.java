/*
 * Builds the JSON bodies for registering a device token, removing a token and confirming that a
 * message arrived, and sends each one as a POST without blocking the caller. Each request goes to
 * a RequestTask on a shared pool of five threads, and the result reaches the listener later on the
 * main thread. The base URL and timeouts are shared static fields that each task reads when it
 * runs, so changing them affects requests that have not started yet. GalreViaConfig.init must run
 * before any request method.
 */
package com.galrevia;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	/**
	 * Also used by RequestTask, so all request logging shares one logcat tag.
	 */
	static final String TAG = ApiClient.class.getSimpleName();

	private static final String REQUEST_FORMAT = ".json";

	static final String USER_AGENT = "GalreVia Android SDK/1.0.0";

	static final String CONTENT_TYPE = "application/json; charset=utf-8";

	/**
	 * Paths beginning with "/" are appended to this directly, so a value ending in "/" produces a
	 * double slash.
	 */
	static String baseUrl = "https://api.galrevia.com";

	/**
	 * Milliseconds. The value is unboxed when a task runs, so null causes a NullPointerException
	 * that reaches the listener's onFailure.
	 */
	static Integer connectionTimeout = 30000;

	static Integer socketTimeout = 30000;

	/**
	 * At most five requests run at once, and later ones wait in the executor's queue.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(5);

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static void setBaseUrl(String baseUrl) {
		ApiClient.baseUrl = baseUrl;
	}

	public static Integer getConnectionTimeout() {
		return connectionTimeout;
	}

	public static void setConnectionTimeout(Integer connectionTimeout) {
		ApiClient.connectionTimeout = connectionTimeout;
	}

	public static Integer getSocketTimeout() {
		return socketTimeout;
	}

	public static void setSocketTimeout(Integer socketTimeout) {
		ApiClient.socketTimeout = socketTimeout;
	}

	public static void registToken(String deviceToken, String userId, RequestListener<Boolean> listener) {

		// With application "app1" the path is "/push/app1/registTokenAndroid.json".
		// GalreViaConfig.init must run first, or the path contains "null".
		String URI = "/push/" + GalreViaConfig.getApplication() + "/registTokenAndroid" + REQUEST_FORMAT;
		JSONObject request = new JSONObject();

		// A JSONException here is only logged in debug mode, and the request is still sent with
		// whatever fields were added. A null userId leaves its key out, because JSONObject.put
		// with a null value removes the key.
		try {
			request.put("deviceToken", deviceToken);
			request.put("userId", userId);
			request.put("applicationKey", GalreViaConfig.getApplicationKey());

		} catch (JSONException e) {
			if (GalreViaConfig.isDebug()) {
				Log.d(TAG, "リクエスト用のJSONを生成でエラーが発生しました。", e);
			}
		}

		ReponseConverter<Boolean> converter = new ReponseConverter<Boolean>() {

			@Override
			public Boolean convert(String responseString) throws Exception {

				Boolean result;
				try {
					result = Boolean.valueOf(responseString);
				} catch (Exception e) {
					result = Boolean.FALSE;
				}

				return result;
			}
		};

		// Returns at once, and the listener is called later on the main thread with true only when
		// the server replies with the text "true".
		execute(URI, request, new BooleanReponseConverter(), listener);

	}

	public static void unregistToken(String deviceToken, RequestListener<Boolean> listener) {

		String URI = "/push/" + GalreViaConfig.getApplication() + "/unregistToken" + REQUEST_FORMAT;
		JSONObject request = new JSONObject();

		try {
			request.put("deviceToken", deviceToken);
			request.put("applicationKey", GalreViaConfig.getApplicationKey());

		} catch (JSONException e) {
			if (GalreViaConfig.isDebug()) {
				Log.d(TAG, "リクエスト用のJSONを生成でエラーが発生しました。", e);
			}
		}

		// Resolves to true only when the response body reads "true", ignoring case.
		execute(URI, request, new BooleanReponseConverter(), listener);

	}

	public static void notifySuccess(Long messageId, String userId, RequestListener<Boolean> listener) {
		String URI = "/push/" + GalreViaConfig.getApplication() + "/notifySuccess" + REQUEST_FORMAT;
		JSONObject request = new JSONObject();

		try {
			// A null messageId leaves its key out of the body, because JSONObject.put with a null
			// value removes the key.
			request.put("messageId", messageId);
			request.put("userId", userId);
			request.put("applicationKey", GalreViaConfig.getApplicationKey());

		} catch (JSONException e) {
			if (GalreViaConfig.isDebug()) {
				Log.d(TAG, "リクエスト用のJSONを生成でエラーが発生しました。", e);
			}
		}

		execute(URI, request, new BooleanReponseConverter(), listener);

	}

	/**
	 * Raw types let any converter and listener pair through, so their generic types must match at
	 * the call site.
	 */
	private static void execute(String uri, JSONObject jsonRequest, ReponseConverter converter,
			RequestListener listener) {
		Runnable task = new RequestTask(uri, jsonRequest, listener, converter);
		executor.execute(task);
	}
}
