/*
 * Stand-in for xUtils 2's ResponseInfo (the library is not served by any registry here):
 * the body of a successful reply.
 */
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	public final int statusCode;
	public final T result;

	public ResponseInfo(int statusCode, T result) {
		this.statusCode = statusCode;
		this.result = result;
	}
}
