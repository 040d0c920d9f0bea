/*
 * Robolectric tests that inflate a test layout into a plain Activity under the app theme and check
 * the three custom views it declares. The tinted view's color filter is checked against the layout
 * tint, a pressed-state list and a cleared tint. The panel's child count is checked. The
 * aspect-ratio view is measured with a 600x400 drawable under several measure specs, including a
 * limit taken from an ancestor's width.
 */
package com.garsavio.rhomairama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The three custom views, inflated from a layout that sets their attributes. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * Recreated before every test, so each test starts from freshly inflated views.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it has a window before
        // the content view is set.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme must be applied before setContentView, so that theme attributes in the layout
        // resolve during inflation.
        activity.setTheme(R.style.AppTheme);
        activity.setContentView(R.layout.custom_views_test);
    }

    private AspectRatioImageView ratioView(int id) {
        // The 600x400 intrinsic size gives a 3:2 ratio, which every aspect-ratio expectation below
        // scales.
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(600);
        picture.setIntrinsicHeight(400);
        // Each call looks up the view by id and gives it a new drawable, so each view is measured
        // against the same picture.
        AspectRatioImageView view = activity.findViewById(id);
        view.setImageDrawable(picture);
        return view;
    }

    /**
     * Builds both specs from a size and a mode, so a test can say which side is fixed and which
     * may shrink.
     */
    private static void measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void tintFromTheLayoutFollowsTheDrawableStateAndClears() {
        TintableImageView view = activity.findViewById(R.id.test_tinted);
        // The layout's tint attributes show up as a red SRC_IN filter as soon as the view is
        // inflated.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A ColorStateList takes the first state set that matches, so pressed gives blue and the
        // empty set catches every other state as green.
        ColorStateList states = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.BLUE, Color.GREEN});
        // Applying the list while the view is not pressed must pick the default green at once.
        view.setTint(states, PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Pressing changes the drawable state, so the view has to recompute its filter from the
        // list and pick blue.
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A null list removes the filter altogether instead of leaving the last color in place.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void slidingPanelHoldsItsViews() {
        SlidingPanel panel = activity.findViewById(R.id.test_panel);
        // The panel inflated from the layout keeps the one child the layout gives it.
        assertEquals(1, panel.getChildCount());
    }

    @Test
    public void aspectRatioFollowsTheDrawable() {
        AspectRatioImageView both = ratioView(R.id.test_ratio_both);
        // Both sides may be at most 300: the width takes 300 and the height scales to 300 * 400 /
        // 600 = 200.
        measure(both, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        AspectRatioImageView width = ratioView(R.id.test_ratio_width);
        // The exact width of 300 fixes the height at 200, well under the 1000 allowed.
        measure(width, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(200, width.getMeasuredHeight());

        AspectRatioImageView height = ratioView(R.id.test_ratio_height);
        // The exact height of 200 gives a width of 200 * 600 / 400 = 300, well under the 1000
        // allowed.
        measure(height, 1000, MeasureSpec.AT_MOST, 200, MeasureSpec.EXACTLY);
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(200, height.getMeasuredHeight());
    }

    @Test
    public void aspectRatioStaysWithinTheAncestorsRatio() {
        // The ancestor is 400 wide and widthRatio is 0.5: 200 at most, so 600x400 becomes 200x133.
        AspectRatioImageView view = ratioView(R.id.test_ratio_within);
        measure(view, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(200, view.getMeasuredWidth());
        // 200 * 400 / 600 is 133.33, and the measured height drops the fraction.
        assertEquals(133, view.getMeasuredHeight());

        // No ancestor has the id: the walk ends at the window's root and no limit applies.
        AspectRatioImageView unlimited = ratioView(R.id.test_ratio_no_ancestor);
        // With the same specs as the first view, the result is the plain 3:2 fit of 300x200.
        measure(unlimited, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(300, unlimited.getMeasuredWidth());
        assertEquals(200, unlimited.getMeasuredHeight());
    }
}
