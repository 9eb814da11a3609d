/*
 * Wraps the parent timer so that timing runs only when DEBUG is true; while it is false, testBegin
 * does nothing and testStop returns -1.
 */
package com.ew.mmad.debug;

import com.ew.mmad.java.util.MeasureCodeUseTime;

public class EWTestCodeUseTime extends MeasureCodeUseTime {

	/**
	 * The argument is not stored, so name stays null.
	 */
	public EWTestCodeUseTime(String string) {
		
	}

	public EWTestCodeUseTime() {
		
	}
	private String name;
	private final boolean DEBUG = false;
	
	@Override
	public void testBegin() {
		if (DEBUG) {
			super.testBegin();
		}
	}
	
	@Override
	public long testStop() {
		long times = -1L;
		if (DEBUG) {
			times = super.testStop();
		}
		return times;
	}
}
