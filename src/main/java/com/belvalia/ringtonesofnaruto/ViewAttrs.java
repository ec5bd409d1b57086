package com.belvalia.ringtonesofnaruto;

/**
 * Attribute arrays of the app's custom views, for obtainStyledAttributes.
 */
public final class ViewAttrs {
    public static final class Styleable {
        /** aspectRatioPart, heightRatio, ratioParent, widthRatio (indices 0 to 3). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
