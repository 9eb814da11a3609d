package com.ew.mmad.bean;

/**
 * One chat message. msgType: -1 not yet sent, 0 public account or rejected, 1 normal, 2 friend request.
 */
public class Chat {

	private int id;
	private String sender;
	private String receiver;
	private String createDate;
	private String msgContent;
	private int msgType;
	private int read;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}
}
