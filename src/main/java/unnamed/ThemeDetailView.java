/*
 * Looks up the preview screen's views in the activity once and keeps them in final fields, then
 * wires the buttons' clicks and the pager's page changes back to the activity.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.qihoo360.launcher.theme.gtx.R;
import com.qihoo360.launcher.theme.ic.MySlideView2;
import com.qihoo360.launcher.theme.ic.ScreenIndicator;
import com.qihoo360.launcher.theme.ic.ThemesActivity;

/**
 * The views of R.layout.theme_preview, bound to the activity.
 */
public class ThemeDetailView {
    public final TextView nameView;

    public final TextView infoView;

    public final ScreenIndicator indicator;

    public final MySlideView2 imageContainer;

    public final View removeButton;

    /**
     * Told of the page picked on the indicator; it moves the pager there.
     */
    public final MySlideView2 callback;

    /**
     * The activity must already show the theme_preview layout: a view that findViewById can't find
     * makes these calls fail.
     */
    public ThemeDetailView(ThemesActivity activity) {
        nameView = (TextView) activity.findViewById(R.id.theme_name);
        infoView = (TextView) activity.findViewById(R.id.theme_info);
        indicator = (ScreenIndicator) activity.findViewById(R.id.theme_indicator);
        imageContainer = (MySlideView2) activity.findViewById(R.id.theme_pages);
        removeButton = activity.findViewById(R.id.theme_remove);
        // The same object as imageContainer, reached under a second name.
        callback = imageContainer;

        activity.findViewById(R.id.theme_apply_single).setOnClickListener(activity);
        removeButton.setOnClickListener(activity);
        // The activity is the slide listener too, so it hears of each page that becomes current.
        imageContainer.setOnSlideListener(activity);
    }
}
