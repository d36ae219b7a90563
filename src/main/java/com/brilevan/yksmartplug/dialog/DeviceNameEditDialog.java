package com.brilevan.yksmartplug.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevan.yksmartplug.R;

/**
 * Name entry dialog, and the typed text is read through getEditText(). Unlike ConfirmDialog,
 * setButton here only changes text and listener, never visibility.
 */
public class DeviceNameEditDialog extends Dialog implements View.OnClickListener, DialogInterface {

    private DialogInterface.OnClickListener mBtOkListener;
    private DialogInterface.OnClickListener mBtCancelListener;

    private Button mBtOk;
    private Button mBtCancel;

    private TextView mTitle;
    private EditText mName;


    public DeviceNameEditDialog(Context context, int okStrId, DialogInterface.OnClickListener onClickListener) {
        super(context, R.style.Theme_CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);

        View v = inflater.inflate(R.layout.dialog_device_name_edit, null);

        mTitle = (TextView) v.findViewById(R.id.title);
        mName = (EditText) v.findViewById(R.id.name);

        mBtOk = (Button) v.findViewById(R.id.ok);
        mBtCancel = (Button) v.findViewById(R.id.cancel);

        mBtOk.setOnClickListener(this);
        mBtCancel.setOnClickListener(this);

        // An id of 0 or less falls back to the standard OK text.
        if (okStrId <= 0) {
            okStrId = R.string.dialog_button_ok;
        }


        // Only OK gets a listener here. Cancel has none until setButton(BUTTON_NEGATIVE, ...) is
        // called, though its button is already wired to onClick.
        setButton(BUTTON_POSITIVE,
                context.getString(okStrId),
                onClickListener);

        setContentView(v);
    }


    @Override
    public void dismiss() {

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
        }

        // There is no neutral button, so BUTTON_NEUTRAL also gives null.
        return null;
    }


    public void setTitle(String str) {
        mTitle.setText(str);
    }

    public EditText getEditText() {
        return mName;
    }


    @Override
    public void onClick(View v) {

        // Any tap on OK or Cancel closes the dialog afterwards, whether a listener is set or not.
        if (v.getId() == R.id.ok && mBtOkListener != null) {
            mBtOkListener.onClick(this, BUTTON_POSITIVE);
        } else if (v.getId() == R.id.cancel && mBtCancelListener != null) {
            mBtCancelListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        }

        cancel();

        this.dismiss();
    }


    @Override
    public void cancel() {
        // The back key reaches here too, so it is reported to the Cancel listener as
        // BUTTON_NEGATIVE.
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

        if (whichButton == BUTTON_POSITIVE) {
            mBtOk.setText(text);
            mBtOkListener = listener;
        }

        if (whichButton == BUTTON_NEGATIVE) {
            mBtCancel.setText(text);
            mBtCancelListener = listener;
        }

    }

}
