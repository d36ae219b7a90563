/*
 * Renames one device. onCreate reads the dataId before the views are set up, initViews fills the
 * field with the current name, and save sends the trimmed name to DeviceManager.renameDevice
 * behind a progress dialog. On errcode 0 the local DeviceTable row with that dataId takes the new
 * name, the caller receives it with RESULT_OK, and the screen closes; other errcodes show the
 * server's errmsg and leave the screen open.
 */
package com.brilevan.yksmartplug.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.dialog.NetworkProgressDialog;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;

import org.json.JSONObject;

/**
 * Renames a device (extras edit_id = dataId, edit_name) on the cloud, then in the local table, and
 * returns the new name in the result extra "value".
 */
public class DeviceNameActivity extends BaseActivity {
    private EditText mNameEt;
    private String mDataId;
    private NetworkProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_name);
        // Null when the extra is absent; the value is passed to renameDevice as it is.
        mDataId = getIntent().getStringExtra("edit_id");
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mNameEt = (EditText) findViewById(R.id.device_name);
        String name = getIntent().getStringExtra("edit_name");
        if (name != null) {
            mNameEt.setText(name);
            // Places the cursor after the last character, so typing adds to the end of the name.
            mNameEt.setSelection(name.length());
        }
    }

    @Override
    protected void initEvents() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.save:
                save();
                break;
        }
    }

    private void closeDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    private void save() {
        // Trimmed, so a name of only spaces counts as empty and is refused, and "  Lamp " is saved
        // as "Lamp".
        final String name = mNameEt.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast(R.string.input_device_name);
            return;
        }
        mProgressDialog = new NetworkProgressDialog(this, false, false);
        mProgressDialog.setProgressText(getString(R.string.save));
        mProgressDialog.show();
        DeviceManager.renameDevice(mDataId, name, new DTIOperateCallback() {
            @Override
            public void onSuccess(Object body, int code) {
                // The dialog closes first, so it closes on every path, including a JSON error.
                closeDialog();
                try {
                    JSONObject response = (JSONObject) body;
                    if (response.getInt("errcode") == 0) {
                        // A missing local row is skipped; the cloud rename still counts as success
                        // and the result is still returned.
                        DeviceTable device = DeviceTable.getDeviceByDataId(mDataId);
                        if (device != null) {
                            device.setDeviceName(name);
                            device.save();
                        }
                        ToastUtils.showToast(R.string.save_successfully);
                        setResult(RESULT_OK, new Intent().putExtra("value", name));
                        finish();
                    } else {
                        ToastUtils.showToast(response.getString("errmsg"));
                    }
                } catch (Throwable e) {
                    // Reached when the body is not a JSONObject or lacks errcode or errmsg.
                    e.printStackTrace();
                    ToastUtils.showToast(R.string.change_failed);
                }
            }

            @Override
            public void onFail(Object error, int code, String message) {
                closeDialog();
                ToastUtils.showToast(R.string.change_failed);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog that is still open if the user leaves during the request.
        closeDialog();
    }
}
