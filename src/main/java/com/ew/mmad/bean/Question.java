package com.ew.mmad.bean;

/**
 * One diagnosis question, answered with a number from min to max.
 */
public class Question {

	private int id;
	private String content;
	private int min;
	private int max;

	public int getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}
}
