package com.garsavio.rhomairama;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

// SlidingPanel is a LinearLayout that acts as a container for auxiliary views.
public class SlidingPanel extends LinearLayout {

    // Duration read from the layout attributes, default 300.
    private int duration = 300;

    private boolean animating = false;

    // Fade animation loaded from resources.
    private Animation fadeAnimation = null;

    // Hides the panel once the animation ends.
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) { }
        public void onAnimationRepeat(Animation animation) { }
        // Hiding waits for the end of the animation so the panel stays visible while it runs.
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 300 applies when the layout does not set animationDuration.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // Recycle only after all reads; the array must not be used afterwards.
        a.recycle();

        // Use the fade anim resource.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Saved instance state of the panel.
    static class SavedState extends BaseSavedState {
        int value;

        /**
         * Fields must be read in the same order writeToParcel writes them: superclass state first,
         * then value.
         */
        private SavedState(Parcel in) {
            super(in);
            this.value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild the state when the view is restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
