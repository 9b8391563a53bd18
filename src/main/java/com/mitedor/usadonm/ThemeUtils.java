package com.mitedor.usadonm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The style a theme attribute refers to, or 0 when the theme does not set it.
     */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's colorControlNormal, else its android:textColorPrimary.
     */
    public static int getIconColor(Context context) {
        return resolveColor(context, R.attr.colorControlNormal,
                resolveColor(context, android.R.attr.textColorPrimary, -1));
    }

    /**
     * The primary icon color at the theme's disabled alpha.
     */
    public static int getSecondaryIconColor(Context context, int primaryColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        return (primaryColor & 0x00ffffff) | (Math.round(Color.alpha(primaryColor) * alpha) << 24);
    }

    /**
     * The color a theme attribute holds, or -1 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, -1);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
