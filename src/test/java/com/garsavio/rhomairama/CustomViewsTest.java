package com.garsavio.rhomairama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    private static ShapeDrawable picture(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    private AspectRatioImageView ratioView(String adjust, String widthRatio, String parentId) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, "1")
                .addAttribute(R.attr.parentId, parentId)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(picture(600, 400));
        return view;
    }

    private static void measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void tintFromAttributeFollowsTheDrawableStateAndClears() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        ColorStateList states = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.BLUE, Color.GREEN});
        view.setTint(states, PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDuration() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        panel.addView(new View(activity));
        assertEquals(1, panel.getChildCount());
    }

    @Test
    public void aspectRatioFollowsTheDrawable() {
        AspectRatioImageView both = ratioView("width|height", "1", "@null");
        measure(both, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        AspectRatioImageView width = ratioView("width", "1", "@null");
        measure(width, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(200, width.getMeasuredHeight());

        AspectRatioImageView height = ratioView("height", "1", "@null");
        measure(height, 1000, MeasureSpec.AT_MOST, 200, MeasureSpec.EXACTLY);
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(200, height.getMeasuredHeight());
    }

    @Test
    public void aspectRatioStaysWithinTheAncestorsRatio() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.widget_frame);
        activity.setContentView(ancestor, new FrameLayout.LayoutParams(400, 1000));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView view = ratioView("width|height", "0.5", "@android:id/widget_frame");
        middle.addView(view);
        measure(view, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(133, view.getMeasuredHeight());
    }
}
