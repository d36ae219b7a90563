// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), not served: only what the app calls.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

/**
 * Shows VISIBLE items of its adapter with the current one in the middle. Dragging by one item
 * height moves the current item by one (wrapping round when cyclic); listeners hear when a drag
 * starts and ends.
 */
public abstract class AbstractWheel extends LinearLayout {

    private static final int VISIBLE = 5;

    private NumericWheelAdapter mAdapter;
    private boolean mCyclic;
    private int mCurrentItem;
    private float mLastY;
    private final List<OnWheelScrollListener> mListeners = new ArrayList<OnWheelScrollListener>();

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        mAdapter = adapter;
        mCurrentItem = 0;
        removeAllViews();
        for (int i = 0; i < VISIBLE; i++) {
            addView(adapter.getItem(-1, null, this), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        update();
    }

    public NumericWheelAdapter getViewAdapter() {
        return mAdapter;
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        update();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        mCurrentItem = mCyclic ? (index % count + count) % count : Math.max(0, Math.min(count - 1, index));
        update();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mListeners.add(listener);
    }

    private void update() {
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getItemsCount();
        for (int i = 0; i < getChildCount(); i++) {
            int index = mCurrentItem + i - VISIBLE / 2;
            if (mCyclic && count > 0) {
                index = (index % count + count) % count;
            }
            View child = getChildAt(i);
            mAdapter.getItem(index, child, this);
            child.setAlpha(i == VISIBLE / 2 ? 1f : 0.4f);
        }
    }

    /**
     * Dragging moves the current item at once, in whole-item steps, with no fling or settling
     * animation, unlike android-spinnerwheel, whose wheels keep scrolling after a fling and then
     * settle on an item.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mAdapter == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                for (OnWheelScrollListener l : mListeners) {
                    l.onScrollingStarted(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float itemHeight = Math.max(1f, getHeight() / (float) VISIBLE);
                int steps = (int) ((mLastY - event.getY()) / itemHeight);
                if (steps != 0) {
                    mLastY -= steps * itemHeight;
                    setCurrentItem(mCurrentItem + steps);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (OnWheelScrollListener l : mListeners) {
                    l.onScrollingFinished(this);
                }
                break;
        }
        return true;
    }
}
