/*
 * Reads values from the context's theme and builds control colours from a text colour by replacing
 * its alpha byte while keeping its red, green and blue.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads the colours the screens tint their controls with from the app's themes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so when the attribute holds a reference, data is that reference's
        // id rather than the value it points at.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The primary text colour of a theme style, such as the toolbar theme. */
    public static int getThemeStyle(Context context, int styleResId) {
        TypedArray array = context.obtainStyledAttributes(styleResId, new int[] {android.R.attr.textColorPrimary});
        // Falls back to white when the style has no textColorPrimary. The colour is read before
        // recycle hands the array back.
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /** Controls in use show the text colour at 0xDF alpha. */
    public static int getActiveColor(int textColor) {
        // Example: 0xFF212121 becomes 0xDF212121.
        return (textColor & 0x00FFFFFF) | 0xDF000000;
    }

    /** Controls that are off show the active colour faded to 0x61 alpha. */
    public static int getInactiveColor(int textColor, int activeColor) {
        // Example: an active colour of 0xDF212121 becomes 0x61212121.
        return (activeColor & 0x00FFFFFF) | 0x61000000;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed, so an attribute that points at a colour resource gives the
        // colour itself.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
