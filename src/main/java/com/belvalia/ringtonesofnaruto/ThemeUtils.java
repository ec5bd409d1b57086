/*
 * Resolves theme attributes to resource ids and colours, and builds a copy of a context's theme
 * with a style applied over it; getAccentColor and getIconColor then read their colours from such
 * a theme.
 */
package com.belvalia.ringtonesofnaruto;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and references from themes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource (e.g. a style) that attr of the context's theme refers to, or 0. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to its end; an attribute the
        // theme does not resolve gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context's theme with the style themeRes laid over it (e.g. the toolbar's theme). */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's own theme unchanged; applyStyle with force true then
        // lets the style's values replace ones the copy already holds.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour: what stands out on the toolbar. */
    public static int getAccentColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour (for icons), or fallback. */
    public static int getIconColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour attr of the context's theme, or -1 when the theme has none. */
    public static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // The attribute array has one entry, so the value sits at index 0; a colour state list
        // yields its default colour, and a missing value gives fallback.
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the array is given back even when getColor throws.
            a.recycle();
        }
    }
}
