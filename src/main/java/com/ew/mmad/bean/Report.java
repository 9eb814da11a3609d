package com.ew.mmad.bean;

/**
 * One blood-pressure reading, kept locally with submit until the server has it.
 */
public class Report {

	private int id;
	private int highVal;
	private int lowVal;
	private int heartBeat;
	private String userAccount;
	private String uploadDate;
	private String comment;
	private boolean submit;

	public int getHighVal() {
		return highVal;
	}

	public void setHighVal(int highVal) {
		this.highVal = highVal;
	}

	public int getLowVal() {
		return lowVal;
	}

	public void setLowVal(int lowVal) {
		this.lowVal = lowVal;
	}

	public int getHeartBeat() {
		return heartBeat;
	}

	public void setHeartBeat(int heartBeat) {
		this.heartBeat = heartBeat;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(String uploadDate) {
		this.uploadDate = uploadDate;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSubmit(boolean submit) {
		this.submit = submit;
	}
}
