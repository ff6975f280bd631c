/*
 * Reads colours and resource ids from theme attributes. Each lookup obtains a one-entry
 * TypedArray, reads index 0 with a default value and recycles the array. resolveTheme wraps a
 * context in another theme, so the foreground and inactive colours can be read from that theme
 * instead of the activity's own.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for tinting the player controls.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that theme attribute attr holds, 0 if none.
     */
    static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /**
     * The resource id that theme attribute attr holds, 0 if none.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // The array holds only attr, so index 0 is that attribute. Without a resource reference
        // the result is 0.
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    static Context resolveTheme(Context context, int themeResId) {
        // Builds a new wrapper on each call; nothing is cached.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour: the tint of active controls.
     */
    static int getForegroundColor(Context themed) {
        // Falls back to 0, which as an ARGB value is fully transparent, when the theme does not
        // define the attribute.
        return color(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or fallback: the tint of switched-off controls.
     */
    static int getInactiveColor(Context themed, int fallback) {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // getColor also resolves a reference to a colour state list, returning that list's default
        // colour.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
