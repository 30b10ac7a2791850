/*
 * Turns each string of the list into a small single-line TextView whose rounded background is
 * filled from one colour array and outlined and lettered from the other. As a BaseAdapter, it can
 * be passed to TagCloudLayout.setAdapter.
 */
package com.obvetro.mythcall.widget.tag;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvetro.mythcall.utils.UiStyleUtils;

import java.util.List;

/**
 * One small rounded tag per string. Tag i takes background bgColors[i % n] and text and border
 * colour txtColors[i % m], so the colours repeat in turn.
 */
public class TagCloudAdapter extends BaseAdapter {
	private final Context context;
	private final List<String> tags;
	private final int[] bgColors;
	private final int[] txtColors;

	public TagCloudAdapter(Context context, List<String> tags, int[] bgColors, int[] txtColors) {
		this.context = context;
		this.tags = tags;
		this.bgColors = bgColors;
		this.txtColors = txtColors;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return tags == null ? 0 : tags.size();
	}

	@Override
	public String getItem(int position) {
		return tags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled TextView is restyled in full, because every property below is set again for
		// its new position.
		TextView tagView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		// Both arrays must be non-empty, since modulo by a zero length throws ArithmeticException.
		// With three background colours and two text colours, tag 4 takes bgColors[1] and
		// txtColors[0].
		int textColor = txtColors[position % txtColors.length];
		int padH = UiStyleUtils.dpToPixel(context, 6), padV = UiStyleUtils.dpToPixel(context, 1);
		tagView.setPadding(padH, padV, padH, padV);
		tagView.setTextSize(11);
		tagView.setSingleLine(true);
		tagView.setText(getItem(position));
		tagView.setTextColor(textColor);
		// Each call makes a fresh drawable, because the fill differs by position.
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(bgColors[position % bgColors.length]);
		bg.setStroke(UiStyleUtils.dpToPixel(context, 1), textColor);
		bg.setCornerRadius(UiStyleUtils.dpToPixel(context, 8));
		tagView.setBackground(bg);
		return tagView;
	}
}
