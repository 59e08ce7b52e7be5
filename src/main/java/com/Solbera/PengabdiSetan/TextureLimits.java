package com.Solbera.PengabdiSetan;

/**
 * The largest bitmap the hardware canvas can draw, as read by {@link MaxTextureSizeLinearLayout}.
 * Starts at 2048, the size every OpenGL ES 2.0 device supports.
 */
public final class TextureLimits {
    /**
     * Public and mutable so a measured limit can replace these 2048 defaults. Readers see 2048
     * until then.
     */
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;

    private TextureLimits() {
    }
}
