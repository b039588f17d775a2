package com.mivorio.dev704580.app771072;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    /**
     * Only the decode format is set; every other builder setting is left as it is.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        //Decode images with full ARGB_8888 quality where possible.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * The app registers no components of its own.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
