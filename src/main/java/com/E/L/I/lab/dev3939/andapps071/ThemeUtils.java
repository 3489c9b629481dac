package com.E.L.I.lab.dev3939.andapps071;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points to, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references here, so resourceId is the final resource. It
        // returns false when the theme does not define the attribute, and 0 is never a valid
        // resource id.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // This is 0 when the attribute resolves to an inline value, such as a literal colour,
        // rather than a resource.
        return value.resourceId;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context: the active tint of the controls. */
    public static int getTextColor(Context themed) {
        return getDefaultColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of a themed context, or the active colour at half alpha. */
    public static int getInactiveColor(Context themed, int activeColor) {
        // The fallback keeps the RGB of activeColor and sets alpha to 0x80. For example,
        // 0xFF336699 becomes 0x80336699.
        return getDefaultColor(themed, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
    }

    private static int getDefaultColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        // The finally block recycles the array even when reading the colour throws.
        try {
            ColorStateList colors = a.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            a.recycle();
        }
    }

    /** The colour an attribute holds, or 0 when it holds none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour written literally in the theme is stored in data. Any other value can only be a
        // colour through a referenced resource.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }
}
