/*
 * Keeps one Matrix as the whole image transform: fitIfReady sets the starting cover scale, the
 * pinch, drag and double-tap handlers post changes onto it, and applyMatrix pulls the image back
 * over the box after every change before handing the matrix to the view. mInitScale is the lower
 * bound for zoom and the base for the maximum and the double-tap step. clip() renders the view as
 * shown and crops the box, so the result has screen resolution.
 */
package com.brilevan.yksmartplug.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image under the clip frame: pinch to zoom, drag to move, double tap to zoom in or back. The image
 * always covers the centred box (view width minus twice the horizontal padding) x border height,
 * and clip() returns that box.
 */
public class ClipZoomImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private int mHorizontalPadding;
    private int mBorderViewHeight;
    private float mInitScale = 1f;
    private boolean mNeedFit = true;

    public ClipZoomImageView(Context context) {
        super(context);
        // The MATRIX scale type is what makes setImageMatrix take effect.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getDrawable() == null) {
                    return true;
                }
                float scale = getScale();
                // Clamped to init through 4 × init: at init 0.5, current 1.8 and factor 1.5, 2.7
                // becomes 2.0, so the post-scale ratio is 2.0 / 1.8.
                float target = Math.max(mInitScale, Math.min(mInitScale * MAX_ZOOM, scale * detector.getScaleFactor()));
                mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // Toggles: anything below twice the fitted scale jumps to twice it, otherwise it
                // returns to the fitted scale, about the tapped point.
                float target = scale < mInitScale * 2 ? mInitScale * 2 : mInitScale;
                mMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setHorizontalPadding(int horizontalPadding) {
        mHorizontalPadding = horizontalPadding;
    }

    public void setBorderViewHeight(int borderViewHeight) {
        mBorderViewHeight = borderViewHeight;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A new bitmap needs a new fit; if the view is not laid out yet, onLayout performs it.
        mNeedFit = true;
        fitIfReady();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            mNeedFit = true;
        }
        fitIfReady();
    }

    /** Scales the image to just cover the box and centres it. */
    private void fitIfReady() {
        Drawable d = getDrawable();
        if (!mNeedFit || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        mNeedFit = false;
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // The larger of the two ratios makes the image cover the box in both directions: a 1000 ×
        // 1000 box and a 2000 × 1000 image give 0.5 and 1.0, so 1.0 wins and the width overflows.
        mInitScale = Math.max((getWidth() - 2f * mHorizontalPadding) / dw, (float) mBorderViewHeight / dh);
        mMatrix.setScale(mInitScale, mInitScale);
        // Centring in the view also centres in the box, because the box is symmetric about the
        // view's centre.
        mMatrix.postTranslate((getWidth() - dw * mInitScale) / 2, (getHeight() - dh * mInitScale) / 2);
        applyMatrix();
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        // Only uniform scales and translations are posted, so the x scale is the zoom.
        return mValues[Matrix.MSCALE_X];
    }

    /** Keeps the box covered, then shows the matrix. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.mapRect(rect);
            float left = mHorizontalPadding, right = getWidth() - mHorizontalPadding;
            float top = (getHeight() - mBorderViewHeight) / 2f, bottom = top + mBorderViewHeight;
            float dx = 0, dy = 0;
            // Zoom never drops below the cover scale, so the image is at least as large as the
            // box; at most one edge per axis can lie inside it, and one shift fixes it.
            if (rect.left > left) {
                dx = left - rect.left;
            } else if (rect.right < right) {
                dx = right - rect.right;
            }
            if (rect.top > top) {
                dy = top - rect.top;
            } else if (rect.bottom < bottom) {
                dy = bottom - rect.bottom;
            }
            mMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Drags are ignored during a pinch so the two gestures do not both move the image;
        // returning true keeps the stream of events coming.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /** The part of the image inside the box, as a new bitmap. */
    public Bitmap clip() {
        // Needs a laid-out view; this bitmap is the full view size before cropping.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return Bitmap.createBitmap(bitmap, mHorizontalPadding, (getHeight() - mBorderViewHeight) / 2,
                getWidth() - 2 * mHorizontalPadding, mBorderViewHeight);
    }
}
