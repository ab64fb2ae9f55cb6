package unnamed;

import com.qihoo360.launcher.theme.ic.MySlideView2;

/**
 * Told of a MySlideView2's scroll state and of each page that becomes current while it scrolls.
 */
public interface OnSlideListener {

    void onSlideStateChanged(MySlideView2 slideView, int state);

    /**
     * MySlideView2 passes 4 as state. position is the page that has just become current.
     */
    void onSlideScrolled(MySlideView2 slideView, int state, int position);
}
