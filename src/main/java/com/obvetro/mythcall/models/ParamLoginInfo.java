/*
 * Login request parameters: fills the inherited token, phone number, password and last device
 * fields, and adds the sub-channel of the login.
 */
package com.obvetro.mythcall.models;

public class ParamLoginInfo extends BaseParamInfo {

	
	private static final long serialVersionUID = -7083987846393052940L;
	private String lastLoginSubChannel; 
	
	public ParamLoginInfo(String token, String telNum, String password,
			String lastLoginDeviceId, int lastLoginDeviceType,
			String lastLoginSubChannel) {

		// The parent's no-argument constructor runs implicitly before these assignments.
		this.token = token;
		this.telNum = telNum;
		this.password = password;
		this.lastDeviceId = lastLoginDeviceId;
		this.lastDeviceType = lastLoginDeviceType;
		this.lastLoginSubChannel = lastLoginSubChannel;
		
	}

}
