/*
 * Drives everything from the ViewPager. setViewPager registers a page listener and builds one
 * TextView per page; onPageScrolled records the page and fraction and scrolls the row, and onDraw
 * paints the indicator between the current and next tab from those two values. onPageSelected and
 * the colour and size setters only restyle the labels. setViewPager must come first: before it,
 * populateTabs builds no tabs and onDraw finds no tab to draw the indicator under.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs, one per page of a ViewPager (titles from getPageTitle). A line under
 * the current tab follows the pager as it scrolls; a thin underline can run under the whole row.
 * Tapping a tab shows its page; tapping the tab already shown tells the reselect listener.
 */
public class PagerSlider extends HorizontalScrollView {

	public interface OnTabReselectedListener {
		void onTabReselected();
	}

	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager pager;
	private OnTabReselectedListener listener;
	/**
	 * The page at the left of the current scroll and the fraction (0 to 1) moved towards the next;
	 * onDraw reads both.
	 */
	private int currentPosition;
	private float currentOffset;
	private int indicatorColor = 0xFF000000;
	private float indicatorHeight;
	private int underlineHeight;
	private int textColor = 0xFF666666;
	private int selectedTextColor = 0xFF000000;
	private int textSize;
	private final int tabPadding;

	public PagerSlider(Context context) {
		this(context, null);
	}

	public PagerSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the tab row to at least this view's width when the tabs together are narrower.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; the indicator and underline are drawn there, so
		// drawing is switched back on.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorHeight = dp(2);
		underlineHeight = (int) dp(1);
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
		tabPadding = (int) dp(12);
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Called through every frame of a swipe, so the indicator and the row scroll
				// follow the finger, not just the settled page.
				currentPosition = position;
				currentOffset = positionOffset;
				scrollToTab(position, positionOffset);
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				// Only the label colours change here; the indicator position comes from
				// onPageScrolled.
				updateTabStyles();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		populateTabs();
	}

	/** Rebuilds the tabs from the pager's adapter, after its pages changed. */
	public void populateTabs() {
		tabsContainer.removeAllViews();
		// No pager or no adapter gives zero tabs and an empty row.
		int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = pager.getAdapter().getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The reselect listener is told before setCurrentItem, which then has no page
					// to change.
					if (pager.getCurrentItem() == position && listener != null) {
						listener.onTabReselected();
					}
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		// The indicator restarts under the pager's current page with no offset.
		currentPosition = pager == null ? 0 : pager.getCurrentItem();
		currentOffset = 0;
		updateTabStyles();
	}

	private void updateTabStyles() {
		// -1 matches no tab, so every label gets the plain colour.
		int selected = pager == null ? -1 : pager.getCurrentItem();
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// textSize is held in pixels, so it is applied with the pixel unit.
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setTextColor(i == selected ? selectedTextColor : textColor);
		}
		invalidate();
	}

	private void scrollToTab(int position, float offset) {
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// Example: tab left 300, width 100, offset 0.5 and view width 400 give x = 350 and a
			// scroll to 350 - 150 = 200, putting the moving point mid-view; the scroll never goes
			// below 0.
			int x = tab.getLeft() + (int) (offset * tab.getWidth());
			smoothScrollTo(Math.max(0, x - (getWidth() - tab.getWidth()) / 2), 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		if (underlineHeight > 0) {
			// Keeps the indicator's RGB and ANDs its alpha with 0x1A, so an opaque indicator
			// colour gives a faint line the whole row wide.
			paint.setColor(indicatorColor & 0x1AFFFFFF);
			canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		}
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft(), right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		// Example: current tab 0 to 100, next 100 to 250, offset 0.4: left = 0 + 100 * 0.4 = 40,
		// right = 100 + 150 * 0.4 = 160. The last tab has no next, so the indicator stays under
		// it.
		if (next != null && currentOffset > 0) {
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
	}

	public void setListener(OnTabReselectedListener listener) {
		this.listener = listener;
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		invalidate();
	}

	public void setIndicatorHeight(float height) {
		indicatorHeight = height;
		invalidate();
	}

	public void setUnderlineHeight(int height) {
		underlineHeight = height;
		invalidate();
	}

	public void setTextColor(int color) {
		textColor = color;
		updateTabStyles();
	}

	public void setSelectedTextColor(int color) {
		selectedTextColor = color;
		updateTabStyles();
	}

	/** Size in pixels. */
	public void setTextSize(int size) {
		// Stored as pixels and applied to every tab by updateTabStyles.
		textSize = size;
		updateTabStyles();
	}
}
