/*
 * Computes the box from the horizontal padding and border height, both read at the next draw
 * because the setters do not invalidate. It uses the same formula as ClipZoomImageView, so both
 * views need the same two values to line up.
 */
package com.brilevan.yksmartplug.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Frame over the clip image: dims everything outside the centred box and draws the box's border.
 */
public class ClipImageBorderView extends View {

    private int mHorizontalPadding;
    private int mBorderViewHeight;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClipImageBorderView(Context context) {
        super(context);
    }

    public void setHorizontalPadding(int horizontalPadding) {
        mHorizontalPadding = horizontalPadding;
    }

    public void setBorderViewHeight(int borderViewHeight) {
        mBorderViewHeight = borderViewHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        int left = mHorizontalPadding, right = w - mHorizontalPadding;
        int top = (h - mBorderViewHeight) / 2, bottom = top + mBorderViewHeight;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xaa000000);
        // Top and bottom bands span the full width; the side strips fill only between them, so no
        // area is darkened twice.
        canvas.drawRect(0, 0, w, top, mPaint);
        canvas.drawRect(0, bottom, w, h, mPaint);
        canvas.drawRect(0, top, left, bottom, mPaint);
        canvas.drawRect(right, top, w, bottom, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        // One density unit of stroke is one dp, e.g. 3 px at density 3.
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mPaint.setColor(0xffffffff);
        canvas.drawRect(left, top, right, bottom, mPaint);
    }
}
