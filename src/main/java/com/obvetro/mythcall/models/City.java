package com.obvetro.mythcall.models;

import java.io.Serializable;

/**
 * A weather city: its id at the weather service, its name, and whether the user added it.
 */
public class City implements Serializable {
	private static final long serialVersionUID = 1L;
	private String cityId;
	private String cityName;
	private boolean added;

	public City() {
	}

	public City(String cityId, String cityName, boolean added) {
		this.cityId = cityId;
		this.cityName = cityName;
		this.added = added;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public boolean isAdded() {
		return added;
	}

	public void setAdded(boolean added) {
		this.added = added;
	}

	/** Cities travel between screens as copies: the same cityId is the same city. */
	@Override
	public boolean equals(Object o) {
		return o instanceof City && String.valueOf(cityId).equals(String.valueOf(((City) o).cityId));
	}

	@Override
	public int hashCode() {
		return String.valueOf(cityId).hashCode();
	}
}
