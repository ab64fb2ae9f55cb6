package unnamed;

import com.qihoo360.launcher.theme.ic.MySlideView2;

/**
 * Carries an auto-slide on past the point where SlideScroller stopped, then settles the view.
 */
public class SlideScroller2 {
    private final MySlideView2 view;

    public SlideScroller2(MySlideView2 view) {
        this.view = view;
    }

    /**
     * Moves the view by distance toward the side outsideAreaIndex names (-1 left, 1 right).
     */
    public void startSlide(int velocity, int distance, int outsideAreaIndex) {
        // With outsideAreaIndex 0 the view does not move and only settles.
        view.scrollContents(outsideAreaIndex * distance, 0);
        // Settles on the page that is current after the move.
        view.settle(0);
    }
}
