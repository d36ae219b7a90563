/*
 * Wraps a single DtWebView in a frame layout. It builds the web view, adds it filling the frame,
 * centred, and gives it focus. It then passes the host's pause, resume and destroy calls on to it.
 * Hosts reach the web view through getWebView.
 */
package com.brilevan.yksmartplug.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

@SuppressLint("NewApi")
public class DtWebPage extends FrameLayout {

    private DtWebView mDtWebView;

    public DtWebPage(Context context) {
        this(context, null);
    }

    public DtWebPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DtWebPage(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is not passed on, so the frame is always built with style 0.
        super(context, attrs, 0);
        init();
    }

    private void init() {
        initViews();
    }

    /**
     * 初始化view
     */
    private void initViews() {
        // 初始化dtwebview
        mDtWebView = new DtWebView(this.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        params.gravity = Gravity.CENTER;
        mDtWebView.setLayoutParams(params);
        addView(mDtWebView);
        // FOCUS_DOWN asks for focus as if moving down into the view, right after it is added.
        mDtWebView.requestFocus(FOCUS_DOWN);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Adds nothing to the default touch handling.
        return super.onTouchEvent(event);
    }

    public DtWebView getWebView() {
        return mDtWebView;
    }
    
    public void onPause() {
        mDtWebView.onPause();
    }

    public void onResume() {
        mDtWebView.onResume();
    }

    
    public void onDestroy() {
        // Only forwards the call; the web view stays attached to this layout.
        mDtWebView.onDestroy();
    }

}
