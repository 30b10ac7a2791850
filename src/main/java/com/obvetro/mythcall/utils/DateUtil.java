/*
 * Converts between date strings and epoch milliseconds in the fixed GMT+08 zone, and turns past
 * timestamps into localized "time ago" text from string resources. Each formatter comes from
 * newChinaDateFormat, which builds a new SimpleDateFormat on every call, so no formatter instance
 * is shared between callers. getFormat, get and format only forward to the main methods.
 */
package com.obvetro.mythcall.utils;

import android.content.Context;
import android.text.TextUtils;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.MyApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
	/**
	 * Returns 0 both for an empty string and when parsing fails, so callers cannot tell those
	 * cases apart from the epoch itself.
	 */
	public static  long parseTimeMillis(String dateStr,String dateFormat){
		long timeShortInMills=0;
		if(TextUtils.isEmpty(dateStr)){
			return 0;
		}
		SimpleDateFormat format=newChinaDateFormat(dateFormat);
		try {
			Date date=format.parse(dateStr);
			timeShortInMills=date.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeShortInMills;
	}
	public static SimpleDateFormat newChinaDateFormat(String dateFormat){
		SimpleDateFormat format = new SimpleDateFormat(
				dateFormat,Locale.CHINA);
		// 固定按东八区解析和格式化
		format.setTimeZone(TimeZone.getTimeZone("GMT+08"));
		return format;
	}
	public static String formatTimeAgoFromString(String timeStr){
		Context context=MyApplication.getAppContext();
		String timeAgo="";
		try {
			long timeShort=newChinaDateFormat("yyyy-MM-dd HH:mm").parse(timeStr).getTime();
			long currentTime=System.currentTimeMillis();
			// Counts whole minutes, truncated, so 150 seconds gives 2. A future time gives zero or
			// less and falls into the first branch.
			int dreffTime=(int) ((currentTime-timeShort)/1000.0/60.0);
			if(dreffTime<=1){
				timeAgo=context.getString(R.string.minute_ago);
			}else if(dreffTime>1 &&dreffTime<60){
				timeAgo=context.getString(R.string.minutes_ago,dreffTime);
			}else{
				// Minutes 60 to 119 give hour 1, and 150 minutes gives 2 hours. Anything over 24
				// hours is still shown as 24 hours.
				int dreffHour=(int) (dreffTime/60.0);
				if(dreffHour==1){
					timeAgo=context.getString(R.string.hour_ago);
				}else if(dreffHour>1 && dreffHour<=24){
					timeAgo=context.getString(R.string.hours_ago,dreffHour);
				}else{
					timeAgo=context.getString(R.string.hours_ago,24);
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
			timeAgo="";
		}
		return timeAgo;
	}
	public static String formatRelativeTime(long time) {
		Context context=MyApplication.getAppContext();
		String dateStr="";
		long currentTimeMills=System.currentTimeMillis();
		// Elapsed seconds as a float. Anything up to 60 seconds, including a future time, counts
		// as just now.
		float dreff=(currentTimeMills-time)*1.f/1000;
		if(dreff<=60){
			dateStr=context.getResources().getString(R.string.dateutil_justnow);
			return dateStr;
		}
		
		float dMinutes =dreff/60;
		if(dMinutes<=60){
			int minutes=(int)dMinutes;
			// The value is truncated: 3599 seconds is 59.98 minutes and shows 59, while 3600
			// seconds still shows 60 because the test is <=60.
			dateStr=minutes+context.getResources().getString(R.string.dateutil_minutesago);
			return dateStr;
		}
		float dHours=dMinutes/60;
		if(dHours<=24){
			int hours=(int) dHours;
			dateStr=hours+context.getResources().getString(R.string.dateutil_hoursago);
			return dateStr;
		}
		float dDays=dHours/24;
		// Formatting both instants as yyyy-MM-dd and parsing them back cuts each to midnight in
		// that format's zone, so dDays2 counts calendar days. Exactly one calendar day gives
		// yesterday. Otherwise the elapsed days are truncated, so 30 hours spanning two midnights
		// shows 1 day.
		if(dDays<8){
			try {
				DateFormat format=StringMatcher.newDateFormat("yyyy-MM-dd");
				String currentDayStr=format.format(new Date(currentTimeMills));
				String callDayStr=format.format(new Date(time));
				Date currentDay=format.parse(currentDayStr);
				Date callDay=format.parse(callDayStr);
				float dDays2=(currentDay.getTime()-callDay.getTime())*1.f/1000/3600/24;
				if(dDays2==1){
					dateStr=context.getResources().getString(R.string.dateutil_yestoday);
					return dateStr;
				}else{
					int daysInt=(int) dDays;
					dateStr=daysInt+context.getResources().getString(R.string.dateutil_daysago);
					return dateStr;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return dateStr;
		}
		DateFormat format=StringMatcher.newDateFormat("yyyy-MM-dd");
		dateStr=format.format(time);
		return dateStr;
	}

	/** GMT+08 format, as newChinaDateFormat. */
	public static SimpleDateFormat getFormat(String dateFormat){
		return newChinaDateFormat(dateFormat);
	}
	public static SimpleDateFormat get(String dateFormat){
		return newChinaDateFormat(dateFormat);
	}
	public static String format(long time) {
		return formatRelativeTime(time);
	}
}
