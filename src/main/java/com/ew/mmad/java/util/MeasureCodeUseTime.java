/*
 * Returns nanoseconds elapsed since the last testBegin call.
 */
package com.ew.mmad.java.util;

public class MeasureCodeUseTime {
	private long beginTime;
	
	/** 计算开始运行时间 */
	public void testBegin()
	{
		beginTime = System.nanoTime();
	}
	
	/** 计算停止运行时间  */
	public long testStop()
	{
		return System.nanoTime() - beginTime;
	}
}
