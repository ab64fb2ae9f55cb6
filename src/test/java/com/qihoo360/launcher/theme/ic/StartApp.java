/*
 * Starts ThemesActivity through its lifecycle under Robolectric, prints a flat listing of the
 * visible views, and saves a PNG of the whole window to target/screen.png. NATIVE graphics mode
 * makes Canvas drawing produce real pixels for the screenshot.
 */
package com.qihoo360.launcher.theme.ic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: ThemesActivity through its real lifecycle under Robolectric.
 * Prints what the screen shows and saves a screenshot to target/screen.png. Run it with
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final ThemesActivity activity = Robolectric.buildActivity(ThemesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(root, "  ");
        // The bitmap takes the decor view's laid-out size, which setup() and the idle have
        // produced; a zero width or height would make createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored for lossless PNG; try-with-resources closes the file even if
            // compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE is skipped along with all its children. A MySlideView2 prints its
     * page count and its 1-based current page, and its children are not walked. Other ViewGroups
     * pass the same indent to their children, so the output is one flat list.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof MySlideView2) {
            final MySlideView2 pages = (MySlideView2) view;
            System.out.println(indent + "pages: " + pages.getChildCount() + ", shown: " + (pages.getCurrentPage() + 1));
        } else if (view instanceof ScreenIndicator) {
            System.out.println(indent + "indicator: " + ((ViewGroup) view).getChildCount() + " dots");
        }
        if (view instanceof ViewGroup && !(view instanceof MySlideView2)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
