/*
 * Runs on a pool thread: it POSTs the JSON body to the base URL plus the path, using the client's
 * user agent, content type and timeouts. A 200 reply is read in full and handed to a ResponseTask
 * on the main thread. Any other status, and any exception on the way, is handed to a FailureTask
 * on the main thread instead. The connection manager is shut down in every case.
 */
package com.galrevia;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galrevia.exception.BadResponseCodeException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class RequestTask implements Runnable {

	private final String uri;
	private final RequestListener listener;
	private final ReponseConverter converter;
	private final JSONObject request;
	
	RequestTask(String uri, JSONObject jsonRequest, RequestListener listener, ReponseConverter converter) {
		this.uri = uri;
		this.request = jsonRequest;
		this.listener = listener;
		this.converter = converter;
	}

	@Override
	public void run() {

		DefaultHttpClient httpClient = null;

		try {
			
			// A new client is made for each request and shut down in finally, so connections are
			// never reused between requests.
			httpClient =  new DefaultHttpClient();

            HttpParams params = httpClient.getParams();
            params.setParameter(CoreProtocolPNames.USER_AGENT, ApiClient.USER_AGENT);
            // The static timeouts are read now, so a value changed after the request was queued
            // still applies.
            HttpConnectionParams.setConnectionTimeout(params, ApiClient.connectionTimeout);
            HttpConnectionParams.setSoTimeout(params, ApiClient.socketTimeout);
			
			final HttpPost post = new HttpPost(ApiClient.baseUrl + uri);			
			post.setHeader("Content-Type", ApiClient.CONTENT_TYPE);
			
            // If setting the body fails, the error is only logged and the POST is sent without a
            // body.
            try {
                if (GalreViaConfig.isDebug()) {
                	Log.d(ApiClient.TAG, request.toString());
                }
                post.setEntity(new StringEntity(request.toString(), "UTF-8"));
	        } catch (Exception e) {
	        	if (GalreViaConfig.isDebug()) {
					Log.d(ApiClient.TAG, "POSTリクエストにリクエストボディ設定でエラーが発生しました。", e);
				}
	        }
			
	        // Blocks this pool thread for up to the connection and socket timeouts.
	        HttpResponse httpResponse = httpClient.execute(post);			
			final StatusLine statusLine = httpResponse.getStatusLine();			
			// Only 200 counts as success, so a 201 or 204 reply goes to the failure path as a
			// BadResponseCodeException carrying the reason phrase and code.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				
				// The body is read into a String here, before finally shuts down the connection
				// manager, so the main thread never touches the stream.
				final String responseString = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
				
				// The main Looper makes the listener run on the UI thread, not on the pool thread.
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new ResponseTask(this, listener, converter, responseString));
				
			} else {
				throw new BadResponseCodeException(statusLine.getReasonPhrase(), statusLine.getStatusCode());
			}
			
		} catch (Exception e) {
			
			if (GalreViaConfig.isDebug()) {
				Log.d(ApiClient.TAG, "API呼び出しでエラーが発生しました。", e);
			}

			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new FailureTask(this, listener, e));

		} finally {
			// Runs on both the success and failure paths and releases the connections this client
			// held.
			if (null != httpClient) {
				final ClientConnectionManager clientConnectionManager = httpClient.getConnectionManager();
				if (null != clientConnectionManager) {
					clientConnectionManager.shutdown();
				}
			}
		}
	}
}
