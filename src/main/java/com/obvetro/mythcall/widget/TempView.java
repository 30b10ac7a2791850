/*
 * Fills one forecast column from a DatWeather for a given day index. The column shows a day label
 * with the date, a TempChart bar, wind, a description and an icon loaded from assets. bindWeather
 * reads the same position from each of the model's parallel arrays, replaces any previous chart,
 * and tints the first day differently from the rest.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.DatWeather;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class TempView extends LinearLayout {

	// 星期
	private TextView tvWeek;
	// 天气
	private TextView tvWeather;
	// 风向
	private TextView tvWind;
	// 天气图标
	public ImageView ivWeather;
	
	// 气温图
	private LinearLayout tempContainer;
	private Context context;
	
	public TempView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Passing this as root attaches the layout's views directly to this LinearLayout.
		View rootView = LayoutInflater.from(context).inflate(R.layout.weather_mytemp, this);

		tvWeek = (TextView) rootView.findViewById(R.id.tv_week);
		tvWeather = (TextView) rootView.findViewById(R.id.tv_weather);
		tvWind = (TextView) rootView.findViewById(R.id.tv_wind);
		ivWeather = (ImageView) rootView.findViewById(R.id.iv_weather);

		tempContainer = (LinearLayout) rootView.findViewById(R.id.ll_temp);
		
		this.context = context;
		
		boolean isHighDensity = UiStyleUtils.isHighDensity(getContext());
		
		tvWeek.setTextSize(12f);
		tvWeather.setTextSize(12f);
		tvWind.setTextSize(12f);
	}

	/**
	 * 绑定一天的数据
	 * 
	 * @param weather
	 * @param position
	 * @param maxTemp
	 * @param minTemp
	 */
	public void bindWeather(DatWeather weather, int position, int maxTemp, int minTemp) {
		String[] dates = weather.getDates();
		// Reformats "yyyy-MM-dd" into "MM/dd"; if parsing fails, the raw string is shown.
		DateFormat dayFormat = DateUtil.newChinaDateFormat("yyyy-MM-dd");
		DateFormat targetDayFormat = DateUtil.newChinaDateFormat("MM/dd");
		String date = dates[position];
		
		// 日期变换
		try {
			Date _date = dayFormat.parse(date);
			date = targetDayFormat.format(_date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		String weekStr = weather.getWeeks()[position];
		// Shortens the weekday name by two literal substitutions.
		weekStr = weekStr.replace("星期", "周");
		weekStr = weekStr.replace("天", "日");
		
		// Positions 0 and 1 get fixed labels in place of the weekday name.
		if (position == 0) {
			tvWeek.setText("今天" + '\n' + date); 
		} else if(position == 1) {
			tvWeek.setText("明天" + '\n' + date);
		} else {
			tvWeek.setText(weekStr + '\n' + date);
		}
		
		Integer[] highTemps = weather.getHighTemps();
		Integer[] lowTemps = weather.getLowTemps();
		
		// Clears the previous chart so rebinding the view does not stack bars.
		tempContainer.removeAllViews();
		
		// Position 0 gets a green tint, which is applied to the bar and all three texts.
		int barColor = Color.WHITE;
		if (position == 0) {
			barColor = 0xFFC2FAB6;
		}
		
		TempChart tempChart = new TempChart(context);
		// maxTemp and minTemp come from the caller so that every column's bar uses the same scale.
		tempChart.setTemperatures(maxTemp, minTemp, highTemps[position], lowTemps[position], barColor);
		
		tempContainer.addView(tempChart);
		
		String[] windDirections = weather.getWinDirDaily();
		String[] windPowers = weather.getWinPowerDaily();
		String[] weatherDesciption = weather.getWeathersDaily();
		tvWind.setText(windDirections[position] + "\n" + windPowers[position]);
		tvWind.setTextColor(barColor);
		tvWeek.setTextColor(barColor);
		tvWeather.setTextColor(barColor);
		tvWeather.setText(weatherDesciption[position]);

		// 天气图标
		try {
			boolean isDay = weather.isDay();
			String ivCode = weather.getImgsDaily()[position];
			// Pads single-digit codes, so "7" becomes "07" and the path becomes day/d07.png. A
			// non-numeric code throws, is caught below, and leaves the icon unchanged.
			if (Integer.parseInt(ivCode) < 10) {
				ivCode = "0" + ivCode;
			}
			
			InputStream in = this.context.getAssets().open(isDay ? "day/d" + ivCode + ".png" : "night/n" + ivCode + ".png");
			try {
				ivWeather.setImageBitmap(BitmapFactory.decodeStream(in));
			} finally {
				// The finally block closes the stream even if decoding throws.
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
