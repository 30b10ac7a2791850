/*
 * Lays its children side by side as full-width pages and lets the user drag, fling or jump between
 * them, reporting progress through PageChangeListener. onInterceptTouchEvent decides whether a
 * horizontal drag belongs to this view or to a child under the finger that can still scroll that
 * way. onTouchEvent then moves the content with scrollBy while the finger moves, and on release
 * snaps to a page through smoothScrollToPage unless the fling handler already did. During a snap,
 * a Scroller is stepped in computeScroll, which fires onPageSelected when scrollX lands exactly on
 * a page boundary and drops the Scroller when it finishes. currentPage is shared by touch, fling,
 * animation and setCurrentPage.
 */
package com.obvetro.mythcall.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.obvetro.mythcall.utils.UiStyleUtils;

import java.lang.ref.WeakReference;

/**
 * 带有弹簧效果的滚动条
 */
public class SwitcherView extends RelativeLayout {
	
	/**
	 * downX and touchStartX both take the ACTION_DOWN x; downX feeds the interception test, and
	 * touchStartX is used to measure total drag on release.
	 */
	private float downX;
	/**
	 * Horizontal travel since ACTION_DOWN, recomputed on each intercepted move.
	 */
	private float deltaX;
	private float touchStartX;
	/**
	 * x of the previous event, so each move scrolls only by the increment since the last one.
	 */
	private float lastX;
	
	/**
	 * Vertical movement since the last ACTION_DOWN
	 */
	private float downY;
	private float deltaY; 
	
	/**
	 * Signed travel from touchStartX to the release point; positive means a rightward drag, toward
	 * the previous page.
	 */
	private float dragDistance;
	
	/**
	 * Non-null only while a snap animation runs; smoothScrollToPage ignores calls while it is set,
	 * and computeScroll clears it at the end.
	 */
	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * Set by onFling when a fast swipe already started a snap, so the following ACTION_UP does not
	 * start another; cleared on every UP or CANCEL.
	 */
	private boolean flung = false;
	private Context context;
	/**
	 * Interception flag for this SwitcherView.
	 */
	private boolean intercepting;
	
	/**
	 * Minimum travel in pixels before a move counts as a drag, scaled for the device.
	 */
	private int touchSlop;
	
	public PageChangeListener pageChangeListener;
	private final String SYN_FLING_TAG = "SYN_FLING";
	
	/**
	 * onPageSelected gets the old and new page; onPageScrolled gets the current page, the fraction
	 * of a page scrolled past it, and the same offset in pixels.
	 */
	public interface PageChangeListener {
		void onPageSelected(int oldPage, int newPage, View v);
		void onPageScrolled(int pos, float posOffset, int posOffsetPixel);
	}
	
	/**
	 * Created lazily on the first computeScroll call.
	 */
	private RedrawHandler redrawHandler;
	
	private static final int MSG_REDRAW_UNUSED_FLAG = 1;
	private static final int MSG_REDRAW_UNUSED_FLAG2 = 2;
	
	/**
	 * 当前页ID，从0开始
	 */
	private int currentPage = 0;
	
	/**
	 * When false, both touch handlers ignore events and interception keeps returning its last
	 * value.
	 */
	private boolean canScroll = true;
	
	public SwitcherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		//自动计算
		ViewConfiguration conf = ViewConfiguration.get(context);
		touchSlop = conf.getScaledTouchSlop();
		initGestureDetector();
	}
	
	private String resolveAppId(String layoutId) {
		String base = layoutId.substring(0, layoutId.indexOf("{"));
		int appIdStart = layoutId.indexOf("app:id");
		String appId = "";
		if (appIdStart >= 0) {
			appIdStart += 7; //app:id的结束长度
			int appIdEnd = layoutId.indexOf("}");
			appId = "/" + layoutId.substring(appIdStart, appIdEnd);
		}
		
		return base + appId;
	}

	/**
	 * Negative direction asks whether content can move back toward page 0; positive asks whether a
	 * later page remains. With 3 pages 1080 px wide, forward scrolling is allowed while scrollX <
	 * 2160. Zero returns false.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		// true if can scroll at all
		if (direction < 0) {
			return getScrollX() > 0;
		} else if (direction > 0) {
			return getScrollX() < (getChildCount() - 1) * getWidth();
		}
		
		return false;
	}
	
	/**
	 * 重写计算滚动方法，它会参照当前每个子View的位置，去过程性的重新放置View的偏移量，实现滚动过程的view过渡动画
	 * 
	 * @see #scrollTo(int, int)
	 * @see #onLayout(boolean, int, int, int, int)
	 */
	@Override
	public void computeScroll()
	{
		if(redrawHandler==null)
		{
			redrawHandler = new RedrawHandler(this);
		}
		
		if(scroller!=null)
		{
			if(scroller.computeScrollOffset())
			{
				int oldx = getScrollX();
				// Truncating division: with width 1080 and scrollX 1500, pageId is 1.
				int pageId = (int) (oldx*1.0f/getWidth());
				
				// Only an exact page boundary changes currentPage, so frames in between a page and
				// the next never fire onPageSelected.
				if(pageId>currentPage && oldx*1.0f==getWidth()*pageId)
				{
					if(pageChangeListener!=null)
					{
						pageChangeListener.onPageSelected(currentPage, pageId, this);
					}
					
					currentPage = pageId;
				}
				if(pageId<currentPage && oldx*1.0f==getWidth()*pageId)
				{
					if(pageChangeListener!=null)
					{
						pageChangeListener.onPageSelected(currentPage, pageId, this);
					}
					
					currentPage = pageId;
				}

				// The page checks above use oldx, the position before this frame's move.
				scrollTo(scroller.getCurrX(), 0);
				
				if(pageChangeListener!=null)
				{
					// Offset is relative to currentPage: page 1, oldx 1620, width 1080 gives 540
					// px and 0.5.
					int currentItemPageOffset = oldx - currentPage * getWidth();
					float curpos = currentItemPageOffset*1.0f / getWidth();
					pageChangeListener.onPageScrolled(currentPage, curpos, currentItemPageOffset);
				}
				
				// Posts a delayed invalidate so another draw, and with it another computeScroll,
				// follows even if nothing else redraws the view.
				redrawHandler.sendEmptyMessageDelayed(MSG_REDRAW_UNUSED_FLAG, 50);
			}
			else
			{
				// Animation finished: settle on the final x, select its page if it is an exact
				// boundary, then null the Scroller so the next smoothScrollToPage can run.
				int finalX = scroller.getFinalX();
				scrollTo(finalX, 0);
				
				float finalPos = finalX*1.0f;
				int pageId = (int) (finalPos / getWidth());
				if(finalPos==getWidth()*pageId && currentPage!=pageId)
				{
					if(pageChangeListener!=null)
					{
						pageChangeListener.onPageSelected(currentPage, pageId, this);
					}
					currentPage = pageId;
				}
				scroller = null;
			}
		}
	}
	
	/**
	 * Recursively checks whether a view under the given point can scroll horizontally by dx.
	 * The view itself is only checked when checkV is true.
	 */
	protected boolean canChildScroll(View v, boolean checkV, float dx, float x, float y) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			final int scrollX = v.getScrollX();
			final int scrollY = v.getScrollY();
			
			// Walks children from the topmost (last added) down, testing whether the point,
			// shifted by this group's scroll, falls inside each child, and recurses with the point
			// translated into that child's coordinates.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				final View child = group.getChildAt(i);
				if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
						y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
						canChildScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
					// a child under the point can scroll
					return true;
				}
			}
		}
		
		// dx is negated because a rightward finger move (positive dx) asks the content to scroll
		// in the negative direction.
		return checkV && ViewCompat.canScrollHorizontally(v, (int) -(dx));
	}
	
	/**
	 * 设置当前显示的页面
	 * @param pageIndex
	 */
	public void setCurrentPage(int pageIndex)
	{
		// Before layout the width is 0, so the screen width stands in for the page width. This
		// jump is instant and calls no listener.
		int w = getWidth();
		if(w==0)
		{
			w = UiStyleUtils.getScreenWidth(context);
		}
		scrollTo(pageIndex*w , 0);
		currentPage = pageIndex;
	}
	
	public void smoothScrollToPage(int pageIndex)
	{
		// Ignored while a snap is running; onFling nulls the Scroller first so that it can
		// retarget.
		if(scroller!=null)
		{
			return;
		}
		
		scroller = new Scroller(context);
		// Animates over 300 ms from the current scrollX to the page start. For example, scrollX
		// 700 to page 1 at width 1080 moves by 380 px.
		scroller.startScroll(getScrollX(), 0, pageIndex*getWidth()-getScrollX(), 0, 300);
		// Invalidating starts the draw cycle that calls computeScroll.
		invalidate();
	}
	
	/**
	 *  描述：拦截touch事件.
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(canScroll)
		{
			float x = ev.getX();
			float y = ev.getY();
			
			switch (ev.getAction()){
				case MotionEvent.ACTION_DOWN:
					// The DOWN is also fed to the detector here, so it has a start point for later
					// flings even when a child consumes the DOWN and onTouchEvent never sees it.
					gestureDetector.onTouchEvent(ev);
					
					downX = x;
					downY = y;
					touchStartX = x;
					lastX = x;
					
					// Each gesture starts uncaptured.
					intercepting = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// Measured from the DOWN point, so the decision uses total travel, not the
					// last increment.
					deltaX = x - downX; 
					deltaY = y - downY; 
					
					boolean canChildScroll = canChildScroll(this, false, deltaX, downX, downY);
					
					// Intercept if horizontal swipe is significant and stronger than vertical swipe, AND the child cannot scroll horizontally
					intercepting = Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > touchSlop && !canChildScroll && canScrollHorizontally((int) -deltaX);
					
					break;
			}
		}
		// Once this returns true, later events of the gesture go to onTouchEvent instead of the
		// child.
		return intercepting;
	}
	
	/**
	 * 水平方向所有子view进行平移
	 */
	@Override
	protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
		// The parent's layout is replaced for every child: child i spans [i*width, (i+1)*width) at
		// full height. For example, at width 1080, child 2 spans 2160 to 3240.
		super.onLayout(isChanged, l, t, r, b);
		
		int childs = getChildCount();
		for(int i = 0; i < childs; i++){
			getChildAt(i).layout(i*getWidth()+0, 0, i*getWidth()+getWidth(), getHeight());
		}
	}
	
	/**
	 * 系统触屏事件处理类，主要处理水平滑动（弹簧科技），和检查是否启用（或暂停）本控件的滑动
	 * 
	 * @see #setCanScroll(boolean)
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true, so this view keeps receiving the rest of the gesture.
		super.onTouchEvent(event);
		
		if(canScroll)
		{
			float tempx = 0.0F;
			
			// The detector runs before the switch, so onFling can set flung on ACTION_UP before
			// the UP case below reads it.
			gestureDetector.onTouchEvent(event);
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStartX = event.getX();
					lastX = event.getX();
					break;
					
				case MotionEvent.ACTION_MOVE:
					float mx = event.getX();
					// Positive when the finger moves left, which scrolls content toward later
					// pages.
					tempx = lastX - mx;
					int scrollxCount = getChildCount();
					
					// Zeroes the step when it would scroll past the last page or before the first.
					if ((getScrollX() >= (scrollxCount - 1) * getWidth() && tempx > 0)
							|| (getScrollX() <= 0 && tempx < 0)) {
						tempx = 0.0F;
					}
					if (lastX != 0.0f) {
						scrollBy((int) tempx, 0);
						
						if(pageChangeListener!=null)
						{
							int currentItemPageOffset = getScrollX() - currentPage * getWidth();
							float curPos = currentItemPageOffset*1.0f / getWidth();
							pageChangeListener.onPageScrolled(currentPage, curPos, currentItemPageOffset);
						}
					}
					lastX = mx;
					break;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					float ex = event.getX();
					// Positive for a rightward drag.
					dragDistance = ex - touchStartX;
					int k = currentPage;
					if (!flung) {
						// Half-width threshold. At width 1080, a drag of +600 goes to the previous
						// page, a drag of -600 to the next, and anything shorter snaps back to
						// currentPage. Both are clamped at the ends.
						if (dragDistance > getWidth() / 2 && currentPage > 0) {
							k -= 1;
						}
						if ((dragDistance < 0f) && (dragDistance < -getWidth() / 2)
								&& (currentPage < getChildCount() - 1)) {
							k += 1;
						}
						smoothScrollToPage(k);
					}
					// Reset for the next gesture, whether or not a fling happened.
					flung = false;
					break;
			}
		}
		return true;
	}
	
	public void initGestureDetector() {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
								   float velocityX, float velocityY) {
				// Speeds above 300 px/s count as a fling. Positive velocity (rightward) targets
				// the previous page and negative the next, clamped to the ends; slower flings
				// leave the snap to ACTION_UP.
				if (Math.abs(velocityX) > 300.0f) {
					flung = true;
					int k = currentPage;
					if (velocityX > 0 && currentPage > 0) {
						k -= 1;
					} else if (velocityX < 0 && currentPage < getChildCount() - 1) {
						k += 1;
					}
					
					if(SwitcherView.this.scroller!=null)
					{
						// Dropping a running animation lets smoothScrollToPage restart from the
						// current position toward the new page.
						scroller = null;
					}
					
					smoothScrollToPage(k);
				} else {
					flung = false;
				}
				
				return true;
			}
		});
	}

	public int getCurrentId() {
		return currentPage;
	}

	public boolean isCanScroll() {
		return canScroll;
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	public void setOnPageChangeListener(PageChangeListener changedEvent) {
		pageChangeListener = changedEvent;
	}
	
	private static class RedrawHandler extends Handler
	{
		
		private WeakReference<SwitcherView> viewRef;
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The weak reference lets the view be collected while messages are pending; such
			// messages then do nothing.
			SwitcherView view = viewRef.get();
			if (view == null) {
				return;
			}
			
			switch (msg.what) {
				// Only this code triggers a redraw.
				case MSG_REDRAW_UNUSED_FLAG:
					view.invalidate();
					break;
			}
		}
		
		private RedrawHandler(SwitcherView view)
		{
			this.viewRef = new WeakReference<SwitcherView>(view);
		}
	}
}
