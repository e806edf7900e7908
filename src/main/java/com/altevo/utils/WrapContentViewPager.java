/*
 * ViewPager that sizes its height to one child instead of filling the parent; the child is chosen
 * by setMeasureChildIndex and defaults to the first attached child.
 */
package com.altevo.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WrapContentViewPager extends ViewPager{
    private int mMeasureChildIndex = 0;

    public WrapContentViewPager(Context context) {
        super(context);
    }

    public WrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            View child = getChildAt(mMeasureChildIndex);

            if (child != null) {
                // The child is measured with unconstrained height, and its natural height becomes
                // an exact height for the pager; with no child at that index, the incoming spec is
                // used.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMeasureChildIndex(int mMeasureChildIndex) {
        this.mMeasureChildIndex = mMeasureChildIndex;
        // requestLayout makes the new child's height apply at once.
        requestLayout();
    }
}
