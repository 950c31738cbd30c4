/*
 * An image view that hands its URL to the shared ImageLoader and carries an optional target size.
 * Size adaptation applies only when both height and width are set to nonzero values. The loader
 * then subsamples the decoded image toward that size and stores the result under a separate cache
 * key.
 */
package com.dorvano.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LoadingImageView extends BezelImageView {

    /**
     * Zero marks a dimension as unset.
     */
    private static final int NOT_USED = 0;

    private final Dimensions mDimensions = new Dimensions();

    public LoadingImageView(Context context) {
        super(context);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initImageView(attrs);
    }

    public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initImageView(attrs);
    }

    private void initImageView(AttributeSet attrs) {
        // TODO parse attributes
    }

    public void loadImage(String url) {
        ImageLoader.getInstance(getContext()).displayImage(url, this);
    }

    Dimensions getDimentions() {
        return mDimensions;
    }

    boolean isSizeAdaptationNeeded() {
        return mDimensions.isSizeAdaptationNeeded();
    }

    class Dimensions {
        private int mHeight = NOT_USED;
        private int mWidth = NOT_USED;

        int getHeight() {
            return mHeight;
        }

        int getWidth() {
            return mWidth;
        }

        /**
         * Both must be set; with only one set, the image loads at full resolution and under the
         * plain URL key.
         */
        boolean isSizeAdaptationNeeded() {
            return mHeight != NOT_USED && mWidth != NOT_USED;
        }

        void setHeight(int height) {
            mHeight = height;
        }

        void setWidth(int width) {
            mWidth = width;
        }
    }
}
