package com.mivorio.dev704580.app771072;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Only the decode format is set; every other builder setting is left as it is.
     */
    @Override
    public final void a(GlideBuilder builder) {
        //Decode images with full ARGB_8888 quality where possible.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
