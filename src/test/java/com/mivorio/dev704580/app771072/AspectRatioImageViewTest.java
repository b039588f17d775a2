package com.mivorio.dev704580.app771072;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * The image shows a 200x100 drawable and fills the box it is measured in.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void adjustingTheWidthKeepsItAndDerivesTheHeight() {
        assertEquals("300x150", measured(image(adjust("width")), box(), 300, 300));
    }

    @Test
    public void adjustingTheHeightKeepsItAndDerivesTheWidth() {
        assertEquals("240x120", measured(image(adjust("height")), box(), 300, 120));
    }

    @Test
    public void adjustingBothFitsTheDrawableInsideThePadding() {
        AspectRatioImageView image = image(adjust("width|height"));
        image.setPadding(10, 10, 10, 10);
        assertEquals("300x160", measured(image, box(), 300, 300));
        assertEquals("170x85", measured(image(adjust("width|height")), box(), 300, 85));
        // A scrolling parent leaves the height unspecified: the width alone sets the size.
        assertEquals("300x150", measured(image(adjust("width|height")), new ScrollView(context), 300, 85));
    }

    @Test
    public void aRatioOrAParentIdAloneLeavesTheLimits() {
        AttributeSetBuilder ratioOnly = adjust("width|height").addAttribute(R.attr.widthRatio, "0.5");
        assertEquals("300x150", measured(image(ratioOnly), box(), 300, 300));
        AttributeSetBuilder parentIdOnly = adjust("width|height").addAttribute(R.attr.parentId, "@android:id/text1");
        assertEquals("300x150", measured(image(parentIdOnly), ancestor(100, 100), 300, 300));
    }

    @Test
    public void theAncestorsSizeTimesItsRatioCapsTheLimits() {
        assertEquals("200x100", measured(image(toAncestor("width|height", R.attr.widthRatio, "0.5")), ancestor(400, 300), 400, 300));
        assertEquals("150x75", measured(image(toAncestor("width|height", R.attr.heightRatio, "0.25")), ancestor(400, 300), 400, 300));
        // A side adjusted alone keeps its spec's size; the other side follows the capped limit.
        assertEquals("400x100", measured(image(toAncestor("width", R.attr.widthRatio, "0.5")), ancestor(400, 300), 400, 300));
        assertEquals("150x300", measured(image(toAncestor("height", R.attr.heightRatio, "0.25")), ancestor(400, 300), 400, 300));
    }

    @Test
    public void anAncestorWithoutAFixedSizeLendsItsLastMeasuredSize() {
        AspectRatioImageView image = image(toAncestor("width|height", R.attr.widthRatio, "0.5"));
        ViewGroup ancestor = ancestor(MATCH_PARENT, MATCH_PARENT);
        assertEquals("400x200", measured(image, ancestor, 400, 300));
        ancestor.measure(exactly(400), exactly(300));
        assertEquals("200x100", image.getMeasuredWidth() + "x" + image.getMeasuredHeight());
    }

    @Test
    public void aParentIdNoAncestorHasLeavesTheLimitsUpToTheWindow() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup box = box();
        screen.setContentView(box);
        assertEquals("300x150", measured(image(toAncestor("width|height", R.attr.widthRatio, "0.5")), box, 300, 300));
    }

    private static AttributeSetBuilder adjust(String sides) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, sides);
    }

    private static AttributeSetBuilder toAncestor(String sides, int ratio, String value) {
        return adjust(sides).addAttribute(R.attr.parentId, "@android:id/text1").addAttribute(ratio, value);
    }

    private AspectRatioImageView image(AttributeSetBuilder attrs) {
        AspectRatioImageView image = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        return image;
    }

    private ViewGroup box() {
        return new FrameLayout(context);
    }

    /**
     * A view with id text1 and the given layout size, holding the box the image is put in.
     */
    private ViewGroup ancestor(int width, int height) {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.text1);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        ancestor.addView(box(), MATCH_PARENT, MATCH_PARENT);
        return ancestor;
    }

    /**
     * Puts the image into the innermost box of the given view, measures that view at the given
     * size and gives the image's measured size as "WxH".
     */
    private static String measured(AspectRatioImageView image, ViewGroup outer, int width, int height) {
        ViewGroup box = outer;
        while (box.getChildCount() > 0) {
            box = (ViewGroup) box.getChildAt(0);
        }
        box.addView(image, MATCH_PARENT, MATCH_PARENT);
        outer.measure(exactly(width), exactly(height));
        return image.getMeasuredWidth() + "x" + image.getMeasuredHeight();
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }
}
