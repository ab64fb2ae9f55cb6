/*
 * Callback for page changes and scroll offsets reported by a MySlideView2.
 */
package unnamed;

import com.qihoo360.launcher.theme.ic.MySlideView2;

public interface PageSelectionCallback {

    void onPageChanged(MySlideView2 v, int whichPage);

    void onPageScrolled(MySlideView2 v, int offset, int offsetPixels);
}
