/*
 * Lists the current user's bound devices and handles the adapter's row actions. onResume reloads
 * the list from DeviceTable each time the screen shows, so a rename done on the edit screen
 * appears on return. deleteDevice unbinds on the cloud first, and only on an accepted errcode
 * removes the local row and the cached DeviceInfo before reloading; editDevice opens the edit
 * screen with the device's dataId and name.
 */
package com.brilevan.yksmartplug.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.adapter.DeviceEditAdapter;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.device.DeviceInfoManager;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.push.DTRequestResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's bound devices; DeviceEditAdapter calls back deleteDevice and editDevice.
 */
public class DeviceEditActivity extends BaseActivity {
    private DeviceEditAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_edit);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mAdapter = new DeviceEditAdapter(this);
        ((ListView) findViewById(R.id.listView)).setAdapter(mAdapter);
    }

    @Override
    protected void initEvents() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDevices();
    }

    /**
     * With no logged-in user or no rows, the adapter gets an empty list rather than null.
     */
    private void loadDevices() {
        UserTable user = ApplicationManager.getInstance().getCurrentUser();
        List<DeviceTable> list = user == null ? null : DeviceTable.getBindingDeviceByUid(user.getUid());
        mAdapter.setDeviceList(list == null ? new ArrayList<DeviceTable>() : list);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    /**
     * A failed request, or any errcode other than 0 or 400011, leaves the row in place and shows
     * remove_binding_failed.
     */
    public void deleteDevice(final DeviceTable device) {
        DeviceManager.unbindDevice(device.getMac(), device.getDataId(), new DTIOperateCallback() {
            @Override
            public void onSuccess(Object data, int code) {
                int errcode = ((DTRequestResult) data).errcode;
                // 400011 (no such binding) counts as gone, as in MenuAdapter.
                if (errcode == 0 || errcode == 400011) {
                    // The local row and its cache entry go before the reload, so the refreshed
                    // list no longer shows the device.
                    device.delete();
                    DeviceInfoManager.getInstance().removeDeviceInfo(device.getMac());
                    loadDevices();
                } else {
                    ToastUtils.showToast(R.string.remove_binding_failed);
                }
            }

            @Override
            public void onFail(Object data, int code, String msg) {
                ToastUtils.showToast(R.string.remove_binding_failed);
            }
        });
    }

    /**
     * Uses the extra keys edit_id and edit_name, the same keys DeviceNameActivity reads.
     */
    public void editDevice(DeviceTable device) {
        EditDeviceActivity_.intent(this).extra("edit_id", device.getDataId())
                .extra("edit_name", device.getDeviceName()).start();
    }
}
