/*
 * Rebuilds its children from the adapter whenever the adapter is set or reports a change, then
 * places them in wrapped rows. onMeasure and onLayout apply the same rule: start a new row when a
 * child would cross the inner width, unless it is the first child on its row. That way the rows
 * laid out are the rows measured. Each row is as tall as its tallest child, and rows are separated
 * by the same 5dp gap used between children.
 */
package com.obvetro.mythcall.widget.tag;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Lays the adapter's views out left to right, starting a new line when the next one does not fit
 * the width, with a small gap between them.
 */
public class TagCloudLayout extends ViewGroup {
	private final int gap;
	private BaseAdapter adapter;
	/**
	 * Any notifyDataSetChanged on the adapter rebuilds every child.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}
	};

	public TagCloudLayout(Context context) {
		this(context, null);
	}

	public TagCloudLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
	}

	public void setAdapter(BaseAdapter adapter) {
		if (this.adapter != null) {
			// Unregistering keeps the old adapter from rebuilding this layout after the switch.
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fillViews();
	}

	private void fillViews() {
		removeAllViews();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// getView always receives a null convertView, so each rebuild creates new views.
			addView(adapter.getView(i, null, this));
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Children added without parameters wrap their content.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		// An unspecified width never wraps; otherwise the padding is taken off the available
		// width.
		int maxWidth = mode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, lineHeight = 0, height = 0, widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// The x > 0 guard puts a child wider than the line on a row of its own instead of
			// wrapping before it. Example with width 100, gap 5 and children 40 wide: the second
			// child ends at 85, while the third would end at 130 and so starts a new row.
			if (x > 0 && x + w > maxWidth) {
				height += lineHeight + gap;
				x = 0;
				lineHeight = 0;
			}
			x += w + gap;
			// widest is the right edge of the row's last child, without its trailing gap.
			widest = Math.max(widest, x - gap);
			lineHeight = Math.max(lineHeight, h);
		}
		// The last row has no gap after it, only the bottom padding.
		height += lineHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// Same wrap rule as onMeasure, shifted by the left padding, so rows land where the
			// measured height expects them.
			if (x > getPaddingLeft() && x + w > maxRight) {
				y += lineHeight + gap;
				x = getPaddingLeft();
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + gap;
			lineHeight = Math.max(lineHeight, h);
		}
	}
}
