/*
 * Drives an animated horizontal scroll of a slide view, one step per posted frame. smoothScrollBy
 * starts a linear Scroller and posts this runnable; each run moves the view's contents by the
 * distance covered since the last frame and reposts itself until the animation ends or
 * scrollContents returns true. It then hands off to a second scroller for an automatic slide,
 * starts the next pending slide, or resets the view's scroll state.
 */
package unnamed;

import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.qihoo360.launcher.theme.ic.MySlideView2;

public class SlideScroller implements Runnable {

    private final Scroller scroller;

    private int startX;

    private int velocity;

    final MySlideView2 view;

    public SlideScroller(MySlideView2 view) {
        this.view = view;
        scroller = new Scroller(view.getContext(), new LinearInterpolator());
    }

    public void smoothScrollBy(int scrollDistance, int scrollDuration) {
        // A negative distance starts at Integer.MAX_VALUE and a positive one at 0, so startX minus
        // currX comes out positive for negative distances and negative for positive ones.
        startX = scrollDistance < 0 ? Integer.MAX_VALUE : 0;

        scroller.startScroll(startX, 0, scrollDistance, 0, scrollDuration);

        // run acts only in state 4, so this must be set before the first post.
        MySlideView2.setScrollState(view, 4);
        view.post(this);
    }

    private void finishScroll() {
        // With state -1, a frame that is still pending does nothing in run, and removeCallbacks
        // drops any queued one.
        MySlideView2.setScrollState(view, -1);
        view.onScrollStateChanged(0);
        view.removeCallbacks(this);
    }

    private void scheduleNext() {
        if (MySlideView2.getPendingSlides(view) != 0) {
            MySlideView2.slideNext(view);
        } else {
            finishScroll();
        }
    }

    @Override
    public void run() {
        switch (MySlideView2.getScrollState(view)) {

            case 4: {
                boolean more = scroller.computeScrollOffset();
                final int x = scroller.getCurrX();
                final int delta = startX - x;
                // The step is clamped to one less than the content width; with width 500 and 10 px
                // padding on each side, a delta of 600 becomes 479.
                final int offset = delta > 0
                        ? Math.min((view.getWidth() - view.getPaddingRight() - view.getPaddingLeft() - 1), delta)
                        : Math.max(-(view.getWidth() - view.getPaddingRight() - view.getPaddingLeft() - 1), delta);

                boolean horizontalScrolled = view.scrollContents(-offset, 0);

                if (more && !horizontalScrolled) {
                    view.invalidate();
                    startX = x;
                    view.post(this);
                } else if (horizontalScrolled) {
                    if (MySlideView2.isAutoSlideEnabled(view) && MySlideView2.canAutoSlide(view)) {
                        final int outsideAreaIndex = MySlideView2.getOutsideAreaIndex(view);
                        // Scales velocity by the fraction of the duration still left; for velocity
                        // 1000, duration 400 and 100 ms passed, the result is 750.
                        final int swipeVelocity = velocity * (scroller.getDuration() - scroller.timePassed()) / scroller.getDuration();

                        if (MySlideView2.getSlideScroller2(view) == null) {
                            MySlideView2.setSlideScroller2(view, new SlideScroller2(view));
                        }

                        if (outsideAreaIndex != 0) {
                            MySlideView2.getSlideScroller2(view).startSlide(swipeVelocity,
                                    (view.getWidth() - view.getPaddingRight() - view.getPaddingLeft() - 1) / 2,
                                    outsideAreaIndex);
                        } else {
                            scheduleNext();
                        }
                    } else {
                        scheduleNext();
                    }
                } else {
                    scheduleNext();
                }
                break;
            }
        }// end switch
    }
}
