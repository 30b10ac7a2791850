package com.obvetro.mythcall.widget.wheel;

/** The values a WheelView shows. */
public interface WheelAdapter {
	int getItemsCount();

	String getItem(int index);
}
