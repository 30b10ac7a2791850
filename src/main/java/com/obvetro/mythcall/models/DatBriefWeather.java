/*
 * Parses a brief weather record from a JSON object in resolve: city code, weather text, image and
 * high/low temperatures. It then looks up the city name in the supplied map by city code.
 * setBaseInfo sets code and name directly, without any parsing.
 */
package com.obvetro.mythcall.models;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * @类描述：{天气简报数据模型}
 */
public class DatBriefWeather {

	private String cityCode;
	private String city;
	private String weather;
	private String img;
	private int temphigh;
	private int templow;

	public void resolve(JSONObject json, HashMap<String, String> hourlyTemps) {
		cityCode = json.optString("cityCode");
		weather = json.optString("weather");
		img = json.optString("img");
		temphigh = json.optInt("temphigh");
		templow = json.optInt("templow");
		if (hourlyTemps != null) {
			// A code missing from the map leaves city null; only a null map gives the empty
			// string.
			city = hourlyTemps.get(cityCode);
		} else {
			city = "";
		}
	}

	public void setBaseInfo(String cityCode, String city) {
		this.cityCode = cityCode;
		this.city = city;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getImg() {
		return img;
	}

	public int getTemphigh() {
		return temphigh;
	}

	public int getTemplow() {
		return templow;
	}

	public String getWeather() {
		return weather;
	}
}
