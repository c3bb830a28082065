package com.telretra.orthodoxmezmur;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from themes.
 */
public class ThemeUtils {

    /** The resource id a theme attribute refers to, or 0 when it is unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs follows references; when the attribute is a literal value rather than a
        // reference, resourceId is 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme resource applied over its own theme. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of a theme attribute, or 0 when it is unset. */
    public static int getAttrColor(Context context, int attr) {
        // Read from the context's theme; the array must be recycled once read.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The colour the theme gives controls in their normal state (colorControlNormal). */
    public static int getControlColor(Context context) {
        return getAttrColor(context, android.R.attr.colorControlNormal);
    }

    /** The active colour dimmed by the theme's disabledAlpha, for controls that are off. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 is used when the theme has no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Scales only the alpha byte. For example, 0xFF2196F3 with 0.5 gives round(127.5) = 128,
        // so 0x802196F3.
        return Math.round(Color.alpha(activeColor) * alpha) << 24 | (activeColor & 0xFFFFFF);
    }
}
