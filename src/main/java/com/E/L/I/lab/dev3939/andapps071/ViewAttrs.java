package com.E.L.I.lab.dev3939.andapps071;

/**
 * The styleable attribute sets of the app's custom views.
 */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    public static final class Styleable {
        /**
         * Holds the same array as R.styleable.AspectRatioImageView, so attribute indexes follow
         * that array.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
