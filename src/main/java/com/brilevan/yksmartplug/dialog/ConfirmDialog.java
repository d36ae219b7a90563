/*
 * Builds a custom-layout dialog with an optional title and icon, a message or custom content view,
 * and up to three buttons whose listeners are kept in fields. The constructor routes every
 * button's click to onClick and installs positive and negative buttons that share one listener, so
 * that listener tells them apart by its which argument. setButton records each listener and
 * reveals the button with its divider images. show() then hides dividers, or the whole button bar,
 * to match the visible buttons, so buttons must be configured before show().
 */
package com.brilevan.yksmartplug.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevan.yksmartplug.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener, DialogInterface {

    /**
     * These are set only through setButton; a null listener means a tap on that button just closes
     * the dialog.
     */
    private DialogInterface.OnClickListener mBtOkListener;
    private DialogInterface.OnClickListener mBtCancelListener;
    private DialogInterface.OnClickListener mBtNeutralListener;

    private TextView mTvTitle;
    private ImageView mIcon;
    private LinearLayout mLayoutTitle;
    private LinearLayout mLayoutContent;
    private LinearLayout mLayoutContorller;
    private TextView mTextView;
    private Button mBtOk;
    private Button mBtCancel;

    private Button mBtNeutral;

    /**
     * This is the divider next to the cancel button; setButton shows it for the negative or
     * neutral button, and show() hides it again if cancel is not visible.
     */
    private ImageView mGap;

    /**
     * This divider goes with the ok and neutral buttons; show() hides it when either of those two
     * is not visible.
     */
    private ImageView mGap2;


    public ConfirmDialog(Context context,
                         int iconResId,
                         int titleId,
                         String message,
                         int okStrId, DialogInterface.OnClickListener onClickListener) {
        super(context, R.style.Theme_CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);

        View v = inflater.inflate(R.layout.dialog_confirm, null);

        mTvTitle = (TextView) v.findViewById(R.id.title);
        mIcon = (ImageView) v.findViewById(R.id.icon);
        mLayoutTitle = (LinearLayout) v.findViewById(R.id.layout_title);
        mLayoutContent = (LinearLayout) v.findViewById(R.id.layout_content);
        mLayoutContorller = (LinearLayout) v.findViewById(R.id.layout_contorller);
        mTextView = (TextView) v.findViewById(R.id.textView);
        mBtOk = (Button) v.findViewById(R.id.ok);
        mBtCancel = (Button) v.findViewById(R.id.cancel);

        mBtNeutral = (Button) v.findViewById(R.id.neutral);

        mGap = (ImageView) v.findViewById(R.id.gap);
        mGap2 = (ImageView) v.findViewById(R.id.gap2);

        // A titleId of 0 or less hides the whole title row, which later makes show() give the
        // content a 100dp minimum height.
        if (titleId > 0) {
            mTvTitle.setText(titleId);
        } else {
            mLayoutTitle.setVisibility(View.GONE);
        }

        if (iconResId > 0) {
            mIcon.setImageResource(iconResId);
        } else {
            mIcon.setVisibility(View.GONE);
        }
        mBtOk.setOnClickListener(this);

        mBtCancel.setOnClickListener(this);

        mBtNeutral.setOnClickListener(this);

        // An okStrId of 0 or less falls back to the stock OK text; the cancel text is always the
        // stock one.
        if (okStrId <= 0) {
            okStrId = R.string.dialog_button_ok;
        }

        if (message != null) {
            mTextView.setText(message);
        }

        // Both buttons end up visible with their dividers even when onClickListener is null, in
        // which case tapping them only closes the dialog.
        setButton(BUTTON_POSITIVE,
                context.getString(okStrId),
                onClickListener);

        setButton(BUTTON_NEGATIVE,
                context.getString(R.string.dialog_button_cancel),
                onClickListener);

        setContentView(v);
    }


    @Override
    public void dismiss() {

        // Views added by setCustomContent are dropped on every dismiss, including the one
        // Dialog.cancel() triggers, so they must be added again before the next show().
        mLayoutContent.removeAllViews();

        super.dismiss();

    }


    /**
     * Gets one of the buttons used in the dialog.
     * <p>
     * If the identifier matches no button, then null is returned.
     *
     * @param whichButton The identifier of the button that should be returned.
     * @return The button from the dialog, or null.
     */
    public Button getButton(int whichButton) {
        if (whichButton == BUTTON_POSITIVE) {
            return mBtOk;
        } else if (whichButton == BUTTON_NEGATIVE) {
            return mBtCancel;
        } else if (whichButton == BUTTON_NEUTRAL) {
            return mBtNeutral;
        }

        return null;
    }

    public TextView getMessageView() {
        return mTextView;
    }


    @Override
    public void onClick(View v) {

        // Only the tapped button's listener fires, and the dialog closes whether or not a listener
        // was set.
        if (v.getId() == R.id.ok && mBtOkListener != null) {
            mBtOkListener.onClick(this, BUTTON_POSITIVE);
        } else if (v.getId() == R.id.cancel && mBtCancelListener != null) {
            mBtCancelListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        } else if (v.getId() == R.id.neutral && mBtNeutralListener != null) {
            mBtNeutralListener.onClick(this, BUTTON_NEUTRAL);
        }
        // The tapped button's listener has been called; cancel() would call the cancel listener too.
        super.cancel();

        this.dismiss();
    }


    /**
     * This runs on a back press or an explicit cancel() and reports BUTTON_NEGATIVE to the cancel
     * listener, so backing out looks the same as pressing cancel.
     */
    @Override
    public void cancel() {
        if (mBtCancelListener != null) {
            mBtCancelListener.onClick(this, BUTTON_NEGATIVE);
        }

        super.cancel();
    }

    /**
     * Set a listener to be invoked when the given button of the dialog is pressed.
     *
     * @param textId   The resource id of the text to display in the button
     * @param listener The {@link DialogInterface.OnClickListener} to use.
     */
    public void setButton(int whichButton, int textId, DialogInterface.OnClickListener listener) {
        setButton(whichButton, getContext().getResources().getString(textId), listener);
    }


    /**
     * Set a listener to be invoked when the given button of the dialog is pressed.
     *
     * @param text     The text to display in the button
     * @param listener The {@link DialogInterface.OnClickListener} to use.
     */
    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {

        // Each branch sets the text, shows the button and its divider, and stores the listener; an
        // unknown whichButton changes nothing. Calling this again for the same button replaces the
        // earlier listener.
        if (whichButton == BUTTON_POSITIVE) {
            mBtOk.setText(text);
            mBtOk.setVisibility(View.VISIBLE);
            mGap2.setVisibility(View.VISIBLE);
            mBtOkListener = listener;
        }

        if (whichButton == BUTTON_NEGATIVE) {
            mBtCancel.setText(text);
            mBtCancel.setVisibility(View.VISIBLE);
            mGap.setVisibility(View.VISIBLE);
            mBtCancelListener = listener;
        }

        if (whichButton == BUTTON_NEUTRAL) {
            mBtNeutral.setText(text);
            mBtNeutral.setVisibility(View.VISIBLE);
            mGap.setVisibility(View.VISIBLE);
            mGap2.setVisibility(View.VISIBLE);
            mBtNeutralListener = listener;
        }
    }

    /**
     * Hides the plain message text and appends the view after any views already added; dismiss()
     * removes them all.
     */
    public void setCustomContent(View view) {

        mTextView.setVisibility(View.GONE);
        mLayoutContent.addView(view);
    }

    @Override
    public void setTitle(int textId) {

        mTvTitle.setText(getContext().getText(textId));
    }

    public void setTitle(String title) {

        mTvTitle.setText(title);
    }

    @Override
    public void show() {

        // Dividers follow the buttons: for example, with ok and cancel visible but neutral not,
        // mGap stays and mGap2 is hidden.
        if (mBtCancel.getVisibility() != View.VISIBLE) {

            mGap.setVisibility(View.GONE);
        }

        if (mBtNeutral.getVisibility() != View.VISIBLE) {

            mGap2.setVisibility(View.GONE);
        }

        if (mBtOk.getVisibility() != View.VISIBLE) {

            mGap2.setVisibility(View.GONE);
        }

        // When no button is visible, the whole button bar is removed rather than left as empty
        // space.
        if (mBtCancel.getVisibility() != View.VISIBLE
                && mBtNeutral.getVisibility() != View.VISIBLE
                && mBtOk.getVisibility() != View.VISIBLE) {

            mLayoutContorller.setVisibility(View.GONE);
        }

        if (mLayoutTitle.getVisibility() != View.VISIBLE) {

            // Converts 100dp to pixels for the current screen density, for example 200 px at
            // density 2.0.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    100,
                    getContext().getResources().getDisplayMetrics());
            mLayoutContent.setMinimumHeight(height);

        }

        super.show();
    }

}
