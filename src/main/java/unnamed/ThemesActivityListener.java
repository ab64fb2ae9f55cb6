/*
 * Forwards a selected position to the activity, first to its views' change callback and then to
 * navigateTo for that position.
 */
package unnamed;

import com.qihoo360.launcher.theme.ic.ThemesActivity;

public class ThemesActivityListener implements IntCallback {
    final ThemesActivity activity;

    public ThemesActivityListener(ThemesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int position) {
        activity.views.callback.onChanged(position);
        ThemesActivity.navigateTo(activity, position);
    }

}
