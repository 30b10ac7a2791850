package com.obvetro.mythcall.models;

/**
 * A row of the permission-settings guide: the app to open (or the system settings) and the
 * steps to follow there.
 */
public class AuthoritySetter {
	private String name;
	private String packageName;
	private String solution;
	private boolean systemSet;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getSolution() {
		return solution;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	public boolean isSystemSet() {
		return systemSet;
	}

	public void setSystemSet(boolean systemSet) {
		this.systemSet = systemSet;
	}
}
