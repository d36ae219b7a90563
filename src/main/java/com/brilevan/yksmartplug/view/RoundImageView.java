/*
 * Rounding is off by default; when on, ImageView still does all the drawing, only inside a
 * circular clip built fresh each frame from the current size.
 */
package com.brilevan.yksmartplug.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that, when rounding is on, draws its drawable clipped to the largest centred circle.
 */
public class RoundImageView extends ImageView {

    private boolean mNeedRound = false;
    private Path mPath = new Path();

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNeedRound(boolean needRound) {
        // Redraws only on an actual change.
        if (mNeedRound != needRound) {
            mNeedRound = needRound;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mNeedRound || getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }
        int w = getWidth(), h = getHeight();
        mPath.reset();
        // For a 200 × 120 view the circle is centred at (100, 60) with radius 60.
        mPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // Save and restore keep the clip from reaching anything drawn on this canvas afterwards.
        int save = canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
