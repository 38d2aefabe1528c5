/*
 * Moves the front child with a ViewDragHelper and keeps it between the closed position and one
 * back-child width to the left. The helper callbacks record the position in offset. onLayout
 * reapplies that offset after each layout pass, and computeScroll drives the settle animations
 * started on release or by closeAnim. isOpen reads the same offset, so it turns true as soon as
 * the front view has moved even one pixel.
 */
package com.elrifen.app.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Swipe-to-reveal row. In the layout the first child holds the action buttons (wrap_content
 * width, layout_gravity right) and the second child is the front view that covers them. Dragging
 * the front view to the left reveals the buttons, at most by the width of the first child.
 */
public class DragView extends FrameLayout {

    private ViewDragHelper dragHelper;

    private View backView;

    private View frontView;

    // Horizontal offset of the front view: 0 closed, -backView width fully open.
    private int offset = 0;

    public DragView(Context context) {
        super(context);
        init();
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the front view can be dragged. Touches on the buttons behind it reach them
                // as normal clicks.
                return child == frontView;
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                // Keeps a scrolling parent from taking the gesture while the row is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A range above zero lets the helper take over horizontal drags that begin on
                // clickable children of the front view.
                return backView.getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // With a back view 120 px wide, a proposed left of -200 becomes -120 and a
                // proposed left of 30 becomes 0, so the row never slides right.
                return Math.max(-backView.getWidth(), Math.min(0, left));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Keeping the current top locks the drag to the horizontal axis.
                return child.getTop();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                offset = left - getPaddingLeft();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // Any leftward fling opens and any rightward fling closes. With no velocity the
                // row opens only past half the width: for a width of 120, an offset of -70 opens
                // and -50 closes. The division is on ints, so a width of 121 gives -60 as the
                // threshold.
                boolean open = xvel < 0 || (xvel == 0 && offset < -backView.getWidth() / 2);
                int left = getPaddingLeft() + (open ? -backView.getWidth() : 0);
                // settleCapturedViewAt only starts the animation. The invalidate makes
                // computeScroll run the following frames.
                dragHelper.settleCapturedViewAt(left, releasedChild.getTop());
                ViewCompat.postInvalidateOnAnimation(DragView.this);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order matters: index 0 must be the buttons and index 1 the front view. A layout
        // with fewer than two children leaves these fields null.
        backView = getChildAt(0);
        frontView = getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A new layout puts the front view back at its place; keep the current drag offset.
        frontView.offsetLeftAndRight(offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view, so the helper sees
        // every move and up event.
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling returns true while the animation still has frames to run, so this view
        // keeps invalidating itself until the front view comes to rest.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public boolean isOpen() {
        return offset < 0;
    }

    /**
     * Slides the front view back over the buttons.
     */
    public void closeAnim() {
        // smoothSlideViewTo returns false when the view is already in place, and then nothing is
        // redrawn.
        if (dragHelper.smoothSlideViewTo(frontView, getPaddingLeft(), frontView.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
