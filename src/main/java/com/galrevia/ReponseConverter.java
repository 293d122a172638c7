/*
 * Turns a raw response body into the listener's result; it may throw.
 */
package com.galrevia;

interface ReponseConverter<T> {
	T convert(String responseString) throws Exception;
}
