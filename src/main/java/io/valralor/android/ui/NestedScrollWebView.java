/*
 * Makes MWWebView a nested-scrolling child, so a nested-scrolling parent can take part in mostly
 * vertical drags. onTouchEvent turns each drag step into a pre-scroll and then a scroll dispatch.
 * It shifts the event by however far the parent moved this view, so the WebView's own scrolling
 * sees steady coordinates. The NestedScrollingChild methods all hand off to one
 * NestedScrollingChildHelper, which holds the enabled flag and the current parent.
 */
package io.valralor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class NestedScrollWebView extends MWWebView implements NestedScrollingChild {

    /**
     * Out-arrays reused on every move. The helper writes into them how far this view moved in its
     * window and how much the parent consumed.
     */
    private final int[] mScrollOffset = new int[2];
    private final int[] mScrollConsumed = new int[2];
    /**
     * The last touch point in view coordinates, with any parent-caused vertical shift subtracted
     * from mLastY.
     */
    private int mLastY;
    private int mLastX;
    /**
     * The total vertical shift caused by the parent during the current gesture. It is added to
     * each event so the WebView sees coordinates as if the view had not moved.
     */
    private int mNestedOffsetY;
    private final NestedScrollingChildHelper mChildHelper;

    /**
     * The helper must exist before setNestedScrollingEnabled, because that override hands off to
     * mChildHelper.
     */
    public NestedScrollWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        int offsetY;
        int action = motionEvent.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
            // Each gesture starts with no accumulated shift.
            this.mNestedOffsetY = 0;
        }
        // Read before offsetLocation, so x and y stay the raw coordinates in view space.
        int x = (int)motionEvent.getX();
        int y = (int)motionEvent.getY();
        motionEvent.offsetLocation(0.0f, this.mNestedOffsetY);
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                this.mLastX = x;
                this.mLastY = y;
                // Only the vertical axis is offered to a parent.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left or up, meaning the content should scroll
                // forward.
                int dx = this.mLastX - x;
                int dy = this.mLastY - y;
                // Only mostly vertical drags are passed to the nested scrolling parent
                if (Math.abs(dx) + 10 > Math.abs(dy)) {
                    offsetY = 0;
                } else {
                    // The parent may consume part of the step first. For example, with dy = 30 and
                    // 12 consumed, 18 remains for the next dispatch.
                    if(dispatchNestedPreScroll(dx, dy, this.mScrollConsumed, this.mScrollOffset)) {
                        offsetY = this.mScrollOffset[1];
                        dx -= this.mScrollConsumed[0];
                        dy -= this.mScrollConsumed[1];
                        motionEvent.offsetLocation(-this.mScrollOffset[0], -this.mScrollOffset[1]);
                        this.mNestedOffsetY += this.mScrollOffset[1];
                    } else {
                        offsetY = 0;
                    }
                    // Offers the remaining dx and dy to the parent as unconsumed. Any further
                    // window shift is added to offsetY and mNestedOffsetY.
                    if(dispatchNestedScroll(0, this.mScrollOffset[1], dx, dy, this.mScrollOffset)) {
                        offsetY += this.mScrollOffset[1];
                        motionEvent.offsetLocation(0.0f, this.mScrollOffset[1]);
                        this.mNestedOffsetY += this.mScrollOffset[1];
                        this.mLastX -= this.mScrollOffset[0];
                        this.mLastY -= this.mScrollOffset[1];
                    }
                }
                this.mLastX = x;
                // The next step is measured from here. For example, y = 500 with offsetY = 20
                // stores 480.
                this.mLastY = y - offsetY;
                break;
        }
        // The event passed on carries the adjusted location, so MWWebView's tracking and the
        // WebView's scrolling both use it.
        return super.onTouchEvent(motionEvent);
    }

    /**
     * This and the methods below hand off unchanged to mChildHelper.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.mChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.mChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

}
