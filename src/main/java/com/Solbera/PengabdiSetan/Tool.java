package com.Solbera.PengabdiSetan;

import android.content.Context;

/** Small helpers the screens share. */
public final class Tool {

    private Tool() {
    }

    /** @return the app's default colour, the theme's primary colour */
    public static int getDefaultColor(Context context) {
        // Follows whatever theme the given context carries. The result is 0 when the theme sets no
        // colorPrimary.
        return ThemeUtils.getThemeColor(context, R.attr.colorPrimary);
    }

    /** @return the name shared when nothing plays: the app's name */
    public static String getColorName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
