/*
 * Runs a linear fling of a MySlideView2 over a given distance, one step per posted run. Each run
 * advances the Scroller and scrolls the view by the change since the last step, reposting until
 * the scroller ends. It then resets the animator state to -1 and settles the view. A run that
 * finds the state no longer 4 stops without doing either.
 */
package unnamed;

import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.qihoo360.launcher.theme.ic.MySlideView2;

public class ScrollAnimator implements Runnable {
    final MySlideView2 view;

    private Scroller scroller;

    private int endX;

    public ScrollAnimator(MySlideView2 view) {
        this.view = view;
        scroller = new Scroller(view.getContext(), new LinearInterpolator());
    }

    public void fling(int distance) {
        int duration = Math.abs(distance) * MySlideView2.getDurationPerPixel(view) + MySlideView2.getBaseDuration(view);
        int startX = distance < 0 ? Integer.MAX_VALUE : 0;
        endX = startX;
        MySlideView2.setAnimatorState(view, 4);
        scroller.startScroll(startX, 0, distance, 0, duration);
        view.post(this);
    }

    private void finish() {
        MySlideView2.setAnimatorState(view, -1);
        view.settle(0);
    }

    @Override
    public void run() {
        if (MySlideView2.getAnimatorState(view) == 4) {
            if (view.getChildCount() == 0) {
                finish();
            } else {
                boolean more = scroller.computeScrollOffset();
                int newX = scroller.getCurrX();
                // delta is the previous x minus the new x, so scrolling by -delta applies this
                // step's advance; e.g. x moving from 0 to 30 scrolls by 30.
                int delta = endX - newX;

                view.scrollByOffset(-delta, 0);
                view.invalidate();

                if (more) {
                    endX = newX;
                    view.post(this);
                } else {
                    finish();
                }
            }
        }
    }
}
