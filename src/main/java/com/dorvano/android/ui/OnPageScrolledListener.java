package com.dorvano.android.ui;

/**
 * Told by a list adapter when its list nears the end, so the next page can be requested.
 */
public interface OnPageScrolledListener {
    void onPageScrolled();
}
