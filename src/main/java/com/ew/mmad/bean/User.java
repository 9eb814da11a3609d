package com.ew.mmad.bean;

/**
 * One account: the user, a friend or a public account (type "3"). Kept locally by DbUtils, ordered by last login.
 */
public class User {

	private int id;
	private String account;
	private String password;
	private String nickName;
	private String imgUrl;
	private String type;
	private String blocked;
	private String sex;
	private String birthday;
	private float height;
	private float weight;
	private long last;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getType() {
		return type;
	}

	public String getBlocked() {
		return blocked;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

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

	public void setLast(long last) {
		this.last = last;
	}
}
