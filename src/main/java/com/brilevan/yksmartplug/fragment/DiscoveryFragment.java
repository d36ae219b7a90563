/*
 * Discovery tab with three entries. Experience opens ExperienceActivity_ for anyone; scene only
 * shows a login toast when no user is logged in; scan opens DeviceAddActivity_ for a logged-in
 * user or shows the same toast. The layout is inflated once into mContent and reused when the view
 * is recreated, and its top padding is set from FitSystemWindowsHelper each time.
 */
package com.brilevan.yksmartplug.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.ui.DeviceAddActivity_;
import com.brilevan.yksmartplug.ui.ExperienceActivity_;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.brilevan.yksmartplug.view.FitSystemWindowsHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/****
 * 发现
 * <p/>
 */
@EFragment(R.layout.fragment_discovery)
public class DiscoveryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bound by AndroidAnnotations from the fragment's layout; init attaches the click handlers
     * once they are set.
     */
    @ViewById(R.id.rl_exp)
    View mExpView;
    @ViewById(R.id.rl_scene)
    View mSceneView;
    @ViewById(R.id.rl_scan)
    View mScanView;

    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated view reuses the cached layout, so it is detached from its old parent first,
        // because an Android view can have only one parent.
        if (mContent != null) {
            ViewGroup p = (ViewGroup) mContent.getParent();
            if (p != null) {
                p.removeView(mContent);
            }
        } else {
            mContent = inflater.inflate(R.layout.fragment_discovery, container, false);
        }

        // Applies the helper's current height now instead of waiting for a listener call.
        int height = FitSystemWindowsHelper.getInstance().getEmptyViewHeight();
        onUpdateTitleBarEmptyView(height);
        return mContent;
    }

    @AfterViews
    public void init() {
        mExpView.setOnClickListener(this);
        mSceneView.setOnClickListener(this);
        mScanView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Read on each click, so a login or logout after the fragment opened is taken into
        // account.
        UserTable currentUser = ApplicationManager.getInstance().getCurrentUser();
        // For rl_scan, this Intent gets the device add page as its target.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.rl_exp:
                intent.setClass(getContext(), ExperienceActivity_.class);
                startActivity(intent);
                break;
            case R.id.rl_scene:
                // For a logged-in user, the scene entry does nothing here.
                if (currentUser == null) {
                    ToastUtils.showToast(R.string.please_login);
                }
                break;
            case R.id.rl_scan:
                if (currentUser == null) {
                    ToastUtils.showToast(R.string.please_login);
                } else {
                    intent.setClass(getContext(), DeviceAddActivity_.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }
}
