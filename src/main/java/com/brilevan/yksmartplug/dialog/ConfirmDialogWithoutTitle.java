/*
 * Shows a message with OK and Cancel in a custom-themed dialog and forwards the choice as a
 * DialogInterface button code. Both buttons share one click handler, which clears the listener,
 * dismisses and then reports.
 */
package com.brilevan.yksmartplug.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brilevan.yksmartplug.R;

/**
 * Message with OK (text okStrId) and Cancel. The listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE,
 * once, and the dialog closes.
 */
public class ConfirmDialogWithoutTitle extends Dialog implements View.OnClickListener {

    private TextView mVContent;
    private DialogInterface.OnClickListener mOnClickListener;

    public ConfirmDialogWithoutTitle(Context context, int okStrId, DialogInterface.OnClickListener onClickListener) {
        super(context, R.style.Theme_CustomDialog);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_without_title, null);
        setContentView(contentView);
        mOnClickListener = onClickListener;
        mVContent = (TextView) contentView.findViewById(R.id.content);
        Button ok = (Button) contentView.findViewById(R.id.ok);
        // okStrId is a string resource id, so the OK label can differ per caller while Cancel
        // keeps the layout's text.
        ok.setText(okStrId);
        ok.setOnClickListener(this);
        // Cancel shares this handler; onClick tells the buttons apart by view id.
        contentView.findViewById(R.id.cancel).setOnClickListener(this);
    }

    public void setContent(String content) {
        mVContent.setText(content);
    }

    @Override
    public void onClick(View v) {
        // Cleared first, so a second tap before the dialog is gone reports nothing.
        DialogInterface.OnClickListener listener = mOnClickListener;
        mOnClickListener = null;
        // The dialog is dismissed before the listener runs, so the listener may show another
        // dialog without this one still on screen.
        dismiss();
        if (listener != null) {
            // Any view other than the OK button counts as negative.
            listener.onClick(this, v.getId() == R.id.ok ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
        }
    }
}
