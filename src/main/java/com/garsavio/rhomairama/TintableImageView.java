/*
 * An ImageView that colours its drawable through a colour filter taken from a ColorStateList, and
 * picks the colour again whenever the view's drawable state changes. The list comes from the tint
 * layout attribute at construction or from setTint later, and SRC_IN is the default blend mode.
 */
package com.garsavio.rhomairama;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the tint attribute once, at construction. If a referenced resource is missing,
     * NotFoundException is caught and the view is left untinted.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

                // A colour resource reference is resolved through AppCompatResources. A literal
                // colour has no resource id (0), so it is read directly from the attribute.
                int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);

                if (tintId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException e) { }
    }

    private void applyTint() {
        if (tintList != null) {
            // Chooses the colour matching the current drawable state, falling back to 0 when no
            // entry matches; for example, while pressed, the list's pressed colour is used.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    /**
     * A null list clears the filter but still stores the given tintMode for later use by
     * applyTint.
     */
    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        // Apply or clear the color filter immediately.
        if(tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, this.tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A stateless list always yields one colour, so reapplying it on every state change is
        // skipped.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
