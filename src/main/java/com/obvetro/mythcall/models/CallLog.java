package com.obvetro.mythcall.models;

/**
 * A call-log row for bulk delete. callType is the provider's type (1 in, 2 out, 3 missed), time
 * and duration are in ms and s as the provider gives them.
 */
public class CallLog {
	private String callLogId;
	private String name;
	private String number;
	private long time;
	private int callType;
	private long duration;
	private boolean selected;

	public String getCallLogId() {
		return callLogId;
	}

	public void setCallLogId(String callLogId) {
		this.callLogId = callLogId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getCallType() {
		return callType;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
