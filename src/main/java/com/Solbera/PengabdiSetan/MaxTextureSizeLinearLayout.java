package com.Solbera.PengabdiSetan;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that monitors the canvas maximum texture size and
 * exposes that through the {@link TextureLimits} class and then
 * immediately stops drawing itself.
 *
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default, so drawing is switched on until the limits have been
        // read once.
        setWillNotDraw(false);
    }
    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs,
                                      final int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }
    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Software canvases report different limits, so only hardware-accelerated values are
            // stored.
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Drawing is turned off after the first pass, even when no values were recorded.
        setWillNotDraw(true);
    }
}
