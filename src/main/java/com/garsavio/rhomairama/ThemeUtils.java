/*
 * Reads one theme attribute at a time through a one-entry TypedArray. Callers first take a theme
 * resource from an attribute with getAttributeResourceId and wrap the context in it with
 * getThemedContext. They then read text colours from the wrapped context, so the colours come from
 * that theme rather than from the screen's own theme.
 */
package com.garsavio.rhomairama;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

// Colours and themes read from theme attributes: the screens colour their music controls with the
// text colours of the toolbar theme (R.attr.toolbar_theme).
final class ThemeUtils {

    // The resource a theme attribute points to (e.g. a theme), 0 when the theme does not set it.
    static int getAttributeResourceId(Context context, int attr) {
        // A one-element attribute array, so index 0 below is always the value of attr.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        // A TypedArray must be recycled once read, and every method here frees it before
        // returning, so none is left held.
        a.recycle();
        return resId;
    }

    // The context seen through the theme themeRes, to read that theme's attributes.
    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    // The theme's primary text colour.
    static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    // The theme's secondary text colour, or fallbackColor when the theme sets none.
    static int getSecondaryTextColor(Context themed, int fallbackColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // fallbackColor comes back only when index 0 holds no value, so the caller picks the
        // colour used for a theme without a secondary text colour.
        int color = a.getColor(0, fallbackColor);
        a.recycle();
        return color;
    }

    // The colour a theme attribute holds (a colour state list gives its default colour), 0 when
    // the theme does not set it.
    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // The default of 0 lets a caller tell an unset attribute apart from a real colour only if
        // 0 is not a colour the theme uses.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
