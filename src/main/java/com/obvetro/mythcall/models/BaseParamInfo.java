/*
 * Holds the account fields that the login and register parameters share; only token, telNum and
 * password can be set by the constructor, and subclasses can reach every field.
 */
package com.obvetro.mythcall.models;

import java.io.Serializable;

/**
 * Account fields shared by the login and register parameters.
 */
public abstract class BaseParamInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String token;
	protected String telNum;
	protected String password;
	/**
	 * Neither constructor sets the last-device fields, so lastDeviceId starts as null and
	 * lastDeviceType as 0.
	 */
	protected String lastDeviceId;
	protected int lastDeviceType;

	public BaseParamInfo() {
	}

	public BaseParamInfo(String token, String telNum, String password) {
		this.token = token;
		this.telNum = telNum;
		this.password = password;
	}
}
