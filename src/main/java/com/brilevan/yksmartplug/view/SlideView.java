/*
 * Keeps the front child's horizontal position in mOffset and applies it with offsetLeftAndRight,
 * either at once or through a 200 ms animation that steps the offset.
 */
package com.brilevan.yksmartplug.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brilevan.yksmartplug.R;

/**
 * Row whose child R.id.front slides horizontally over the views behind it (the delete button).
 */
public class SlideView extends FrameLayout {

    private int mOffset = 0;
    private ValueAnimator mAnimator;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the front view so that its left edge is at toX.
     */
    public void dragFrontView(int toX, boolean animate) {
        // A running slide is stopped so two animations do not fight over the offset.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (!animate) {
            setOffset(toX);
            return;
        }
        mAnimator = ValueAnimator.ofInt(mOffset, toX).setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void setOffset(int x) {
        View front = findViewById(R.id.front);
        if (front != null) {
            // Turns the absolute target into a shift: with left at 0 and x = -120, the view moves
            // by -120.
            front.offsetLeftAndRight(x - front.getLeft());
        }
        mOffset = x;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout puts the front view back at its normal place, so the stored offset is applied
        // again.
        setOffset(mOffset);
    }
}
