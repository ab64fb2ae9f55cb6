/*
 * Loads a theme package's theme.properties asset into a Properties table once, in the constructor,
 * and answers the name, author, size and preview list from that table on each call. When the asset
 * text is null, the table stays empty and every getter returns null.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The theme's description, read from theme.properties in the theme package's assets.
 */
public class ThemeInfo {
    private final String packageName;

    private final Properties description = new Properties();

    public ThemeInfo(Context context, String packageName) {
        this.packageName = packageName;
        final String text = LauncherUtils.readAssetFromPackage(context, packageName, "theme.properties");
        if (text != null) {
            try {
                description.load(new StringReader(text));
            } catch (IOException ignored) {
            }
        }
    }

    public String getName() {
        return description.getProperty("name");
    }

    public String getAuthor() {
        return description.getProperty("author");
    }

    public String getSize() {
        return description.getProperty("size");
    }

    /**
     * Asset paths in page order, or null when the description lists none.
     */
    public List getPreviewImages() {
        final String previews = description.getProperty("previews");
        // The value is split on commas with no trimming, so "a.png, b.png" gives "a.png" and "
        // b.png". Arrays.asList returns a fixed-size list backed by the split array.
        return previews == null ? null : Arrays.asList(previews.split(","));
    }

    public String getPackageName() {
        return packageName;
    }
}
