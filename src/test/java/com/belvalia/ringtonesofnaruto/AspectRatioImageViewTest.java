/*
 * Checks that AspectRatioImageView keeps its drawable's 2:1 ratio: it fixes the side named by
 * aspectRatioPart from the measure spec and derives the other.
 */
package com.belvalia.ringtonesofnaruto;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void sizesItselfToDrawableRatio() {
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        String[] parts = {"width", "height"};
        // The drawable is 200 by 100, so a fixed width of 300 gives height 300 × 100 / 200 = 150.
        // A fixed height of 300 gives width 600, which is larger than the exact spec.
        int[][] sizes = {{300, 150}, {600, 300}};
        for (int i = 0; i < 2; i++) {
            AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                    Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioPart, parts[i]).build());
            view.setImageDrawable(drawable);
            view.measure(spec, spec);
            assertEquals(sizes[i][0], view.getMeasuredWidth());
            assertEquals(sizes[i][1], view.getMeasuredHeight());
        }
    }
}
