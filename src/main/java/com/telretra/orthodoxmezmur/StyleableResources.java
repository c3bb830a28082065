package com.telretra.orthodoxmezmur;

/**
 * Styleable attribute sets of the app's custom views.
 */
public class StyleableResources {

    /**
     * Attribute arrays for {@code obtainStyledAttributes}.
     */
    public static class Styleable {

        /**
         * Attributes of {@link AspectRatioImageView}, read by index: 0 fixed sides (flags width=1,
         * height=2), 1 height ratio, 2 reference view id, 3 width ratio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
