/*
 * Stand-in for android-viewbadger's BadgeView, which no package registry serves. Only the members
 * DorvaNo calls: a TextView shown over its target view at the position and margin set.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    /**
     * Positions are the gravity the badge takes inside the target's frame.
     */
    public static final int POSITION_TOP_RIGHT = Gravity.TOP | Gravity.RIGHT;

    private final View mTarget;
    private int mPosition = POSITION_TOP_RIGHT;
    private int mMargin;

    public BadgeView(Context context, View target) {
        super(context);
        mTarget = target;
    }

    public void setBadgePosition(int position) {
        mPosition = position;
    }

    public void setBadgeMargin(int margin) {
        mMargin = margin;
    }

    /**
     * Adds the badge over the target: inside it when the target is a frame, otherwise in a new
     * frame that takes the target's place in its parent.
     */
    public void show() {
        FrameLayout frame;
        if (mTarget instanceof FrameLayout) {
            frame = (FrameLayout) mTarget;
        } else {
            ViewGroup parent = (ViewGroup) mTarget.getParent();
            int index = parent.indexOfChild(mTarget);
            ViewGroup.LayoutParams targetParams = mTarget.getLayoutParams();
            parent.removeView(mTarget);
            frame = new FrameLayout(getContext());
            frame.addView(mTarget);
            parent.addView(frame, index, targetParams);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, mPosition);
        params.setMargins(mMargin, mMargin, mMargin, mMargin);
        if (getParent() == null) {
            frame.addView(this, params);
        } else {
            setLayoutParams(params);
        }
        setVisibility(View.VISIBLE);
    }
}
