/*
 * Shows one day of a forecast: the constructor inflates the layout, gives the weekday label a
 * translucent rounded background and picks 13 or 15 sp text by density. bindDay then fills the
 * labels and icon from entry i of the parallel arrays held by a DatWeather.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.DatWeather;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class MyDayView extends LinearLayout {

	private TextView weatherText;
	private TextView tempText;
	private TextView weekText;
	private ImageView weatherIcon;
	private Context context;
	public MyDayView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		View v = LayoutInflater.from(context).inflate(R.layout.widget_mydayview, this);
		weatherText = (TextView) v.findViewById(R.id.tv_weather);
		tempText = (TextView) v.findViewById(R.id.tv_temp);
		weekText = (TextView) v.findViewById(R.id.tv_week);
		weatherIcon = (ImageView) v.findViewById(R.id.iv_weather);
		this.context = context;
		
		ApiUtil.setViewBackground(weekText, 
				UiStyleUtils.createFilledRoundDrawable(0x22000000, new float[]{UiStyleUtils.dpToPixel(context, 15)}));
		
		boolean hight = UiStyleUtils.isHighDensity(context);
		weatherText.setTextSize(hight?13:15);
		tempText.setTextSize(hight?13:15);
		weekText.setTextSize(hight?13:15);
	}
	
	public void bindDay(DatWeather weather, int i) {
		String week = weather.getWeeks()[i];
		// For example "星期天" becomes "周日"; indexes 0 and 1 show fixed today and tomorrow labels
		// instead.
		week = week.replace("星期", "周").replace("天", "日");
		if(i == 0){
			weekText.setText("今天");
		}else if(i == 1){
			weekText.setText("明天");
		}else{
			weekText.setText(week);
		}

    	Integer[] highList = weather.getHighTemps();
		Integer[] lowList = weather.getLowTemps();
		// Every array read here is indexed by i, so each needs at least i+1 entries; low comes
		// first, as in "18~26°".
		tempText.setText(lowList[i] + "~" + highList[i] +"°");

		try {
			boolean isDay = weather.isDay();
			String iconCode = weather.getImgsDaily()[i];
			// Single-digit codes are zero-padded: "3" becomes "03", which opens day/d03.png or
			// night/n03.png depending on isDay.
			if(Integer.parseInt(iconCode)<10){
				iconCode = "0" + iconCode;
			}
			InputStream in = context.getAssets().open(
					isDay?("day/d"+iconCode+".png"):("night/n"+iconCode+".png"));
			try {
				weatherIcon.setImageBitmap(BitmapFactory.decodeStream(in));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] weatherList = weather.getWeathersDaily();
		weatherText.setText(weatherList[i]);
	}
}
