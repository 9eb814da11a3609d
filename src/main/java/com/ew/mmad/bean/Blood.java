package com.ew.mmad.bean;

/**
 * One blood-pressure reading as getBPData sends it; uploadDate is epoch milliseconds.
 */
public class Blood {

	private float highVal;
	private float lowVal;
	private int heartBeat;
	private String uploadDate;

	public float getHighVal() {
		return highVal;
	}

	public float getLowVal() {
		return lowVal;
	}

	public int getHeartBeat() {
		return heartBeat;
	}

	public String getUploadDate() {
		return uploadDate;
	}
}
