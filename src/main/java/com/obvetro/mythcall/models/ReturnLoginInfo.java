/*
 * Result of a login request as strings: result code, reason and message, SIP server address and
 * password, STUN server, caller-number display fields, and an invite code. Every field starts null
 * and is set only through its setter; there is no toString or summary method.
 */
package com.obvetro.mythcall.models;

import java.io.Serializable;

public class ReturnLoginInfo implements Serializable {
	/**
	 * 登陆返回参数的实体
	 */
	private static final long serialVersionUID = 3030957989721040120L;
	/**
	 * Neither result field has a default, so both read null until the response has been filled in.
	 */
	private String resultCode;

	private String reason;

	public String getRetMessage() {
		return retMessage;
	}

	public void setRetMessage(String retMessage) {
		this.retMessage = retMessage;
	}

	/**
	 * Declared after its accessors; field order here has no effect on behaviour.
	 */
	private String retMessage;
	/**
	 * SIP address and password, along with the STUN server, travel together as the connection
	 * details returned by login.
	 */
	private String sipIPAddr;

	private String sipPassword;
	private String stunServer;

	private String remainShowCallerNumberDays;

	/**
	 * Kept as text, so any yes or no meaning depends on how callers read the string.
	 */
	private String canShowCallerNumber;

	private String inviteCode;
	
	public String getCanShowCallerNumber() {
		return canShowCallerNumber;
	}

	public String getInviteCode() {
		return inviteCode;
	}



	public String getReason() {
		return reason;
	}
	
	public String getRemainShowCallerNumberDays() {
		return remainShowCallerNumberDays;
	}

	public String getResultCode() {
		return resultCode;
	}


	public String getSipIPAddr() {
		return sipIPAddr;
	}


	public String getSipPassword() {
		return sipPassword;
	}


	public String getStunServer() {
		return stunServer;
	}

	public void setCanShowCallerNumber(String canShowCallerNumber) {
		this.canShowCallerNumber = canShowCallerNumber;
	}

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setRemainShowCallerNumberDays(String remainShowCallerNumberDays) {
		this.remainShowCallerNumberDays = remainShowCallerNumberDays;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public void setSipIPAddr(String sipIPAddr) {
		this.sipIPAddr = sipIPAddr;
	}

	public void setSipPassword(String sipPassword) {
		this.sipPassword = sipPassword;
	}

	public void setStunServer(String stunServer) {
		this.stunServer = stunServer;
	}
}
