/*
 * Builds a titleless dialog from a progress layout and lets callers change its text while it
 * shows. cancelable governs the back key, canceledOnTouchOutside taps outside the window.
 */
package com.brilevan.yksmartplug.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brilevan.yksmartplug.R;

/**
 * Spinner with a line of text, shown while a request runs.
 */
public class NetworkProgressDialog extends Dialog {

    private TextView mVProgressText;

    public NetworkProgressDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside) {
        super(context, R.style.Theme_CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_network_progress, null);
        setContentView(contentView);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        // setProgressText writes to this view; until then the layout's own text shows.
        mVProgressText = (TextView) contentView.findViewById(R.id.progress_text);
    }

    public void setProgressText(String text) {
        mVProgressText.setText(text);
    }
}
