package com.mivorio.dev137436.app235593;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours taken from themes, for tinting icons to match the toolbar.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that attr names in the context's theme, or 0 when it is not set.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's colorControlNormal, the colour its toolbar icons are drawn in.
     */
    public static int getIconColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorControlNormal});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * Keeps color when it stands out against the theme's primary text colour; otherwise gives the
     * theme's icon colour, so the icon stays readable.
     */
    public static int adjustIconColor(Context themedContext, int color) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int text;
        try {
            text = a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
        boolean lightText = luminance(text) > 0.5;
        boolean lightColor = luminance(color) > 0.5;
        return lightText == lightColor ? color : getIconColor(themedContext);
    }

    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }
}
