/*
 * Shows the about screen: onCreate sets the layout, then initViews fills the version line and
 * initEvents wires the back arrow, whose click closes the activity.
 */
package com.brilevan.yksmartplug.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brilevan.yksmartplug.R;
import com.bradavan.dtcloud.utils.VersionUtil;

/**
 * About screen: the app's name and version.
 */
public class AboutDtActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        initEvents();
    }

    /**
     * The version line joins the app name, the text " V" and VersionUtil's version code, so a
     * version code of 3 ends the line with " V3".
     */
    @Override
    protected void initViews() {
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.app_name) + " V" + VersionUtil.getVersionCode());
    }

    @Override
    protected void initEvents() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
