/*
 * Both callbacks run on the main thread through a Handler.
 */
package com.galrevia;

public interface RequestListener<T> {
	void onSuccess(T data);
	void onFailure(Throwable e);
}
