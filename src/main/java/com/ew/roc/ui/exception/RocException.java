/*
 * Unchecked exception with the four standard constructors, so callers need not declare or catch
 * it.
 */
package com.ew.roc.ui.exception;

public class RocException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RocException() {
		super();
	}

	public RocException(String msg) {
		super(msg);
	}

	public RocException(Throwable ex) {
		super(ex);
	}

	public RocException(String msg, Throwable ex) {
		super(msg, ex);
	}
}
