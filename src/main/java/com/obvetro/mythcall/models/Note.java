package com.obvetro.mythcall.models;

import java.io.Serializable;

/**
 * A memo. CallDatabase stores the whole object in a file named after createTime; index is the
 * day group in the memo list (0 for today).
 */
public class Note implements Serializable {
	private static final long serialVersionUID = 1L;
	private int index;
	private String title = "";
	private String detail = "";
	private long createTime;
	private long modifyTime;

	/** Title and detail in one string, for telling whether the text was edited. */
	public String compare() {
		return title + "\n" + detail;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}
}
