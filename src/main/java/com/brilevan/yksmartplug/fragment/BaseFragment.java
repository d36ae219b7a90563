/*
 * Base fragment that pushes its content below the title bar area: it is registered with
 * FitSystemWindowsHelper from onCreate until onDestroy, and it applies the height the helper
 * reports as the top padding of mContent.
 */
package com.brilevan.yksmartplug.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brilevan.yksmartplug.view.FitSystemWindowsHelper;

public class BaseFragment extends Fragment implements FitSystemWindowsHelper.OnSystemWindowsListener {


    /**内容布局*/
    public View mContent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FitSystemWindowsHelper.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FitSystemWindowsHelper.getInstance().removeListener(this);
    }

    /**
     * 刷新 布局
     * @param emptyViewHeight
     */
    @Override
    public void onUpdateTitleBarEmptyView(int emptyViewHeight) {

        // Updates are ignored until a subclass assigns mContent; left, right and bottom padding
        // are reset to zero.
        if(mContent != null) {
            mContent.setPadding(0, emptyViewHeight, 0, 0);
        }
    }

}
