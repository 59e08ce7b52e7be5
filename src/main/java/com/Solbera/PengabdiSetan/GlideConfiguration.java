package com.Solbera.PengabdiSetan;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Every image decode asks for the full 32-bit ARGB_8888 format instead of leaving the
        // choice open.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
