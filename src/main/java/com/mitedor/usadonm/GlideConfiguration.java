package com.mitedor.usadonm;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 keeps eight bits per channel, including alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
