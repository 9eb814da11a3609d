package com.ew.mmad.bean;

/**
 * One height (cm) and weight (kg) record, kept locally with submit until the server has it.
 */
public class Bmi {

	private int id;
	private float height;
	private float weight;
	private String userAccount;
	private String uploadDate;
	private String comment;
	private boolean submit;

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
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
