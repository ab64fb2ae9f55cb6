/*
 * Captures, once at construction, the view's scroll position, visible center and current page
 * edges, plus the neighbouring pages' widths and the midpoint bounds between pages.
 */
package unnamed;

import com.qihoo360.launcher.theme.ic.MySlideView2;

public class ScrollState {
    final MySlideView2 view;

    public final int center;

    public final int currentIndex;

    final int currentWidth;

    public final int prevWidth;

    public final int nextWidth;

    public final int currentLeft;

    public final int currentRight;

    public final int currentCenter;

    public final int prevBound;

    public final int nextBound;

    final int scrollX;

    public ScrollState(MySlideView2 view) {
        this.view = view;
        scrollX = view.getScrollX();
        center = scrollX + view.viewWidth / 2;
        currentIndex = view.getCurrentPage();
        currentWidth = currentIndex >= view.getChildCount() ? 0 : view.getChildAt(currentIndex).getWidth();
        // A width of -1 marks a missing neighbour and turns its bound into an extreme that no
        // position can pass.
        prevWidth = currentIndex > 0 ? view.getChildAt(currentIndex - 1).getWidth() : -1;
        nextWidth = currentIndex < view.getChildCount() - 1 ?
                view.getChildAt(currentIndex + 1).getWidth() : -1;
        currentLeft = view.currentPageLeft;
        currentRight = view.currentPageLeft + currentWidth;
        currentCenter = view.currentPageLeft + currentWidth / 2;
        // Example: left 1000, previous width 480 and spacing 20 give 1000-480+240-20 = 740. The
        // next bound with both widths 480 gives 1000+480+240+20 = 1740.
        prevBound = prevWidth < 0 ? Integer.MIN_VALUE :
                view.currentPageLeft - prevWidth + prevWidth / 2 - view.getPageSpacing();
        nextBound = nextWidth < 0 ? Integer.MAX_VALUE :
                view.currentPageLeft + currentWidth + nextWidth / 2 + view.getPageSpacing();
    }
}
