/*
 * Static helpers that read the theme. Each TypedArray is recycled in a finally block, so it is
 * returned even when a read throws.
 */
package com.talvebex.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resource references from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    // The resource an attribute points to, 0 when the theme does not set it.
    static int getResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs false, data holds the attribute's own value, which for a reference
        // attribute is the resource id it names, not that resource's value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    // The color an attribute resolves to, through references; 0 when the theme does not set it.
    static int getAttrColor(Context context, int attr) {
        final TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    static Context getThemedContext(Context context, int themeResId) {
        // Attribute reads through the returned context resolve against themeResId.
        return new ContextThemeWrapper(context, themeResId);
    }

    // The theme's primary text color, the color drawn over the toolbar.
    static int getForegroundColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    // The color with its alpha scaled by the theme's disabledAlpha, as inactive icons are drawn.
    static int getDimmedForegroundColor(Context context, int color) {
        final TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        try {
            // With disabledAlpha 0.5, also the fallback when the theme leaves it unset, an opaque
            // alpha of 255 becomes round(127.5) = 128. The red, green and blue parts stay as they
            // are.
            final float alpha = array.getFloat(0, 0.5f);
            return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
        } finally {
            array.recycle();
        }
    }
}
