/*
 * Plain ImageView subclass whose three constructors pass straight to the matching ImageView ones,
 * so it can be created in code or inflated from layout XML, with or without a default style.
 */
package com.dorvano.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that LoadingImageView builds on.
 */
public class BezelImageView extends ImageView {

    public BezelImageView(Context context) {
        super(context);
    }

    public BezelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BezelImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
