/*
 * Shows the user agreement, which lives entirely in the layout; onCreate sets it up, and the back
 * arrow, handled in onClick, closes the screen.
 */
package com.brilevan.yksmartplug.ui;

import android.os.Bundle;
import android.view.View;

import com.brilevan.yksmartplug.R;

/**
 * The user agreement, as static text in the layout.
 */
public class ClauseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clause);
        initViews();
        initEvents();
    }

    /**
     * Nothing to fill in, since the agreement text needs no data.
     */
    @Override
    protected void initViews() {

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
