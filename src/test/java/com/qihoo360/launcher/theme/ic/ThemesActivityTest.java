/*
 * Checks ThemesActivity under Robolectric: the hand-off to a launcher preview activity when one
 * resolves, the preview screen's texts, pages and indicator, paging by drag, fling and dot tap,
 * and five-slot image reuse. It also checks Remove and the launcher-started broadcast. Helpers
 * start the activity, read a page's bitmap and the indicator levels, and replay touch sequences on
 * the page container.
 */
package com.qihoo360.launcher.theme.ic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo360.launcher.theme.gtx.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ThemeInfo;

/**
 * The start, the preview screen and its pages, Remove, the launcher-started broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemesActivityTest {

    private ThemesActivity start() {
        final ThemesActivity activity = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        // Idling after setup lets tests see the screen after the work posted during start has run.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean loaded(ThemesActivity activity, int page) {
        final Drawable drawable = ((ImageView) activity.views.imageContainer.getChildAt(page)).getDrawable();
        // A null drawable or a null bitmap both count as not loaded.
        return drawable != null && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    private static void assertShown(ThemesActivity activity, int page) {
        final MySlideView2 pages = activity.views.imageContainer;
        assertEquals(page, pages.getCurrentPage());
        // For example, page 2 with a viewWidth of 480 and a spacing of 20 must be scrolled to 2 *
        // 500 = 1000.
        assertEquals(page * (pages.viewWidth + pages.getPageSpacing()), pages.getScrollX());
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Exactly one dot, the shown page's, is at level 1; all others are at 0.
            assertEquals(i == page ? 1 : 0,
                    ((ImageView) activity.views.indicator.getChildAt(i)).getDrawable().getLevel());
        }
        assertTrue(loaded(activity, page));
    }

    /**
     * Drags the pages from x to x - distance in the given time, then lets go and lets them settle.
     */
    private static void drag(MySlideView2 pages, int distance, long millis) {
        final long t = SystemClock.uptimeMillis();
        // Touches start at x 250, y 100, move halfway at half the time, then reach the full
        // distance at the full time.
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + millis / 2, MotionEvent.ACTION_MOVE, 250 - distance / 2, 100, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_MOVE, 250 - distance, 100, 0));
        // For slow drags, an extra move 500 ms later at the same point leaves no speed at lift, so
        // the gesture is judged by distance only; quick drags lift while still moving, as a fling.
        if (millis > 200) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + millis + 500, MotionEvent.ACTION_MOVE, 250 - distance, 100, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + millis + (millis > 200 ? 500 : 0), MotionEvent.ACTION_UP,
                250 - distance, 100, 0));
        // Three seconds of looper time let the scroll finish before the page is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void handsOffToTheLaunchersPreview() {
        final ResolveInfo preview = new ResolveInfo();
        preview.activityInfo = new ActivityInfo();
        preview.activityInfo.packageName = "com.example.launcher";
        preview.activityInfo.name = "com.example.launcher.Preview";
        // Registering an activity for the preview_v2 action makes start hand the theme package
        // over in EXTRA_KEY_ID and finish itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.qihoo360.launcher.theme.preview_v2"), preview);

        final ThemesActivity activity = start();

        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.qihoo360.launcher.theme.preview_v2", started.getAction());
        assertEquals(activity.getPackageName(), started.getStringExtra("EXTRA_KEY_ID"));
        assertTrue(started.getBooleanExtra("REMOVE_WHEN_THE_ENTER_IN_CONFIGURATION_DISABLED", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsThePreviewScreen() {
        final ThemesActivity activity = start();

        assertEquals("GTX", ((TextView) activity.findViewById(R.id.theme_name)).getText().toString());
        assertEquals("Theme Studio | 1.2 MB", ((TextView) activity.findViewById(R.id.theme_info)).getText().toString());
        assertEquals(3, activity.views.imageContainer.getChildCount());
        assertEquals(3, activity.views.indicator.getChildCount());
        assertTrue(activity.findViewById(R.id.theme_apply_single).isShown());
        assertTrue(activity.views.removeButton.isShown());
        assertShown(activity, 0);
        // At start, page 0 and its neighbour 1 are loaded, while page 2 is not yet.
        assertTrue(loaded(activity, 1));
        assertFalse(loaded(activity, 2));
    }

    @Test
    public void swipesFlingsAndTapsMoveOnePageAndSettle() {
        final ThemesActivity activity = start();
        final MySlideView2 pages = activity.views.imageContainer;

        drag(pages, 200, 2000);
        assertShown(activity, 1);
        // After moving to page 1, its new neighbour, page 2, is loaded too.
        assertTrue(loaded(activity, 2));

        // A slow 60 px drag is too short and snaps back to page 1.
        drag(pages, 60, 2000);
        assertShown(activity, 1);

        drag(pages, -200, 2000);
        assertShown(activity, 0);

        // A 40 px drag in 40 ms moves a page as a fling, although it is shorter than the 60 px
        // that snapped back.
        drag(pages, 40, 40);
        assertShown(activity, 1);

        drag(pages, -40, 40);
        assertShown(activity, 0);

        // Tapping dot 2 scrolls straight to page 2, skipping page 1.
        activity.views.indicator.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertShown(activity, 2);
    }

    /**
     * Seven pages share five image slots at position mod 5. Showing page 5 reuses the slot of page
     * 0, since 5 mod 5 = 0, and clears page 0's bitmap while page 1 keeps its own.
     */
    @Test
    public void previewRingReusesSlotPositionModFive() {
        final ThemesActivity activity = start();
        final List<String> seven = Arrays.asList("previews/preview1.png", "previews/preview2.png",
                "previews/preview3.png", "previews/preview1.png", "previews/preview2.png", "previews/preview3.png",
                "previews/preview1.png");
        activity.config = new ThemeInfo(activity, activity.getPackageName()) {
            @Override
            public List getPreviewImages() {
                return seven;
            }
        };
        activity.buildPages();

        activity.showPreview(0);
        activity.showPreview(1);
        assertTrue(loaded(activity, 0));
        activity.showPreview(5);
        assertTrue(loaded(activity, 5));
        assertFalse(loaded(activity, 0));
        assertTrue(loaded(activity, 1));
    }

    @Test
    public void noPreviewListOrAMissingPreviewShowsNoImage() {
        final ThemesActivity activity = start();
        // The array cell lets the anonymous subclass return whatever list the test swaps in
        // between builds.
        final List[] previews = {null};
        activity.config = new ThemeInfo(activity, activity.getPackageName()) {
            @Override
            public List getPreviewImages() {
                return previews[0];
            }
        };
        activity.buildPages();
        activity.setupIndicator();
        // A null preview list builds no pages and no dots.
        assertEquals(0, activity.views.indicator.getChildCount());

        previews[0] = Arrays.asList("previews/missing.png");
        activity.buildPages();
        activity.setupIndicator();
        activity.showPreview(0);
        assertEquals(1, activity.views.indicator.getChildCount());
        // A listed asset that doesn't exist still gets a page and a dot, but no bitmap.
        assertFalse(loaded(activity, 0));
    }

    @Test
    public void indicatorSelectionRules() {
        final ThemesActivity activity = start();
        final ScreenIndicator indicator = activity.views.indicator;
        final int[] told = {-1};
        // A selected index outside 0 to 2, whether -1 or 5, leaves every dot at level 0.
        for (int none : new int[] {-1, 5}) {
            indicator.setup(3, none, value -> told[0] = value);
            for (int i = 0; i < 3; i++) {
                assertEquals(0, ((ImageView) indicator.getChildAt(i)).getDrawable().getLevel());
            }
        }
        // selectItem with 3 or -1 changes nothing, so dot 0 stays at level 0.
        indicator.selectItem(3);
        indicator.selectItem(-1);
        assertEquals(0, ((ImageView) indicator.getChildAt(0)).getDrawable().getLevel());
        indicator.selectItem(1);
        assertEquals(1, ((ImageView) indicator.getChildAt(1)).getDrawable().getLevel());

        indicator.getChildAt(1).performClick();
        // Clicking the dot that is already selected doesn't call the listener, so told keeps -1;
        // dot 2 then reports 2.
        assertEquals(-1, told[0]);
        indicator.getChildAt(2).performClick();
        assertEquals(2, told[0]);
    }

    @Test
    public void removeAsksThenOpensTheUninstallScreen() {
        final ThemesActivity activity = start();

        activity.findViewById(R.id.theme_remove).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.theme_confirm_remove), shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog and starts nothing; the positive button
        // starts ACTION_DELETE on package:<own package> for a result.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.theme_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent uninstall = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + activity.getPackageName(), uninstall.getDataString());
    }

    @Test
    public void launcherStartedBroadcastClearsTheInstallTime() {
        final Context context = RuntimeEnvironment.getApplication();
        final String prefs = "launcher_theme_gtx_preferences";
        // A nonzero time is stored first so that the reset to -1 shows.
        context.getSharedPreferences(prefs, 0).edit().putLong("time", 1234L).commit();

        context.sendBroadcast(new Intent("com.android.launcher.theme.action.launcher_started"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1L, context.getSharedPreferences(prefs, 0).getLong("time", 0));
        // get(0) throws when no receiver is declared for the action, so the test also checks that
        // a receiver is registered.
        assertNotNull(context.getPackageManager().queryBroadcastReceivers(
                new Intent("com.android.launcher.theme.action.launcher_started"), 0).get(0));
    }
}
