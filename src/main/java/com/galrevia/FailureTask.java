/*
 * Runs on the main thread and passes the exception caught by RequestTask to the listener's
 * onFailure.
 */
package com.galrevia;

class FailureTask implements Runnable {

	private final RequestListener listener;
	private final Exception exception;

	FailureTask(RequestTask requestTask, RequestListener listener, Exception exception) {
		this.listener = listener;
		this.exception = exception;
	}

	public void run() {
		listener.onFailure(exception);
	}
}
