package com.garsavio.rhomairama;

// Holds the styleable arrays of the custom views, in the order aapt gives their attrs.
final class CustomAttrs {
    static final class Styleable {
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
