package com.qihoo360.launcher.theme.ic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import unnamed.OnSlideListener;
import unnamed.ScrollAnimator;
import unnamed.ScrollState;
import unnamed.SlideScroller;
import unnamed.SlideScroller2;

/**
 * Horizontal pager: each child is a page one view-width wide, getPageSpacing() apart. A drag moves
 * the pages with the finger; on release a fling goes one page its way, else the view settles on
 * the current page. A page becomes current when the view's edge passes ScrollState's bound, and
 * the listener is told of it.
 */
public class MySlideView2 extends ViewGroup {
    /**
     * Width of one page; the page pitch is viewWidth + pageSpacing. Set on each layout.
     */
    public int viewWidth = 0;

    /**
     * Scroll x at which the current page starts: currentPage * (viewWidth + pageSpacing).
     */
    public int currentPageLeft = 0;

    private int currentPage = 0;

    private final int pageSpacing = 20;

    /**
     * 4 while ScrollAnimator flings, -1 otherwise.
     */
    private int animatorState = -1;

    /**
     * 4 while SlideScroller slides, -1 otherwise.
     */
    private int scrollState = -1;

    /**
     * Pages still to slide, one at a time: negative to the left.
     */
    private int pendingSlides = 0;

    /**
     * -1 or 1 when the last scroll was stopped at the left or right end, 0 otherwise.
     */
    private int outsideAreaIndex = 0;

    private SlideScroller2 slideScroller2;

    private final ScrollAnimator animator = new ScrollAnimator(this);

    private final SlideScroller scroller = new SlideScroller(this);

    private OnSlideListener listener;

    private VelocityTracker velocityTracker;

    private float lastX;

    private int touchStartPage;

    private final int minFlingVelocity;

    public MySlideView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public static int getAnimatorState(MySlideView2 view) {
        return view.animatorState;
    }

    public static void setAnimatorState(MySlideView2 view, int state) {
        view.animatorState = state;
    }

    public static int getScrollState(MySlideView2 view) {
        return view.scrollState;
    }

    public static void setScrollState(MySlideView2 view, int state) {
        view.scrollState = state;
    }

    public static int getDurationPerPixel(MySlideView2 view) {
        return 1;
    }

    public static int getBaseDuration(MySlideView2 view) {
        return 100;
    }

    public static int getPendingSlides(MySlideView2 view) {
        return view.pendingSlides;
    }

    public static void slideNext(MySlideView2 view) {
        // Moves one page toward zero pending slides. With 3 pending, step is 1 and 2 stay pending;
        // with 0 pending it settles on the current page.
        final int step = Integer.signum(view.pendingSlides);
        view.pendingSlides -= step;
        view.settle(step);
    }

    /**
     * Nothing in the app turns auto-slide on.
     */
    public static boolean isAutoSlideEnabled(MySlideView2 view) {
        return false;
    }

    public static boolean canAutoSlide(MySlideView2 view) {
        return view.getChildCount() > 1;
    }

    public static int getOutsideAreaIndex(MySlideView2 view) {
        return view.outsideAreaIndex;
    }

    public static SlideScroller2 getSlideScroller2(MySlideView2 view) {
        return view.slideScroller2;
    }

    public static void setSlideScroller2(MySlideView2 view, SlideScroller2 slideScroller2) {
        view.slideScroller2 = slideScroller2;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        this.listener = listener;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageSpacing() {
        return pageSpacing;
    }

    /**
     * Slides page by page to the given page.
     */
    public void onChanged(int page) {
        // From page 1 to page 4, 3 slides are pending and each goes one page.
        pendingSlides = page - currentPage;
        slideNext(this);
    }

    /**
     * Slides to the current page moved by pageDelta.
     */
    public void settle(int pageDelta) {
        final int distance = distanceToPage(currentPage + pageDelta);
        // Duration grows with distance: 300 px takes 300 * 1 + 100 = 400.
        scroller.smoothScrollBy(distance, Math.abs(distance) * getDurationPerPixel(this) + getBaseDuration(this));
    }

    /**
     * How far the view scrolls to show the page, kept within the pages.
     */
    private int distanceToPage(int page) {
        // Clamped to the pages. With no children, min gives -1 and max makes it 0, so target is
        // page 0.
        final int target = Math.max(0, Math.min(getChildCount() - 1, page));
        // With viewWidth 480, page 2 starts at 2 * 500 = 1000, so the distance is 1000 - scrollX.
        return target * (viewWidth + pageSpacing) - getScrollX();
    }

    public void scrollByOffset(int dx, int dy) {
        scrollContents(dx, dy);
    }

    /**
     * Scrolls by dx within the pages; returns true when an end stopped it short.
     */
    public boolean scrollContents(int dx, int dy) {
        // Scroll range ends at the left edge of the last page. With no children it is 0.
        final int max = Math.max(0, (getChildCount() - 1) * (viewWidth + pageSpacing));
        final int wanted = getScrollX() + dx;
        final int x = Math.max(0, Math.min(max, wanted));
        // Sign of the overshoot: wanted -30 clamps to 0 and gives -1, and a scroll inside the
        // range gives 0.
        outsideAreaIndex = Integer.signum(wanted - x);
        scrollTo(x, 0);
        updateCurrentPage();
        return x != wanted;
    }

    private void updateCurrentPage() {
        // A new ScrollState is read after each step. One large scroll can cross several bounds, so
        // currentPage moves one page at a time and the listener hears of each page.
        while (true) {
            final ScrollState state = new ScrollState(this);
            final int step = getScrollX() + viewWidth > state.nextBound ? 1
                    : getScrollX() < state.prevBound ? -1 : 0;
            if (step == 0) {
                return;
            }
            currentPage += step;
            currentPageLeft = currentPage * (viewWidth + pageSpacing);
            if (listener != null) {
                listener.onSlideScrolled(this, 4, currentPage);
            }
        }
    }

    public void onScrollStateChanged(int state) {
        if (listener != null) {
            listener.onSlideStateChanged(this, state);
        }
    }

    /**
     * Empties the view and returns to page 0.
     */
    public void reset() {
        animatorState = -1;
        scrollState = -1;
        pendingSlides = 0;
        removeAllViews();
        scrollTo(0, 0);
        currentPage = 0;
        currentPageLeft = 0;
    }

    /**
     * The scroll helpers post their next step here: it runs on the next animation frame.
     */
    @Override
    public boolean post(Runnable action) {
        // postOnAnimation returns nothing, so this always reports the action as queued.
        postOnAnimation(action);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any fling or slide and drops pending slides, so the finger
                // takes over.
                animatorState = -1;
                scrollState = -1;
                pendingSlides = 0;
                // A fling on release is measured from this page, not from the page the drag
                // reached.
                touchStartPage = currentPage;
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Finger moving left gives a positive dx, which scrolls toward later pages.
                scrollContents((int) (lastX - event.getX()), 0);
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second, the same unit as the scaled minimum fling
                // velocity.
                velocityTracker.computeCurrentVelocity(1000);
                final int velocity = (int) velocityTracker.getXVelocity();
                // Recycled and cleared so the next touch obtains a fresh tracker.
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > minFlingVelocity) {
                    // Negative velocity (finger moving left) goes to touchStartPage + 1, positive
                    // to touchStartPage - 1. The target is clamped to the pages.
                    animator.fling(distanceToPage(touchStartPage - Integer.signum(velocity)));
                } else {
                    settle(0);
                }
                break;
            default:
                break;
        }
        // Every event is consumed, so the MOVE and UP events that follow DOWN reach this view.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Each child is measured at exactly the view's size, one page each.
        final int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        viewWidth = r - l;
        // Recomputed because viewWidth may change with the new layout.
        currentPageLeft = currentPage * (viewWidth + pageSpacing);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // With width 480 and spacing 20, pages start at 0, 500, 1000.
            final int left = i * (viewWidth + pageSpacing);
            child.layout(left, 0, left + viewWidth, b - t);
        }
    }
}
