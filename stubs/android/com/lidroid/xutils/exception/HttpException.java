/*
 * Stand-in for xUtils 2's HttpException (the library is not served by any registry here):
 * a failed request, with the HTTP status code (0 when no reply came).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private final int exceptionCode;

	public HttpException(int exceptionCode, String message) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}

	@Override
	public String toString() {
		return "HttpException(" + exceptionCode + "): " + getMessage();
	}
}
