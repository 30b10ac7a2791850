/*
 * Registration request parameters with three constructors that set progressively fewer fields;
 * only the six-argument one sets regSubChannel, and the shortest leaves field setup to the parent
 * constructor.
 */
package com.obvetro.mythcall.models;

public class ParamRegisterInfo extends BaseParamInfo {
	private static final long serialVersionUID = 7776631383723944426L;
	private String regSubChannel;
	
	public ParamRegisterInfo(String token, String telNum, String password,
			String registerDeviceId, int registerDeviceType,
			String regSubChannel) {

		this.token = token;
		this.telNum = telNum;
		this.password = password;
		this.lastDeviceId = registerDeviceId;
		this.lastDeviceType = registerDeviceType;
		this.regSubChannel = regSubChannel;
		
	}

	/**
	 * Same as the six-argument form but leaves regSubChannel null.
	 */
	public ParamRegisterInfo(String token, String telNum, String password,
			String registerDeviceId, int registerDeviceType) {
		super();
		this.token = token;
		this.telNum = telNum;
		this.password = password;
		this.lastDeviceId = registerDeviceId;
		this.lastDeviceType = registerDeviceType;
	}

	/**
	 * Device id and type are not set here; whatever the parent's three-argument constructor does
	 * decides them.
	 */
	public ParamRegisterInfo(String token, String telNum, String password) {
		super(token, telNum, password);
	}

	
}
