package com.ew.mmad.diagnose;

import java.util.List;
import java.util.Map;

/**
 * Request bean whose fields mirror the JSON keys sent to the server: method name, account, the
 * answer list and the client version. A null list or account stays null, because the setters store
 * whatever they are given.
 */
public class DiagnoseQuestion {
	private String methodName;//方法名
	private String account;//账户
	/**
	 * Each map is one answer entry with integer values; the list order is the order it is stored
	 * in.
	 */
	private List<Map<String,Integer>> questionResult;//问卷结果
	private int version;	//版本号
	/**
	 * @return the methodName
	 */
	public String getMethodName() {
		return methodName;
	}
	/**
	 * @param methodName the methodName to set
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	/**
	 * @return the account
	 */
	public String getAccount() {
		return account;
	}
	/**
	 * @param account the account to set
	 */
	public void setAccount(String account) {
		this.account = account;
	}
	/**
	 * @return the questionResult
	 */
	public List<Map<String, Integer>> getQuestionResult() {
		return questionResult;
	}
	/**
	 * @param questionResult the questionResult to set
	 */
	public void setQuestionResult(List<Map<String, Integer>> questionResult) {
		this.questionResult = questionResult;
	}
	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}
	
	
	
	

}
