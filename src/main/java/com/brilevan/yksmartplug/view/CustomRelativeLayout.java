/*
 * Forwards each size change to one optional listener after the base class has handled it, so a
 * screen can react to the layout's resizing.
 */
package com.brilevan.yksmartplug.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports its size changes to a listener.
 */
public class CustomRelativeLayout extends RelativeLayout {

    public interface onSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private onSizeChangedListener mListener;

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(onSizeChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without a listener the change is only handled by RelativeLayout.
        if (mListener != null) {
            mListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
