/*
 * Stand-in for xUtils 2's DbException (the library is not served by any registry here).
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(Throwable cause) {
		super(cause);
	}
}
