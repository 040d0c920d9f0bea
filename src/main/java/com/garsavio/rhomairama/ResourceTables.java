package com.garsavio.rhomairama;

// Holds the styleable array of AspectRatioImageView, in the order aapt gives its attrs.
final class ResourceTables {
    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
