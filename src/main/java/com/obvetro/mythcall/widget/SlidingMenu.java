/*
 * Hosts a content view with an optional left and right menu, and lets the user drag the content
 * sideways to uncover a menu using a ViewDragHelper. Touches pass through onInterceptTouchEvent,
 * which decides when to take over, and then onTouchEvent feeds them to the helper. The helper's
 * callback keeps the content within bounds, lays out the menus, scales and fades the visible menu,
 * and updates the shared status field while notifying the listener. openLeftMenu, openRightMenu
 * and closeMenu animate the content with smoothSlideViewTo, and computeScroll advances that
 * animation frame by frame. setMenuViews must supply a non-null content view before the first
 * measure pass, because onMeasure reads it directly.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.obvetro.mythcall.utils.ColorUtils;

public class SlidingMenu extends FrameLayout {
    private ViewDragHelper dragHelper;
    private View contentView, leftMenu, rightMenu;
    /**
     * slideRange is copied from menuWidth in onMeasure and is the farthest the content may move
     * either way. shadeColor is the color the background blends toward as a menu opens.
     */
    private int slideRange, menuWidth, menuHeight, contentWidth, shadeColor;
    /**
     * lastX and lastY hold the previous event's position, used to work out the per-move delta.
     * downX and downY hold the ACTION_DOWN point, used to test which child lies under the finger.
     */
    private int lastX, lastY, downX, downY;
    /**
     * The field is public and is also written by the drag callback, so its value can change
     * mid-gesture.
     */
    public Status status = Status.Close;
    private OnDragStatusChangeListener dragListener;
    /**
     * 菜单状态
     */
    public enum Status {
        LeftOpen, RightOpen, Close
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers run before this point in the constructor, so dragCallback is already
        // set when the helper is created.
        initDragHelper();
    }

    private ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public int getViewHorizontalDragRange(View child) {
            // 动画执行的范围
            return menuWidth;
        }

        // Picks where the content settles when the finger lifts. A horizontal fling faster than
        // 900 px/s opens or closes a menu; otherwise the content's position decides. Example:
        // closed, slideRange 480, released at left 300 with xvel 0. Since 300 > 240, the left menu
        // opens.
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            int left = contentView.getLeft();
            if (status == Status.Close) {
                // 1、判断左
                if ((xvel > 900 && Math.abs(xvel) > Math.abs(yvel)) || (left > slideRange / 2 && xvel >= 0)) {
                    // 打开左menu
                    if (leftMenu != null) {
                        // The listener is told here because openLeftMenu sets status to LeftOpen
                        // at once, so onViewPositionChanged will not report the opening again when
                        // the content arrives.
                        if (dragListener != null) dragListener.onLeftOpened();
                        openLeftMenu();
                    } else {
                        // With no left menu, a rightward release just settles the content back to
                        // 0.
                        closeMenu();
                    }
                }
                // 2、判断右
                else if ((xvel < -900 && Math.abs(xvel) > Math.abs(yvel)) || (left < -slideRange / 2 && xvel <= 0)) {
                    // 打开右menu
                    if (rightMenu != null) {
                        if (dragListener != null) dragListener.onRightOpened();
                        openRightMenu();
                    }
                } else {
                    // 3、关闭状态
                    closeMenu();
                }
            } else if (status == Status.LeftOpen) {
                // 1、判断关
                if ((xvel < -900 && Math.abs(xvel) > Math.abs(yvel)) || (left < slideRange / 2 && xvel <= 0)) {
                    // 关闭menu
                    if (dragListener != null) dragListener.onClose();
                    // closeMenu sets status to Close right away, so this is the only onClose sent
                    // for this release.
                    closeMenu();
                } else {
                    // 2、打开状态
                    openLeftMenu();
                }
            } else if (status == Status.RightOpen) {
                // 1、判断关
                if ((xvel > 900 && Math.abs(xvel) > Math.abs(yvel)) || (left > -slideRange / 2 && xvel >= 0)) {
                    // 关闭menu
                    if (dragListener != null) dragListener.onClose();
                    closeMenu();
                } else {
                    // 2、打开状态
                    openRightMenu();
                }
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            super.onViewCaptured(capturedChild, activePointerId);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            int contentLeft = contentView.getLeft();
            // A menu was dragged and the move is mostly horizontal. The content is laid out at the
            // clamped distance, and the dragged side's menu is placed open.
            if ((changedView == rightMenu || changedView == leftMenu) && Math.abs(dx) > Math.abs(dy)) {
                // 处理事件
                int leftBoundary = leftMenu != null ? slideRange : 0;
                int rightBoundary = rightMenu != null ? -slideRange : 0;
                // For the right menu, the offset includes contentWidth minus menuWidth before
                // clamping to the boundaries below.
                int distance = contentLeft + (changedView == rightMenu ? (dx + contentWidth - menuWidth) : dx);
                if (distance < rightBoundary) distance = rightBoundary;
                else if (distance > leftBoundary) distance = leftBoundary;
                contentView.layout(distance, 0, distance + contentWidth, contentView.getBottom());
                if (changedView == rightMenu) {
                    layoutMenus(false, true);
                } else {
                    layoutMenus(true, false);
                }
            } else {
                // 处理内容部分事件
                int leftBoundary = leftMenu != null ? slideRange : 0;
                int rightBoundary = rightMenu != null ? -slideRange : 0;
                int distance = contentLeft + dx;
                if (distance < rightBoundary) distance = rightBoundary;
                else if (distance > leftBoundary) distance = leftBoundary;
                if (distance > 0) {
                    layoutMenus(true, false);
                } else {
                    layoutMenus(false, true);
                }
            }
            // 根据移动的百分比，设置menu view的动画效果
            int activePercent = contentView.getLeft();
            // The open fraction is the content's absolute offset over slideRange: 0 when closed, 1
            // when fully open. Example: left -240 with slideRange 480 gives 0.5.
            float percent = (float) (activePercent >= 0 ? activePercent : -activePercent) / slideRange;
            applyScale(percent);
            // 定义打开/关闭事件
            if (contentView.getLeft() == 0 && status != Status.Close) {
                status = Status.Close;
                if (dragListener != null) dragListener.onClose();
            } else if (contentView.getLeft() == slideRange && status != Status.LeftOpen) {
                status = Status.LeftOpen;
                if (dragListener != null) dragListener.onLeftOpened();
            } else if (contentView.getLeft() == -slideRange && status != Status.RightOpen) {
                status = Status.RightOpen;
                if (dragListener != null) dragListener.onRightOpened();
            } else {
                if (contentView.getLeft() > 0 && dragListener != null) {
                    dragListener.onLeftDrag(percent);
                } else if (contentView.getLeft() < 0 && dragListener != null) {
                    dragListener.onRightDrag(percent);
                }
            }
        }

        // At percent 0 a menu is half size, transparent and shifted half the slide range outward;
        // at 1 it is full size, opaque and unshifted. Example: slideRange 480 and percent 0.5 give
        // scale 0.75 and left translation -120. Offsets of zero or less, or a missing left menu,
        // fall to the right-menu branch.
        private void applyScale(float percent) {
            if (contentView.getLeft() > 0 && leftMenu != null) {
                leftMenu.setScaleX(0.5f + 0.5f * percent);
                leftMenu.setScaleY(0.5f + 0.5f * percent);
                leftMenu.setTranslationX(-slideRange / 2 + (slideRange / 2) * percent);
                leftMenu.setAlpha(percent);
            } else if (rightMenu != null) {
                rightMenu.setScaleX(0.5f + 0.5f * percent);
                rightMenu.setScaleY(0.5f + 0.5f * percent);
                rightMenu.setTranslationX((slideRange / 2) - (slideRange / 2) * percent);
                rightMenu.setAlpha(percent);
            }
            // The background is blended by percent between black and shadeColor.
            int shade = ColorUtils.interpolateColor(percent, Color.BLACK, shadeColor);
            setBackgroundColor(shade);
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the three registered views can be dragged; other children are ignored.
            return child == leftMenu || child == contentView || child == rightMenu;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // The content is limited to [-slideRange, slideRange], and a side with no menu is
            // pinned to 0. Example: only a left menu and slideRange 480 give the range [0, 480].
            if (child == contentView) {
                int leftBoundary = leftMenu != null ? slideRange : 0;
                int rightBoundary = rightMenu != null ? -slideRange : 0;
                if (left < rightBoundary) left = rightBoundary;
                else if (left > leftBoundary) left = leftBoundary;
            } else if (child == leftMenu) {
                // Dragging a menu moves the content by dx instead, and the menu's own left is
                // returned as 0.
                contentView.layout(contentView.getLeft() + dx, 0, contentView.getRight() + dx, contentView.getBottom());
                layoutMenus(true, false);
                left = 0;
            } else if (child == rightMenu) {
                contentView.layout(contentView.getLeft() + dx, 0, contentView.getRight() + dx, contentView.getBottom());
                layoutMenus(false, true);
                left = 0;
            }
            return left;
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With fewer than two children this throws IllegalStateException.
        if (getChildCount() < 2) {
            throw new IllegalStateException("Your layout must has at least 2 children or more!");
        }
        shadeColor = Color.BLACK;
        setBackgroundColor(Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        contentWidth = contentView.getMeasuredWidth();
        if (leftMenu != null) {
            // A menu is two thirds of the content width, so 720 px gives 480. With both menus, the
            // height is taken from the right one. With neither, menuWidth keeps its earlier value,
            // which starts at 0.
            menuWidth = (int) (contentWidth / 3f * 2);
            menuHeight = leftMenu.getMeasuredHeight();
        }
        if (rightMenu != null) {
            menuWidth = (int) (contentWidth / 3f * 2);
            menuHeight = rightMenu.getMeasuredHeight();
        }
        slideRange = menuWidth;
        // The menus are placed again to match the current status, since measuring may change the
        // widths.
        layoutMenus(status == Status.LeftOpen, status == Status.RightOpen);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout first places every child normally. The menus are then moved, and the content
        // is shifted by menuWidth when a menu is open, so an open menu survives a relayout.
        super.onLayout(changed, left, top, right, bottom);
        boolean isLeftOpen = status == Status.LeftOpen, rightOpen = status == Status.RightOpen;
        layoutMenus(isLeftOpen, rightOpen);
        if (isLeftOpen) {
            // 开 -> 左
            contentView.layout(menuWidth, 0, menuWidth + contentWidth, contentView.getBottom());
        } else if (rightOpen) {
            contentView.layout(-menuWidth, 0, -menuWidth + contentWidth, contentView.getBottom());
        }
    }

    /**
     * An open left menu sits at [0, menuWidth] and a closed one at [-menuWidth, 0]. An open right
     * menu sits at [contentWidth - menuWidth, contentWidth] and a closed one just past the right
     * edge. Example: 720/480 places an open right menu at [240, 720]. A view is laid out only when
     * its bounds differ, which avoids repeated layout calls on every drag frame.
     */
    private void layoutMenus(boolean isLeftOpen, boolean rightOpen) {
        // 1、先摆放左menu
        if (isLeftOpen) {
            // 开 -> 左
            if (leftMenu != null && (leftMenu.getLeft() != 0 || leftMenu.getRight() != menuWidth)) {
                leftMenu.layout(0, 0, menuWidth, menuHeight);
            }
        } else {
            // 关 -> 左
            if (leftMenu != null && (leftMenu.getLeft() != -menuWidth || leftMenu.getRight() != 0)) {
                leftMenu.layout(-menuWidth, 0, 0, menuHeight);
            }
        }

        // 2、再摆放右
        if (rightOpen) {
            if (rightMenu != null && (rightMenu.getLeft() != contentWidth - menuWidth || rightMenu.getRight() != contentWidth)) {
                rightMenu.layout(contentWidth - menuWidth, 0, contentWidth, menuHeight);
            }
        } else {
            if (rightMenu != null && (rightMenu.getLeft() != contentWidth || rightMenu.getRight() != contentWidth + menuWidth)) {
                rightMenu.layout(contentWidth, 0, contentWidth + menuWidth, menuHeight);
            }
        }
    }

    @Override
    public void computeScroll() {
        // Moves the settling view one step and keeps asking for frames until the helper reports it
        // has finished.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void initDragHelper() {
        dragHelper = ViewDragHelper.create(this, dragCallback);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int sx = (int) ev.getX(), sy = (int) ev.getY();
        // While a menu is open, a touch on the content outside either menu is taken over so the
        // helper can drag or close the content.
        if (status != Status.Close && dragHelper.isViewUnder(contentView, sx, sy) && !isTouchInMenu(this, sx, sy)) {
            return true;
        }

        boolean result = false;
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The helper gets the DOWN event here so it knows the starting pointer when later
                // events reach onTouchEvent.
                dragHelper.processTouchEvent(ev);
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = sx - lastX;
                int moveY = sy - lastY;
                boolean childCanScroll = canScroll(this, false, moveX, downX, downY);
                int intentX = Math.abs(moveX), intentY = Math.abs(moveY);
                // A mostly horizontal move is taken over only if no child under the down point can
                // scroll that way and canSlide allows it. canSlide gets -moveX, so a finger moving
                // right asks to slide left.
                if (intentX > intentY) {
                    boolean canSlide = canSlide(-moveX);
                    if (!childCanScroll && canSlide) {
                        return true;
                    } else {
                        result = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                lastX = lastY = 0;
                result = false;
                break;
        }
        // The previous position is updated on every event, including DOWN, so the first MOVE has a
        // valid delta.
        lastX = sx;
        lastY = sy;
        return result;
    }

    /**
     * Walks the children from topmost to bottom, converting the point into each child's space with
     * scroll offsets. Returns true when the point lies in a child whose subtree matches, or when
     * this view's id equals a menu's id.
     */
    protected boolean isTouchInMenu(View group, int sx, int sy) {
        if (group instanceof ViewGroup) {
            ViewGroup p = (ViewGroup) group;
            int scrollX = group.getScrollX(), scrollY = group.getScrollY();
            boolean findResult = false;
            for (int i = p.getChildCount() - 1; i >= 0; i--) {
                View c = p.getChildAt(i);
                int x = sx + scrollX, y = sy + scrollY;
                findResult = isTouchInMenu(c, x - c.getLeft(), y - c.getTop());
                boolean touchIn = x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom();
                if (findResult && touchIn) {
                    return true;
                }
            }
        }
        boolean result = leftMenu != null && group.getId() == leftMenu.getId();
        result = result || (rightMenu != null && group.getId() == rightMenu.getId());
        return result;
    }

    /**
     * Returns true when some child under (x, y) can scroll horizontally against dx, checked
     * recursively in each child's own coordinates. The root call passes checkV false, so the
     * layout itself is never tested.
     */
    protected boolean canScroll(View view, boolean checkV, float dx, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int scrollX = view.getScrollX(), scrollY = view.getScrollY();
            boolean canContinueScroll = false;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                boolean touchIn = x + scrollX >= child.getLeft()
                        && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop()
                        && y + scrollY < child.getBottom();
                canContinueScroll = canScroll(child, true, dx,
                        x + scrollX - child.getLeft(),
                        y + scrollY - child.getTop());
                if (touchIn && canContinueScroll) {
                    return true;
                }
            }
        }
        return checkV && ViewCompat.canScrollHorizontally(view, (int) -dx);
    }

    /**
     * dx is opposite to the finger's movement. A negative dx (finger moving right) may open the
     * left menu or close the right one; zero always gives false.
     */
    public boolean canSlide(int dx) {
        boolean canSlide = false;
        if (dx < 0) {    // 返回左
            if (status == Status.RightOpen) canSlide = rightMenu != null;
            else if (status == Status.Close) canSlide = leftMenu != null;
        } else if (dx > 0) {    // 返回右
            if (status == Status.LeftOpen) canSlide = leftMenu != null;
            else if (status == Status.Close) canSlide = rightMenu != null;
        }
        return canSlide;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the helper, and returning true keeps the rest of the gesture,
        // including MOVE and UP, coming here.
        dragHelper.processTouchEvent(event);
        return true;
    }

    /**
     * Either menu may be null. The views are not added here; tryCaptureView compares against these
     * references, so they must be children of this layout to be dragged.
     */
    public void setMenuViews(View leftView, View contentView, View rightView) {
        this.leftMenu = leftView;
        this.contentView = contentView;
        this.rightMenu = rightView;
    }

    /**
     * 开启左菜单
     */
    public void openLeftMenu() {
        // The left menu is placed in its open spot before the slide, and status changes first so
        // the position callback does not announce the opening again.
        layoutMenus(true, false);
        status = Status.LeftOpen;
        dragHelper.smoothSlideViewTo(contentView, slideRange, 0);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * 打开右菜单
     */
    public void openRightMenu() {
        layoutMenus(false, true);
        status = Status.RightOpen;
        // Sliding to -slideRange uncovers the right menu; the invalidate call starts the
        // computeScroll loop.
        dragHelper.smoothSlideViewTo(contentView, -slideRange, 0);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * 关闭菜单
     */
    public void closeMenu() {
        // The menus are not moved here; onViewPositionChanged repositions them as the content
        // settles toward 0.
        status = Status.Close;
        dragHelper.smoothSlideViewTo(contentView, 0, 0);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setOnDragStatusChangeListener(OnDragStatusChangeListener dragListener) {
        this.dragListener = dragListener;
    }

    public OnDragStatusChangeListener getOnDragStatusChangeListener() {
        return dragListener;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The drag callbacks receive the same fraction that drives the menu animation: the content's
     * absolute offset over slideRange.
     */
    public interface OnDragStatusChangeListener {
        /**
         * 事件：左Menu拖动中
         * @param percent 拖动的百分比，数值在0~1动态变化
         * */
        void onLeftDrag(float percent);
        /**
         * 事件：右Menu拖动中
         * @param percent 拖动的百分比，数值在0~1动态变化
         * */
        void onRightDrag(float percent);
        /**
         * 事件：左Menu被打开
         * */
        void onLeftOpened();
        /**
         * 事件：右Menu被打开
         * */
        void onRightOpened();
        /**
         * 事件：Menu关闭
         * */
        void onClose();
    }
}
