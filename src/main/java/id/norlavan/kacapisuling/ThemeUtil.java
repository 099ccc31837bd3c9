/*
 * Reads colours and resource ids out of Android themes. Lookups run against the context's theme,
 * or against a copy of it with a style laid over it. Every colour read goes through getColor,
 * which takes one attribute and then frees its TypedArray.
 */
package id.norlavan.kacapisuling;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtil {

    /**
     * The resource id the theme attribute points at, 0 when the theme does not set it.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references in the attribute, so resourceId names the final resource
        // rather than another attribute.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /**
     * A new theme: the context's theme with the style applied over it.
     */
    static Resources.Theme getThemeFor(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first keeps its values; applyStyle with force true then lets
        // the style's values replace the ones already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    static int getPrimaryFromTheme(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    static int getSecondaryFromTheme(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    static int getColorAttr(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // A one-element array puts the colour at index 0. The recycle call hands the TypedArray
        // back, so it has to come after the read.
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
