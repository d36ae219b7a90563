/*
 * Lays values out at fixed 10 dp steps, so the scroll offset mScroll in pixels maps to index
 * round(mScroll / mSpacing). Touch moves mScroll directly; on release a Scroller either flings or
 * snaps, and computeScroll drives it frame by frame. When a fling ends, computeScroll starts a 200
 * ms snap to the nearest index, and only when that snap ends does it report onScrollingFinished.
 * onChanged fires whenever the nearest index changes during a drag, fling or snap.
 */
package com.brilevan.yksmartplug.rulerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal ruler over a list of values, one tick each. Dragging or flinging scrolls it; it
 * always comes to rest with a value under the centre line. Whole values get a long tick and a
 * label, ".5" values a middle one.
 */
public class RulerWheel extends View {

    public interface OnWheelScrollListener<T> {
        void onScrollingStarted(RulerWheel wheel);

        void onScrollingFinished(RulerWheel wheel);

        void onChanged(RulerWheel wheel, T oldValue, T newValue);
    }

    private List<String> mData = new ArrayList<String>();
    private OnWheelScrollListener<String> mListener;
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mSpacing, mDensity;
    private final int mMinFling;
    /**
     * mScroll is the pixel distance from the first value to the centre line; 0 centres value 0.
     */
    private float mScroll, mLastX;
    private int mIndex;
    /**
     * mScrolling spans a whole gesture including fling and snap; mSnapping marks the final settle
     * animation.
     */
    private boolean mTouching, mScrolling, mSnapping;

    public RulerWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mDensity = getResources().getDisplayMetrics().density;
        // With density 3, ticks are 30 px apart.
        mSpacing = 10 * mDensity;
        mMinFling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * mDensity);
    }

    public void setData(List<String> data) {
        mData = data == null ? new ArrayList<String>() : data;
        mIndex = 0;
        mScroll = 0;
        invalidate();
    }

    /** Shows the given value under the centre line; unknown values are ignored. Not reported. */
    public void setSelectedValue(String value) {
        int index = mData.indexOf(value);
        if (index >= 0) {
            mScroller.forceFinished(true);
            mIndex = index;
            mScroll = index * mSpacing;
            invalidate();
        }
    }

    public void setScrollingListener(OnWheelScrollListener<String> listener) {
        mListener = listener;
    }

    private void setScroll(float scroll) {
        // Clamped to [0, (n-1)*mSpacing]; with an empty list the upper bound is negative and the
        // result is 0.
        mScroll = Math.max(0, Math.min(scroll, (mData.size() - 1) * mSpacing));
        // E.g. spacing 30 and scroll 47: 47/30 = 1.57 rounds to index 2.
        int index = Math.round(mScroll / mSpacing);
        // Reports only an actual change, with old and new values; the size check keeps get()
        // within the list.
        if (index != mIndex && index < mData.size()) {
            String old = mData.get(mIndex);
            mIndex = index;
            if (mListener != null) {
                mListener.onChanged(this, old, mData.get(index));
            }
        }
        invalidate();
    }

    private void snap() {
        mSnapping = true;
        // Moves by the distance to the current index's position: from 47 to 60 is dx 13 over 200
        // ms.
        mScroller.startScroll((int) mScroll, 0, (int) (mIndex * mSpacing - mScroll), 0, 200);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            setScroll(mScroller.getCurrX());
            // Returns while the animation runs; the code below acts only after it has ended.
            if (!mScroller.isFinished()) {
                return;
            }
        }
        // Nothing settles while a finger is down or when no gesture is active.
        if (mTouching || !mScrolling) {
            return;
        }
        // A finished fling leads into a snap; a finished snap pins mScroll exactly and ends the
        // gesture.
        if (!mSnapping) {
            snap();
        } else {
            mScroll = mIndex * mSpacing;
            mScrolling = mSnapping = false;
            if (mListener != null) {
                mListener.onScrollingFinished(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no data the view takes no touches at all.
        if (mData.isEmpty()) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any fling or snap, so touching during a settle grabs the ruler where it
                // is.
                mScroller.forceFinished(true);
                mSnapping = false;
                mTouching = true;
                mLastX = x;
                // A touch during the settle continues the same gesture, so onScrollingStarted is
                // not sent twice.
                if (!mScrolling) {
                    mScrolling = true;
                    if (mListener != null) {
                        mListener.onScrollingStarted(this);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging left (x decreasing) raises mScroll and moves toward larger indexes.
                setScroll(mScroll + mLastX - x);
                mLastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) mVelocityTracker.getXVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // Slow releases skip the fling and snap straight away.
                if (Math.abs(velocity) > mMinFling) {
                    // Velocity is negated for the same reason as the drag, and the fling is
                    // bounded to the range setScroll clamps to.
                    mScroller.fling((int) mScroll, 0, -velocity, 0, 0,
                            (int) ((mData.size() - 1) * mSpacing), 0, 0);
                    invalidate();
                } else {
                    snap();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = getWidth() / 2f, h = getHeight();
        // Only ticks within half the width of the centre, plus one extra on each side, are drawn;
        // e.g. width 300, spacing 30, scroll 60 gives first 0 and last 8.
        int first = Math.max(0, (int) ((mScroll - center) / mSpacing) - 1);
        int last = Math.min(mData.size() - 1, (int) ((mScroll + center) / mSpacing) + 1);
        mPaint.setColor(0xff999999);
        mPaint.setStrokeWidth(mDensity);
        for (int i = first; i <= last; i++) {
            String value = mData.get(i);
            // Index i sits at center + i*mSpacing - mScroll, so the value at mScroll/mSpacing
            // lands on the centre line; in the example index 2 is at 150.
            float x = center + i * mSpacing - mScroll;
            boolean whole = !value.contains(".");
            // The tick is 40% of the height for whole values, 30% for ".5" and 20% for other
            // decimals.
            float tick = whole ? h * 0.4f : value.endsWith(".5") ? h * 0.3f : h * 0.2f;
            canvas.drawLine(x, 0, x, tick, mPaint);
            if (whole) {
                // The label sits 16 dp below the long tick.
                canvas.drawText(value, x, h * 0.4f + 16 * mDensity, mPaint);
            }
        }
        mPaint.setColor(0xff00c6b2);
        mPaint.setStrokeWidth(2 * mDensity);
        // The centre marker is drawn last, over the ticks.
        canvas.drawLine(center, 0, center, h * 0.5f, mPaint);
    }
}
