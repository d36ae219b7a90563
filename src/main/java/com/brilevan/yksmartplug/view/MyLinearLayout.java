package com.brilevan.yksmartplug.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brilevan.yksmartplug.utils.SystemBarUtils;

public class MyLinearLayout extends LinearLayout{

	private Rect windowInsets = new Rect();
	private Rect tempInsets = new Rect();
	
	public MyLinearLayout(Context context) {
		super(context, null);
	}
	
    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Keeps the insets as received. On API 19 and above the layout itself is given zero
		// insets, and the inset height is passed on as the spacer height instead.
		windowInsets.set(insets);
		System.out.println("Test: Drag fitSystemWindows" + windowInsets.toString());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// KITKAT 以下系统不拉伸顶部栏
			super.fitSystemWindows(insets);
		} else {
			// KITKAT 直接设置间隙为0，避免外部系统自动适应时让顶部也适应
			super.fitSystemWindows(new Rect(0, 0, 0, 0));
			updateTitleBarEmptyView();
		}
		// Returning false reports the insets as not consumed, so they still reach other views.
		return false;
	}
	
	private void updateTitleBarEmptyView() {
		int insetHight = windowInsets.top;
		int statusBarHeight = SystemBarUtils.getStatusBarHeight(getContext());
		// Only the top inset is the status bar; a bottom inset such as a navigation bar is left
		// out. With top 72 and a 72px status bar the result is 72.
		int emptyViewHight = Math.min(insetHight, statusBarHeight);
		FitSystemWindowsHelper.getInstance().onUpdateTitleBarEmptyView(emptyViewHight);
	}

}
