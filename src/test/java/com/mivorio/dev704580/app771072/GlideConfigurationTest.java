/*
 * Checks that Glide, started through the app's configuration, decodes an opaque PNG into an
 * ARGB_8888 bitmap. The image is encoded in memory and handed to Glide as bytes. The test then
 * turns the main looper until the bitmap arrives, because Glide hands it to its target there.
 */
package com.mivorio.dev704580.app771072;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    /**
     * Glide 3.7.0 decodes an image without alpha as RGB_565 unless a module asks for ARGB_8888.
     */
    @Test
    public void glideStartedFromTheManifestDecodesOpaqueImagesInArgb8888() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x2 TYPE_INT_RGB image has no alpha channel, which is the case the default decoding
        // would not give in ARGB_8888.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // A one-element array lets the anonymous target store the bitmap it receives.
        Bitmap[] loaded = new Bitmap[1];
        Glide.with(RuntimeEnvironment.getApplication()).load(png.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                loaded[0] = bitmap;
            }
        });
        // The test polls for up to ten seconds. If no bitmap arrives by then, loaded[0] stays null
        // and the assertion below fails.
        long end = System.currentTimeMillis() + 10000;
        while (loaded[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }
}
