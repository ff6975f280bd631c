/*
 * Checks how AspectRatioImageView measures itself against a 200 by 100 drawable, so every expected
 * size follows from the 2:1 ratio. measure() builds a view that has only the aspect attribute set
 * and measures it under AT_MOST limits. The second half of the test builds a view inside a real
 * activity window with reference and widthRatio set.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds a view that is not attached to a window, gives it the 200 x 100 drawable and measures
     * it within width by height.
     */
    private AspectRatioImageView measure(int aspect, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, String.valueOf(aspect)).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // ColorDrawable reports no intrinsic size of its own, so both sizes are overridden to give
        // the 2:1 ratio.
        Drawable source = new ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(source);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    /** Aspect 1 derives the height from the width, 2 the width from the height, 3 fits both. */
    @Test
    public void keepsTheDrawablesAspectRatio() {
        // A width of 300 at 2:1 gives a height of 150; the 1000 height limit is never reached.
        assertEquals(150, measure(1, 300, 1000).getMeasuredHeight());
        // A height of 300 gives a width of 600, which is within the 1000 width limit.
        assertEquals(600, measure(2, 1000, 300).getMeasuredWidth());
        AspectRatioImageView both = measure(3, 300, 300);
        // In a 300 x 300 box the width is the limit: 300 wide, 150 high.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // A reference that names no ancestor caps nothing, also in a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, "1")
                .addAttribute(R.attr.reference, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(both.getDrawable());
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // The height is 150, the same as the uncapped first case, so widthRatio had no effect.
        assertEquals(150, view.getMeasuredHeight());
    }
}
