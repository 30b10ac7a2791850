/*
 * Shows two tiles side by side, each with an icon, a name and a value; tapping a tile opens a
 * TipPopup titled "name: value" with that tile's tip. setNames and setValues update the visible
 * text and also store the strings the click listeners read at tap time, so a popup reflects the
 * latest calls. Before those calls the stored strings are empty, so the title reads ": " and the
 * tip is blank.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class MyIndexView extends LinearLayout {

	private TextView nameView1;
	private TextView valueView1;
	private ImageView icon1;
	/**
	 * These start empty rather than null, so a tap before the setters run never shows "null" in
	 * the popup.
	 */
	private String title1 = "";
	private String title2 = "";
	private String value1 = "";
	private String value2 = "";
	private String tip1 = "";
	private String tip2 = "";
	
	private TextView nameView2;
	private TextView valueView2;
	private ImageView icon2;
	public MyIndexView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.weather_myindex_view, this);
		final LinearLayout ll1 = (LinearLayout) findViewById(R.id.ll_one);
		ll1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are read when the tap happens, not when the listener is created, and
				// the popup colour is the current base colour at that moment.
				TipPopup.show(context, UiStyleUtils.getCurrentBaseColor(getContext()), 
						v, title1+": "+value1, tip1, -1);
			}
		});
		final LinearLayout ll2 = (LinearLayout) findViewById(R.id.ll_two);
		ll2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TipPopup.show(context, UiStyleUtils.getCurrentBaseColor(getContext()), 
						v, title2+": "+value2, tip2, -1);
			}
		});
		
		// Both tiles get this same drawable object as their background.
		GradientDrawable gradientDrawable = UiStyleUtils.createFilledRoundDrawable(0x22FFFFFF, new float[]{UiStyleUtils.dpToPixel(getContext(), 3)});
		
		ApiUtil.setViewBackground(ll1, gradientDrawable);
		ApiUtil.setViewBackground(ll2, gradientDrawable);
		icon1 = (ImageView)findViewById(R.id.iv_icon1);
		nameView1 = (TextView) findViewById(R.id.tv_name1);
		valueView1 = (TextView) findViewById(R.id.tv_value1);
		icon2 = (ImageView)findViewById(R.id.iv_icon2);
		nameView2 = (TextView) findViewById(R.id.tv_name2);
		valueView2 = (TextView) findViewById(R.id.tv_value2);
		// High-density screens use 12 sp text, others 14 sp.
		boolean hight = UiStyleUtils.isHighDensity(getContext());
		nameView1.setTextSize(hight?12:14);
		valueView1.setTextSize(hight?12:14);
		nameView2.setTextSize(hight?12:14);
		valueView2.setTextSize(hight?12:14);
	}
	
	public void setIcons(int drawable1, int drawable2){
		icon1.setImageResource(drawable1);
		icon2.setImageResource(drawable2);
	}
	
	public void setNames(String name1,String name2){
		nameView1.setText(name1);
		nameView2.setText(name2);
		this.title1 = name1;
		this.title2 = name2;
	}
	
	/**
	 * tip1 and tip2 are not shown in the tiles; they only feed the popups.
	 */
	public void setValues(String value1, String value2, String tip1, String tip2){		
		valueView1.setText(value1);
		valueView2.setText(value2);
		this.value1 = value1;
		this.value2 = value2;
		this.tip1 = tip1;
		this.tip2 = tip2;
		
		
	}
}
