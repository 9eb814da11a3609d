package com.ew.mmad.bean;

/**
 * One day's steps. Local rows hold uploadDate "yyyy-MM-dd" and isSubmit until the server has them.
 */
public class Step {

	private int id;
	private String userAccount;
	private long count;
	private int curCount;
	private double avg;
	private String uploadDate;
	private String comment;
	private boolean isSubmit;

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public int getCurCount() {
		return curCount;
	}

	public double getAvg() {
		return avg;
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
		this.isSubmit = submit;
	}
}
