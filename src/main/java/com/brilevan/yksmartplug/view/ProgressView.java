/*
 * Draws a grey rounded track across the full width and a teal fill from the left whose width is
 * the progress share; a radius of half the height makes both ends round.
 */
package com.brilevan.yksmartplug.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar, 0..100. setProgress may be called from any thread.
 */
public class ProgressView extends View {

    private volatile int mProgress = 0;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRect = new RectF();

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // 150 becomes 100 and -5 becomes 0; postInvalidate and the volatile field allow calls off
        // the UI thread.
        mProgress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), r = h / 2;
        mRect.set(0, 0, getWidth(), h);
        mPaint.setColor(0xffdddddd);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        // At width 200 and progress 30 the fill ends at 60 px.
        mRect.right = getWidth() * mProgress / 100f;
        mPaint.setColor(0xff00c6b2);
        canvas.drawRoundRect(mRect, r, r, mPaint);
    }
}
