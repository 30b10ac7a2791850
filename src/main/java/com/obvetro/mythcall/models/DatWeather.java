/*
 * Parses a full weather response inside resolve, which expects the data under "weather" and then
 * "result". It fills in current conditions, life indices, hourly and daily forecasts, and an
 * optional alarm. The getters return the stored strings and arrays themselves. Fields absent from
 * the response stay null, except city and alarm, which resolve turns into strings. resolve returns
 * true only when a non-empty hourly array was parsed; the daily block never changes that result.
 */
package com.obvetro.mythcall.models;

import android.text.TextUtils;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.utils.DateUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @类描述：{天气数据模型}
 */
public class DatWeather implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Decided in the daily loop from the current time against the last non-null daily entry's
	 * sunrise and sunset.
	 */
	private boolean isDay;
	private String city;
	private String updatetime;
	private String weather;
	private String temp;
	private String img;
	private String humidity;
	private String winddirect;
	private String windpower;
	private String tempLow;
	private String tempHigh;
	// 小时温度的最低值和最高值
	private String[] tempRange;

	private String[] hours;
	private String sunrise;
	private String sunset;
	// 小时天气
	private String[] tempsHourly;
	private String[] imgsHourly;
	// 日期
	private String[] dates;
	// 天气
	private String[] weeks;
	private String[] weathersDaily;
	private Integer[] lowTemps;
	private Integer[] highTemps;

	private String[] imgsDaily;
	private String[] winDirDaily;
	private String[] winPowerDaily;

	private String airDesc;
	private String coldDesc;
	private String sportDesc;
	private String carDesc;
	private String rayDesc;
	private String airConDesc;
	private String clothDesc;

	private String airShortDesc;
	private String coldShortDesc;
	private String sportShortDesc;
	private String carShortDesc;
	private String rayShortDesc;
	private String airConShortDesc;
	private String clothShortDesc;

	private String alarm;

	public boolean resolve(JSONObject json) {
		JSONObject w = json.optJSONObject("weather");
		if (w != null) {

			JSONObject result = w.optJSONObject("result");
			// Returns before any field is written when "result" is absent.
			if (result == null) {
				return false;
			}
			city = result.optString("city");
			// Empty city becomes "" before 市, 区 and 县 are removed wherever they appear; for
			// example, 朝阳区 becomes 朝阳.
			city = TextUtils.isEmpty(city) ? "" : city;
			city = city.replace("市", "");
			city = city.replace("区", "");
			city = city.replace("县", "");
			updatetime = result.optString("updatetime");
			// Keeps only hour and minute of the update time; if parsing fails, the raw string is
			// kept.
			DateFormat df1 = DateUtil.newChinaDateFormat("yyyy-MM-dd HH:mm:ss");
			DateFormat df2 = DateUtil.newChinaDateFormat("HH:mm");
			try {
				updatetime = df2.format(df1.parse(updatetime));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Each index entry is routed by its name to a short value and a detail text. Unknown
			// names are ignored, and a repeated name overwrites the earlier entry.
			JSONArray indexA = result.optJSONArray("index");
			if (indexA != null) {
				for (int i = 0; i < indexA.length(); i++) {
					JSONObject index = indexA.optJSONObject(i);
					String iname = index.optString("iname");
					String ivalue = index.optString("ivalue");
					String detail = index.optString("detail");
					if (iname.equals("空调指数")) {
						airConShortDesc = ivalue;
						airConDesc = detail;
					} else if (iname.equals("运动指数")) {
						sportShortDesc = ivalue;
						sportDesc = detail;
					} else if (iname.equals("紫外线指数")) {
						rayShortDesc = ivalue;
						rayDesc = detail;
					} else if (iname.equals("感冒指数")) {
						coldShortDesc = ivalue;
						coldDesc = detail;
					} else if (iname.equals("洗车指数")) {
						carShortDesc = ivalue;
						carDesc = detail;
					} else if (iname.equals("空气污染扩散指数")) {
						airShortDesc = ivalue;
						airDesc = detail;
					} else if (iname.equals("穿衣指数")) {
						clothShortDesc = ivalue;
						clothDesc = detail;
					}
				}
			}

			weather = result.optString("weather");
			temp = result.optString("temp");

			img = result.optString("img");
			humidity = result.optString("humidity");
			winddirect = result.optString("winddirect");
			windpower = result.optString("windpower");
			tempLow = result.optString("templow");
			tempHigh = result.optString("temphigh");

			// Only the hourly block sets this, so a response with daily data but no hourly data
			// returns false.
			boolean success = false;
			// 小时天气
			JSONArray hourlyA = result.optJSONArray("hourly");
			if (hourlyA != null && hourlyA.length() > 0) {
				success = true;
				DateFormat df3 = DateUtil.newChinaDateFormat("HH:mm");
				// Hourly times go from "HH:mm" to "H", for example "09:00" to "9"; an unparsable
				// time is kept as given.
				DateFormat df4 = DateUtil.newChinaDateFormat("H");
				List<Integer> numList = new ArrayList<Integer>();
				hours = new String[hourlyA.length()];
				tempsHourly = new String[hourlyA.length()];
				imgsHourly = new String[hourlyA.length()];
				for (int i = 0; i < hourlyA.length(); i++) {
					JSONObject fixHour = hourlyA.optJSONObject(i);
					String hour = fixHour.optString("time");
					try {
						hour = df4.format(df3.parse(hour));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					String fixTemp = fixHour.optString("temp");
					String fixImg = fixHour.optString("img");
					hours[i] = hour;
					tempsHourly[i] = fixTemp;
					imgsHourly[i] = fixImg;
					// parseInt throws NumberFormatException for a non-numeric temperature; nothing
					// here catches it, so it leaves resolve.
					numList.add(Integer.parseInt(fixTemp));
				}
				// After sorting, index 0 is the minimum and the last index is the maximum; the
				// length check above guarantees at least one element. For hourly 18, 21, 16 this
				// gives {"16", "21"}.
				Collections.sort(numList);
				tempRange = new String[] { numList.get(0) + "", numList.get(numList.size() - 1) + "" };
			}

			// 天天天气
			JSONArray dailyA = result.optJSONArray("daily");
			// Daily arrays are rebuilt only when at least five days arrive; otherwise they keep
			// their earlier values, which are null on a new object.
			if (dailyA != null && dailyA.length() >= 5) {
				int length = dailyA.length();
				dates = new String[length];
				weeks = new String[length];
				imgsDaily = new String[length];
				weathersDaily = new String[length];
				lowTemps = new Integer[length];
				highTemps = new Integer[length];
				winDirDaily = new String[length];
				winPowerDaily = new String[length];
				for (int i = 0; i < dailyA.length(); i++) {
					JSONObject daily = dailyA.optJSONObject(i);
					if (daily != null) {
						String date = daily.optString("date");
						dates[i] = date;
						String week = daily.optString("week");
						weeks[i] = week;
						// Overwritten on every non-null entry, so the final sunrise and sunset,
						// and therefore isDay, come from the last such entry.
						sunrise = daily.optString("sunrise");
						sunset = daily.optString("sunset");
						DateFormat df5 = DateUtil.newChinaDateFormat("HH:mm");
						String now = df5.format(new Date());
						JSONObject dailyDay = daily.optJSONObject("day");
						JSONObject dailyNight = daily.optJSONObject("night");
						// A string comparison matches clock order only when both sides are
						// zero-padded "HH:mm", as df5 gives for now. For example, now "19:30"
						// against sunset "18:45" is greater, so it is night.
						isDay = now.compareTo(sunrise) >= 0 && now.compareTo(sunset) <= 0;
						JSONObject dailyShow = isDay ? dailyDay : dailyNight;
						// Slot i stays null unless both the day and night objects exist. The low
						// temperature comes from night and the high from day; icon, weather and
						// wind come from whichever half matches isDay.
						if (dailyShow != null && dailyDay != null && dailyNight != null) {
							String wea = dailyShow.optString("weather");
							String icon = dailyShow.optString("img");
							imgsDaily[i] = icon;
							weathersDaily[i] = wea;
							lowTemps[i] = dailyNight.optInt("templow");
							highTemps[i] = dailyDay.optInt("temphigh");
							winDirDaily[i] = dailyShow.optString("winddirect");
							winPowerDaily[i] = dailyShow.optString("windpower");
						}
					}

				}
				// Leaves success unchanged.
				success = success ? success : false;
			}

			// 警告信息
			JSONObject alarmOfCity = result.optJSONObject("alarmOfCity");
			if (alarmOfCity != null) {
				String typeName = alarmOfCity.optString("typeName");
				String className = alarmOfCity.optString("className");
				if (!TextUtils.isEmpty(className) && !TextUtils.isEmpty(typeName)) {
					// Built as typeName, then className, then a suffix from the app's string
					// resources, and only when both names are non-empty.
					alarm = typeName + className + MyApplication.getAppContext().getString(R.string.weather_alarm);
				}
			}

			// Guarantees that alarm is never null after a resolve that reaches this point.
			alarm = TextUtils.isEmpty(alarm) ? "" : alarm;
			return success;
		} else {
			return false;
		}
	}

	public String getAirConDesc() {
		return airConDesc;
	}

	public String getAirConShortDesc() {
		return airConShortDesc;
	}

	public String getAirDesc() {
		return airDesc;
	}

	public String getAirShortDesc() {
		return airShortDesc;
	}

	public String getAlarm() {
		return alarm;
	}

	public String getCarDesc() {
		return carDesc;
	}

	public String getCarShortDesc() {
		return carShortDesc;
	}

	public String getCity() {
		return city;
	}

	public String getClothDesc() {
		return clothDesc;
	}

	public String getClothShortDesc() {
		return clothShortDesc;
	}

	public String getColdDesc() {
		return coldDesc;
	}

	public String getColdShortDesc() {
		return coldShortDesc;
	}

	public String[] getDates() {
		return dates;
	}

	public Integer[] getHighTemps() {
		return highTemps;
	}

	public String[] getHours() {
		return hours;
	}

	public String getHumidity() {
		return humidity;
	}

	public String getImg() {
		return img;
	}

	public String[] getImgsDaily() {
		return imgsDaily;
	}

	public String[] getImgsHourly() {
		return imgsHourly;
	}

	public Integer[] getLowTemps() {
		return lowTemps;
	}

	public String getRayDesc() {
		return rayDesc;
	}

	public String getRayShortDesc() {
		return rayShortDesc;
	}

	public String getSportDesc() {
		return sportDesc;
	}

	public String getSportShortDesc() {
		return sportShortDesc;
	}

	public String getSunrise() {
		return sunrise;
	}

	public String getSunset() {
		return sunset;
	}

	public String getTemp() {
		return temp;
	}

	public String getTempHigh() {
		return tempHigh;
	}

	public String getTempLow() {
		return tempLow;
	}

	public String[] getTempsHourly() {
		return tempsHourly;
	}

	public String getUpdatetime() {
		return updatetime;
	}

	public String getWeather() {
		return weather;
	}

	public String[] getWeathersDaily() {
		return weathersDaily;
	}

	public String[] getWeeks() {
		return weeks;
	}

	public String[] getWinDirDaily() {
		return winDirDaily;
	}

	public String[] getWinPowerDaily() {
		return winPowerDaily;
	}

	public String getWinddirect() {
		return winddirect;
	}

	public String getWindpower() {
		return windpower;
	}

	public String[] getTempRange() {
		return tempRange;
	}

	public boolean isDay() {
		return isDay;
	}

	public void setCity(String city) {
		this.city = city;
	}

}
