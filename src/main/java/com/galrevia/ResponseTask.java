/*
 * Runs on the main thread. It converts the response body and passes the result to onSuccess. An
 * exception from the converter or from onSuccess itself goes to onFailure, so a listener that
 * throws in onSuccess is also called with onFailure.
 */
package com.galrevia;

class ResponseTask implements Runnable {

	private final RequestListener listener;
	private final ReponseConverter converter;
	private final String responseString;

	ResponseTask(RequestTask requestTask, RequestListener listener, ReponseConverter converter, String responseString) {
		this.listener = listener;
		this.converter = converter;
		this.responseString = responseString;
	}

	public void run() {
		try {
			listener.onSuccess(converter.convert(responseString));
		} catch (Exception e) {
			listener.onFailure(e);
		}
	}
}
