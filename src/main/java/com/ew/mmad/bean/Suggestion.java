/*
 * Plain data holder pairing a ration name with its suggestion text, read and written through
 * getters and setters.
 */
package com.ew.mmad.bean;

public class Suggestion {
	        String rationName;         
		    String suggestion;
		    
			public String getRationName() {
				return rationName;
			}
			public void setRationName(String rationName) {
				this.rationName = rationName;
			}
			public String getSuggestion() {
				return suggestion;
			}
			public void setSuggestion(String suggestion) {
				this.suggestion = suggestion;
			}
	}
