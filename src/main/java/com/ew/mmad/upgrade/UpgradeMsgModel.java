package com.ew.mmad.upgrade;

/**
 * The data of the updateApk reply: the apk's url ("no" when the app is up to date), whether the
 * update is forced, and what is new.
 */
public class UpgradeMsgModel {

	/**
	 * No setters: these keep null and false unless filled from the parsed reply.
	 */
	private String url;
	private boolean forced;
	private String readme;

	public String getUrl() {
		return url;
	}

	public boolean isForced() {
		return forced;
	}

	public String getReadme() {
		return readme;
	}
}
