package com.Solbera.PengabdiSetan;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and resources from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** @return the colour the theme gives the attribute, or 0 when it gives none */
    public static int getThemeColor(Context context, int attr) {
        // The array holds one attribute, so its colour sits at index 0. The array is recycled
        // before returning, as a TypedArray must be.
        final TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        final int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** @return the resource the theme gives the attribute, or 0 when it gives none */
    public static int getThemeResId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at another attribute resolves to the
        // final resource id. The result is 0 when the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** @return the context seen through the given theme */
    public static Context getThemeValue(Context context, int themeRes) {
        // Each call makes a new wrapper, and the given context keeps its own theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** @return the themed context's primary text colour, the colour of controls drawn on it */
    public static int resolveColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /** @return the themed context's secondary text colour, or fallback when it has none */
    public static int resolveSecondaryColor(Context themed, int fallback) {
        // This is the same lookup as getThemeColor, but with the caller's default. A default of 0
        // could not be told apart from a transparent colour.
        final TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        final int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
