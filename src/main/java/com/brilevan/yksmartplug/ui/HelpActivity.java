package com.brilevan.yksmartplug.ui;

import android.view.View;

import com.brilevan.yksmartplug.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * Static help text; the layout holds it all.
 */
@EActivity(R.layout.activity_help)
public class HelpActivity extends BaseActivity {

    /**
     * Nothing to set up; the layout holds the text.
     */
    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onClick(View v) {

    }

    @Click(R.id.iv_back)
    void back() {
        finish();
    }
}
