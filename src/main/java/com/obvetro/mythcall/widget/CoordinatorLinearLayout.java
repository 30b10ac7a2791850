/*
 * Combines a pull-to-refresh header with a collapsing scroll of the whole layout. The constructor
 * inflates a header, hides it with negative top padding and inserts it as child 0.
 * onInterceptTouchEvent decides on each MOVE whether a gesture stays with a nested ListView or
 * RecyclerView or goes to this layout. onTouchEvent then either drives the header through the
 * state values or scrolls the layout itself between 0 and maxScrollY. On release, a fling is
 * animated by ScrollHandler stepping the shared Scroller, and a pull past the threshold enters the
 * loading state and calls RefreshListener until resetHeader hides the header again.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;

import com.obvetro.mythcall.R;

import java.lang.ref.WeakReference;

public class CoordinatorLinearLayout extends LinearLayout {

    /**
     * The public and private state constants share values: HIDDEN, IDLE and DONE are 3, READY and
     * RELEASE are 1, LOADING and REFRESHING are 2, INITIAL and PULL_DOWN are 0. onTouchEvent
     * assigns one set of names while applyState switches on the other, so for example
     * RELEASE_STATE runs the READY_STATE branch.
     */
    public static final int RELEASE_STATE = 1;
    /**
     * 已完成
     */
    public static final int DONE_STATE = 3;
    /**
     * 正在刷新
     */
    public static final int REFRESHING_STATE = 2;
    public static final int PULL_DOWN_STATE = 0;
    private static final int HIDDEN_STATE = 3;
    private static final int READY_STATE = 1;
    private static final int LOADING_STATE = 2;
    private static final int IDLE_STATE = 3;
    private static final int INITIAL_STATE = 0;
    private RecyclerView recyclerView;
    private int touchSlop;
    private FrameLayout pullView;
    private LinearLayout headContainer;
    private CustomProgressBar loadingBar;
    /**
     * Local Y where the pull began; the pull distance is currentY minus this, and a third of it
     * drives the header padding.
     */
    private int pullStartY;
    /**
     * Natural height of the header container from measureHeadView. A top padding of minus this
     * hides the header, and a pull of three times this switches to PULL_DOWN_STATE.
     */
    private int headPaddingHeight;
    /**
     * Set when the touch starts or passes through scroll position 0 and cleared on UP/CANCEL; only
     * while it is set does a move pull the header.
     */
    private boolean pullStarted;
    /**
     * -1 means onTouchEvent has not seen an event in this gesture yet, so the first MOVE
     * initialises it and the tracker.
     */
    private float touchDownY = -1;
    private Scroller scroller;
    private ScrollHandler scrollHandler;
    private ListView listView;
    private int state;
    /**
     * Raw coordinates of the previous event seen by onInterceptTouchEvent, -1 between gestures.
     * Each MOVE overwrites them, so the direction test there compares with the last event, not
     * with the DOWN point.
     */
    private float interceptDownY = -1;
    /**
     * Raw Y of the previous onTouchEvent event; its difference to the current event is the scroll
     * step.
     */
    private float lastRawY = -1;
    private float interceptDownX = -1;
    private View headView;
    /**
     * Last laid-out height of the view with id cll_head_ll; 0 until that view has been laid out.
     */
    private float headHeight = 0;
    /**
     * Largest scroll offset: head height minus status height, e.g. 600 - 60 = 540, which leaves
     * statusHeight pixels of the head on screen when fully collapsed.
     */
    private float maxScrollY;
    private RefreshListener refreshListener;
    private StateChangeListener stateListener;
    /**
     * True when the DOWN landed on a ListView or RecyclerView; intercepting then depends on that
     * list being scrolled to its top.
     */
    private boolean childConsumesTouch;
    private VelocityTracker velocityTracker;
    private int statusHeight;
    private BannerTouchListener bannerTouchListener;

    public CoordinatorLinearLayout(Context context) {
        this(context, null);
    }

    /**
     * 设置速率跟踪器
     **/
    private void trackVelocity(MotionEvent event) {
        // The tracker is cleared on every call, and this runs only on DOWN or the first MOVE.
        // Later MOVE events are added as they arrive, and computeYVelocity adds the final one.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * State 3 hides the header with negative padding and hides the progress bar. State 2 shows the
     * whole header and the bar. States 0 and 1 only show the bar and leave the padding to
     * onTouchEvent.
     */
    private void applyState() {
        switch (state) {
            case IDLE_STATE:
                headContainer.setPadding(0, -1 * headPaddingHeight, 0, 0);
                invalidate();
                loadingBar.setVisibility(View.GONE);
                break;
            case READY_STATE:
                loadingBar.setVisibility(View.VISIBLE);
                break;
            case LOADING_STATE:
                headContainer.setPadding(0, 0, 0, 0);
                invalidate();
                loadingBar.setVisibility(View.VISIBLE);
                break;
            case INITIAL_STATE:
                loadingBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Recomputes maxScrollY at once; onMeasure recomputes it from the same fields on every
     * measure.
     */
    public void setStatusHeight(int statusHeight) {
        this.statusHeight = statusHeight;
        maxScrollY = headHeight - statusHeight;
    }

    public CoordinatorLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        scrollHandler = new ScrollHandler(this);
        // Also used in onTouchEvent as the minimum fling velocity in pixels per second.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullView = (FrameLayout) View.inflate(context, R.layout.widget_cll_pulltorefresh, null);
        headContainer = (LinearLayout) pullView.findViewById(R.id.ll_headView);
        loadingBar = (CustomProgressBar) pullView.findViewById(R.id.pb_loading);
        measureHeadView(headContainer);     //headPaddingHeight 测量下拉组件高度
        headPaddingHeight = headContainer.getMeasuredHeight();
        // Must follow the measurement; shifting the top edge up by the full natural height keeps
        // the header in the layout but out of sight.
        headContainer.setPadding(0, -1 * headPaddingHeight, 0, 0);
        addView(pullView, 0);       //pullView 添加到布局0位置
        state = HIDDEN_STATE;       //隐藏下拉头
    }

    /**
     * 测量头部高度
     */
    private void measureHeadView(View child) {
        // A child without layout params is measured as full width and wrap-content height.
        ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
        if (childLayoutParams == null) {
            childLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, childLayoutParams.width);
        int lpHeight = childLayoutParams.height;
        int childHeightSpec;
        // A fixed positive height is measured exactly; MATCH_PARENT, WRAP_CONTENT or 0 are
        // measured unbounded, which gives the header's natural height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        child.measure(childWidthSpec, childHeightSpec);
    }

    public void setOnRefreshListenerHead(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    private void notifyRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public void setOnStateChangeLister(StateChangeListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Called once a refresh is finished: state 3 takes the IDLE branch of applyState, hiding the
     * header and the progress bar. The layout's scroll offset is not changed.
     */
    public void resetHeader() {
        state = HIDDEN_STATE;
        applyState();
    }

    /**
     * Adds the final event, then reports Y velocity in pixels per second (units of 1000 ms);
     * positive means the finger moved down. Returns 0 when no tracker exists.
     */
    private int computeYVelocity(MotionEvent ev) {
        int velocity = 0;
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
            velocityTracker.computeCurrentVelocity(1000);
            velocity = (int) velocityTracker.getYVelocity();
        }
        return velocity;
    }

    /**
     * 回收 速率跟踪器
     */
    private void recycleVelocityTracker() {
        // Runs at the end of every gesture; the next DOWN or first MOVE obtains a fresh tracker.
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * 查找触摸点下的 ListView，找到时记录下来
     *
     * @return 返回 true 表示 触摸点在 ListView 中
     */
    protected boolean hitTestListView(View root, float x, float y) {
        // Walks children from last to first, so later-drawn children are found first. The point is
        // converted into each child's coordinates by adding the parent's scroll and subtracting
        // the child's left and top. It recurses into every child even when the point misses that
        // child, and on a hit it stores the list in listView for onInterceptTouchEvent.
        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            int scrollX = root.getScrollX();
            int scrollY = root.getScrollY();
            for (int i = viewGroup.getChildCount() - 1; i >= 0; --i) {
                View child = viewGroup.getChildAt(i);
                boolean isInView = x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom();
                if (isInView && child instanceof ListView) {
                    listView = (ListView) child;
                    return true;
                }
                if (hitTestListView(child, x + scrollX - child.getLeft(),
                        y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same walk as hitTestListView, storing the hit in recyclerView.
     */
    protected boolean hitTestRecyclerView(View root, float x, float y) {
        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            int scrollX = root.getScrollX();
            int scrollY = root.getScrollY();
            for (int i = viewGroup.getChildCount() - 1; i >= 0; --i) {
                View child = viewGroup.getChildAt(i);
                boolean isInView = x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom();
                if (isInView && child instanceof RecyclerView) {
                    recyclerView = (RecyclerView) child;
                    return true;
                }
                if (hitTestRecyclerView(child, x + scrollX - child.getLeft(),
                        y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断触摸点是否落在广告轮播 ViewPager 上
     *
     * @param root 开始查找的视图
     * @return true ViewPager 区域触摸 false 点击位置不在 ViewPager 上
     */
    protected boolean hitTestViewPager(View root, float x, float y) {
        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            int scrollX = root.getScrollX();
            int scrollY = root.getScrollY();
            for (int i = viewGroup.getChildCount() - 1; i >= 0; --i) {
                View child = viewGroup.getChildAt(i);
                boolean isInView = x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom();
                // Only a ViewPager whose id is vp_ads counts, and nothing is stored.
                if (isInView && (child instanceof ViewPager && child.getId() == R.id.vp_ads)) {
                    return true;
                }
                if (hitTestViewPager(child, x + scrollX - child.getLeft(),
                        y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Animates the scroll from the current offset back to 0 over 200 ms. Pending steps are removed
     * first, so only one chain of MSG_SCROLL messages drives the Scroller.
     */
    public void scrollToTop() {
        int startScrollY = getScrollY();
        int delta = -startScrollY;
        scroller.startScroll(0, startScrollY, 0, delta, 200);
        scrollHandler.removeMessages(ScrollHandler.MSG_SCROLL);
        scrollHandler.sendEmptyMessage(ScrollHandler.MSG_SCROLL);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        boolean intercept = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                interceptDownY = ev.getRawY();
                interceptDownX = ev.getRawX();
                // Clears the previous gesture's targets; the hit tests below refill them for the
                // new point, checking ListView before RecyclerView.
                listView = null;
                recyclerView = null;
                childConsumesTouch = hitTestListView(this, ev.getX(), ev.getY());
                if (!childConsumesTouch) {
                    childConsumesTouch = hitTestRecyclerView(this, ev.getX(), ev.getY());
                }
                // The banner listener fires on DOWN whether or not the gesture is later
                // intercepted.
                if ((this.bannerTouchListener != null) && (hitTestViewPager(this, ev.getX(), ev.getY()))) {
                    this.bannerTouchListener.onTouchBanner();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // When no DOWN has set the start point, this MOVE seeds it. Only the ListView
                // search runs, and childConsumesTouch keeps its value.
                if (interceptDownY == -1) {
                    interceptDownY = ev.getRawY();
                    interceptDownX = ev.getRawX();
                    hitTestListView(this, ev.getX(), ev.getY());
                }
                float diffY;
                float diffX;
                // A list under the finger gives up the gesture only while it is scrolled to its
                // very top.
                if ((listView != null || recyclerView != null) && childConsumesTouch) {
                    if (listView != null) {
                        if (listView.getFirstVisiblePosition() == 0) {
                            View v = listView.getChildAt(0);
                            // The top counts as reached when the first child's top is 0 or when
                            // the list has no children at all.
                            if (v != null && v.getTop() == 0 || v == null) {
                                diffY = ev.getRawY() - interceptDownY;
                                diffX = ev.getRawX() - interceptDownX;
                                // Only mostly vertical moves count. A downward move is always
                                // taken; an upward move is taken only while the layout can still
                                // collapse, i.e. the scroll is in [0, maxScrollY).
                                if (Math.abs(diffY) > Math.abs(diffX)) {
                                    if (!(diffY > 0)) {
                                        float cy = getScrollY();
                                        if (cy < maxScrollY && cy >= 0) {
                                            intercept = true;
                                        }
                                    } else {
                                        intercept = true;
                                    }
                                }
                            }
                        }
                    } else if (recyclerView != null) {
                        int firstVisiblePosition = 0;
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        // The position stays 0, which counts as the top, when the manager is not a
                        // LinearLayoutManager or has no items. Otherwise the first fully visible
                        // item must be item 0.
                        if (layoutManager instanceof LinearLayoutManager && layoutManager.getItemCount() > 0){
                            firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                        }
                        if (firstVisiblePosition == 0) {
                            diffY = ev.getRawY() - interceptDownY;
                            diffX = ev.getRawX() - interceptDownX;
                            if (Math.abs(diffY) > Math.abs(diffX)) {
                                if (!(diffY > 0)) {
                                    float cy = getScrollY();
                                    if (cy < maxScrollY && cy >= 0) {
                                        intercept = true;
                                    }
                                } else {
                                    intercept = true;
                                }
                            }
                        }
                    }
                } else if (!childConsumesTouch) {
                    diffY = ev.getRawY() - interceptDownY;
                    diffX = ev.getRawX() - interceptDownX;
                    if (Math.abs(diffY) > Math.abs(diffX)) {
                        diffY = getScrollY();
                        if (diffY <= maxScrollY && diffY >= 0) {
                            intercept = true;
                        }
                    }
                }

                // While the header is in any state other than hidden, the layout takes every move.
                if (state != HIDDEN_STATE) {
                    intercept = true;
                }

                // Storing the current point makes the next MOVE compare against this one. Example:
                // DOWN at 500, then MOVEs at 510 and 505, give diffY +10 and then -5.
                interceptDownY = ev.getRawY();
                interceptDownX = ev.getRawX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                interceptDownY = -1;
                interceptDownX = -1;
                childConsumesTouch = false;
                break;
        }

        return intercept;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //当宽高模式使用 MATCH_PARENT 调用父类方法通过 setMeasuredDimension()
        //调用 setMeasuredDimension() 设置宽高
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        try {
            // The head view is looked up once and then cached.
            if (headView == null) {
                headView = findViewById(R.id.cll_head_ll);
            }
            if (headView != null) {
                float tab = headView.getHeight();

                // getHeight() is this layout's height from its last layout pass, not from the spec
                // just measured.
                float newVpHeight = getHeight();
                // Runs only when the head's laid-out height changes. Before the first layout it
                // reads 0, equal to the initial headHeight, so nothing is resized. The pager with
                // id cll_vp is set to this layout's height minus the indicator's height, e.g. 1920
                // - 120 = 1800.
                if (headHeight != tab) {
                    headHeight = tab;
                    View viewPager = findViewById(R.id.cll_vp);
                    View indicator = findViewById(R.id.cll_indicator);
                    if (viewPager != null && indicator != null) {
                        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
                        lp.height = (int) (newVpHeight - indicator.getHeight());
                        viewPager.setLayoutParams(lp);
                    }
                }
            }

            // Recomputed on every measure so that a new head or status height takes effect.
            // Exceptions in this block are printed and measuring still completes.
            maxScrollY = headHeight - statusHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Raw Y feeds the scroll step, while local Y feeds the pull distance.
                touchDownY = ev.getRawY();
                lastRawY = ev.getRawY();
                trackVelocity(ev);
                // A pull can begin only when the layout is not scrolled.
                if (getScrollY() == 0 && !pullStarted) {
                    pullStarted = true;
                    pullStartY = (int) ev.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // When a child got the DOWN and this layout took over on a later MOVE, this is the
                // first event seen here, so it seeds the start point and the tracker.
                if (touchDownY == -1) {
                    touchDownY = ev.getRawY();
                    lastRawY = ev.getRawY();
                    trackVelocity(ev);
                } else if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }

                int currentY = (int) ev.getY();
                if (!pullStarted && getScrollY() == 0) {
                    pullStarted = true;
                    pullStartY = currentY;
                }

                // Transitions use d = currentY - pullStartY, divided by 3 with integer division.
                // With headPaddingHeight 60, d = 90 gives RELEASE_STATE and padding 30 - 60 = -30,
                // so half the header shows. d = 180 reaches 60 and switches to PULL_DOWN_STATE
                // with padding 0. d <= 0 returns to HIDDEN_STATE.
                if (state != LOADING_STATE && pullStarted) {       //非刷新中且已触发下拉
                    if (state == PULL_DOWN_STATE) {
                        if ((currentY - pullStartY) / 3 < headPaddingHeight && (currentY - pullStartY) > 0) {
                            state = RELEASE_STATE;
                            applyState();
                        } else if (currentY - pullStartY <= 0) {
                            state = HIDDEN_STATE;
                            applyState();
                        }
                    }

                    if (state == RELEASE_STATE) {
                        if ((currentY - pullStartY) / 3 >= headPaddingHeight) {
                            state = PULL_DOWN_STATE;
                            applyState();
                        } else if (currentY - pullStartY <= 0) {
                            state = HIDDEN_STATE;
                            applyState();
                        }
                    }

                    // Hidden becomes RELEASE as soon as the finger is below the start, so the
                    // padding update below applies in the same event.
                    if (state == HIDDEN_STATE && currentY - pullStartY > 0) {
                        state = RELEASE_STATE;
                        applyState();
                    }

                    if (state == RELEASE_STATE) {
                        headContainer.setPadding(0, (currentY - pullStartY) / 3 - headPaddingHeight, 0, 0);
                        invalidate();
                    }

                    // The padding keeps growing past 0 here, so the header can be pulled beyond
                    // its own height.
                    if (state == PULL_DOWN_STATE) {
                        headContainer.setPadding(0, (currentY - pullStartY) / 3 - headPaddingHeight, 0, 0);
                        invalidate();
                    }
                }

                // Scroll branch, used only when no header pull is showing. The new offset is the
                // old one plus the finger's upward step, lastRawY - rawY.
                if (state == HIDDEN_STATE) {
                    float cy = getScrollY();

                    int toY = (int) (lastRawY - ev.getRawY() + cy);
                    // Inside the range the layout always scrolls. At 0 only an upward finger move
                    // collapses it, and at maxScrollY only a downward move expands it; other moves
                    // at the edges leave the scroll alone.
                    boolean shouldScroll = (cy < maxScrollY) && (cy > 0);
                    if (cy == 0) {
                        if (ev.getRawY() - lastRawY < 0) {
                            shouldScroll = true;
                        }
                    } else if (cy == maxScrollY && ev.getRawY() - lastRawY > 0) {
                        shouldScroll = true;
                    }
                    if (shouldScroll) {
                        // Clamped to [0, maxScrollY]. Example: cy 100, lastRawY 800 and rawY 780
                        // give toY 120, and the listener gets (2, true), or (0, true) once toY
                        // reaches maxScrollY.
                        toY = toY < 0 ? 0 : toY;
                        toY = (int) (toY > maxScrollY ? maxScrollY : (int) toY);
                        scrollTo(0, toY);
                        if (stateListener != null) {
                            if (toY == maxScrollY) {
                                stateListener.onStateChanged(0, true);
                            } else {
                                stateListener.onStateChanged(2, true);
                            }
                        }
                    }
                }

                lastRawY = ev.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Flings apply only to scrolling. A downward fling faster than touchSlop px/s
                // animates to 0, and an upward one animates to maxScrollY; slower releases leave
                // the scroll where it is. Example: scrollY 100, maxScrollY 540 and velocity -900
                // give dy 440, and the listener gets (0, true).
                if (state == HIDDEN_STATE) {
                    int velocityY = computeYVelocity(ev);
                    int scrollY = getScrollY();
                    int dy = 0;
                    if (velocityY > 0 && velocityY > touchSlop) {
                        dy = 0 - scrollY;
                    } else if (velocityY < 0 && velocityY < -touchSlop) {
                        dy = (int) (maxScrollY - scrollY);
                    }

                    if (dy != 0) {
                        scroller.startScroll(0, scrollY, 0, dy, 200);
                        scrollHandler.removeMessages(ScrollHandler.MSG_SCROLL);
                        scrollHandler.sendEmptyMessage(ScrollHandler.MSG_SCROLL);
                        if (stateListener != null) {
                            if (dy > 0) {
                                stateListener.onStateChanged(0, true);
                            } else {
                                stateListener.onStateChanged(2, false);
                            }
                        }
                    }

                }

                // A pull short of the threshold snaps the header back. One past it starts loading
                // and notifies the refresh listener, and LOADING_STATE stays until resetHeader.
                if (state != LOADING_STATE) {
                    if (state == RELEASE_STATE) {
                        state = HIDDEN_STATE;
                        applyState();
                    }

                    if (state == PULL_DOWN_STATE) {
                        state = LOADING_STATE;
                        applyState();
                        notifyRefresh();
                    }
                }

                // Clears the per-gesture fields so the next gesture starts with -1 sentinels and a
                // new tracker.
                touchDownY = -1;
                lastRawY = -1;
                recycleVelocityTracker();
                pullStarted = false;
                break;
        }

        // Returning true, also on DOWN, keeps this layout receiving the rest of the gesture.
        return true;
    }

    public void setTouchBannerListener(BannerTouchListener listener) {
        this.bannerTouchListener = listener;
    }

    /**
     * Called once each time a pull past the threshold is released.
     */
    public static interface RefreshListener {
        void onRefresh();
    }

    /** The name FindActivity uses for RefreshListener. */
    public static interface OnRefreshListener extends RefreshListener {
    }

    /**
     * Receives 0 when the scroll reaches, or is flung to, maxScrollY, and 2 otherwise; up is true
     * except for a downward fling.
     */
    public static interface StateChangeListener {
        void onStateChanged(int state, boolean up);
    }

    /**
     * Posts MSG_SCROLL to itself every 50 ms while the Scroller reports the animation running,
     * moving the layout to each current Y. The layout is held only weakly, so a pending message
     * does not keep a discarded layout alive, and the chain simply stops.
     */
    private static class ScrollHandler extends Handler {

        private static final int MSG_SCROLL = 0;

        private WeakReference<CoordinatorLinearLayout> layoutRef;

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            CoordinatorLinearLayout ga = layoutRef.get();
            if (ga == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SCROLL:
                    if (ga.scroller.computeScrollOffset()) {
                        ga.scrollTo(0, ga.scroller.getCurrY());
                        ga.scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL, 50);
                    }
            }
        }

        private ScrollHandler(CoordinatorLinearLayout layout) {
            layoutRef = new WeakReference<>(layout);
        }
    }

    /**
     * Called on DOWN over the ViewPager with id vp_ads.
     */
    public static interface BannerTouchListener {
        void onTouchBanner();
    }
}
