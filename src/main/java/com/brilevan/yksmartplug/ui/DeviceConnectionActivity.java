/*
 * Provisions a plug onto the phone's Wi-Fi. The AndroidAnnotations subclass sets the layout and
 * injects the views, after which init reads the product chosen earlier from StaticTempData and
 * prefills the current SSID. start shows a progress dialog and hands the SSID, the password and
 * the product data to DeviceManager; the result arrives in mConnectCallback, which saves the
 * device on success or shows a message on failure. Going back, cancelling the dialog or destroying
 * the activity stops the matching process.
 */
package com.brilevan.yksmartplug.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.StaticTempData;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.ProductInfoTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.device.DeviceInfo;
import com.brilevan.yksmartplug.device.DeviceInfoManager;
import com.brilevan.yksmartplug.dialog.NetworkProgressDialog;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.ErrorCode;
import com.bradavan.dtcloud.push.DTConnectedDevice;
import com.bradavan.dtcloud.push.DTIDeviceConnectCallback;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Wi-Fi provisioning for the product chosen in DeviceAddActivity: the phone's SSID and the
 * password go to the plug, which is then bound to the user and stored like a listed device.
 */
@EActivity(R.layout.activity_device_connection)
public class DeviceConnectionActivity extends BaseActivity {

    /**
     * Injected by the generated subclass, so these views are only usable from init onward, not in
     * onCreate.
     */
    @ViewById(R.id.title_text)
    TextView mTitleTv;
    @ViewById(R.id.et_ssid)
    EditText mSsidEt;
    @ViewById(R.id.et_password)
    EditText mPasswordEt;

    /**
     * Null when no product was chosen; start then refuses to run, and saveDevice reads it for the
     * name, icon and type.
     */
    private ProductInfoTable mProduct;
    private NetworkProgressDialog mProgressDialog;

    /**
     * The layout and views come from the annotations, so the base class hooks have nothing to do.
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

    @AfterViews
    void init() {
        mProduct = StaticTempData.getProductInfoForAddDevice();
        if (mProduct != null) {
            mTitleTv.setText(mProduct.getProductName());
        }
        // The application context is used for the Wi-Fi service, so the manager holds no reference
        // to this activity.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo() == null ? null : wifiManager.getConnectionInfo().getSSID();
        // The SSID comes quoted, or as "<unknown ssid>" when there is none.
        if (ssid != null && !ssid.startsWith("<")) {
            // A connection to "Home" is reported as "\"Home\"" and fills the field as Home.
            mSsidEt.setText(ssid.replace("\"", ""));
        }
    }

    @Click(R.id.iv_back)
    void back() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Stops any running provisioning before leaving, so it does not continue after the screen
        // closes.
        DeviceManager.stopDeviceMatchingNetwork();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Also covers exits that bypass onBackPressed, such as finish after success, and closes
        // the dialog before the window goes.
        DeviceManager.stopDeviceMatchingNetwork();
        closeDialog();
        super.onDestroy();
    }

    /**
     * Clearing the field makes repeated calls, from the callbacks and then from onDestroy, do
     * nothing.
     */
    private void closeDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    @Click(R.id.start)
    void start() {
        String ssid = mSsidEt.getText().toString();
        // A missing product, or an empty SSID field (left blank when the phone reported no
        // network), stops here with the connect-Wi-Fi hint.
        if (mProduct == null || ssid.length() == 0) {
            ToastUtils.showToast("请先连接Wi-Fi");
            return;
        }
        mProgressDialog = new NetworkProgressDialog(this, true, false);
        mProgressDialog.setProgressText("正在连接设备...");
        // Cancelling the dialog stops the provisioning.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DeviceManager.stopDeviceMatchingNetwork();
            }
        });
        mProgressDialog.show();
        try {
            // The product id is both the type the plug must report and the type it is bound with.
            DeviceManager.startDeviceMatchingNetwork(this, Integer.parseInt(mProduct.getProductConnectType()),
                    mProduct.getProductID(), mProduct.getProductID(), mProduct.getProductName(), ssid,
                    mPasswordEt.getText().toString(), mConnectCallback);
        } catch (RuntimeException e) {
            // Any runtime failure while starting, such as a connect type that Integer.parseInt
            // cannot read, closes the dialog and shows the please_login message.
            e.printStackTrace();
            closeDialog();
            ToastUtils.showToast(R.string.please_login);
        }
    }

    /**
     * Results may come from the provisioning thread, so both paths switch to the UI thread.
     */
    private DTIDeviceConnectCallback mConnectCallback = new DTIDeviceConnectCallback() {
        @Override
        public void onSuccess(final DTConnectedDevice device) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // saveDevice runs before finish, while mProduct is still set.
                    closeDialog();
                    saveDevice(device);
                    ToastUtils.showToast("添加设备成功");
                    finish();
                }
            });
        }

        @Override
        public void onFail(final int code, final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeDialog();
                    // A timeout and a bind error get their own text, and the bind error appends
                    // the SDK message after a colon only when it is non-null; any other code shows
                    // the SDK message as given.
                    if (code == ErrorCode.CONNECT_TIME_OUT) {
                        ToastUtils.showToast("连接超时，请确认设备处于配网状态并检查Wi-Fi密码");
                    } else if (code == ErrorCode.DEVICE_BIND_ERROR) {
                        ToastUtils.showToast(getString(R.string.binding_failed) + (msg == null ? "" : "：" + msg));
                    } else {
                        ToastUtils.showToast(msg);
                    }
                }
            });
        }
    };

    /**
     * Stores the new device as BradavanFragment.postGetBindingDevice does for a listed one.
     */
    private void saveDevice(DTConnectedDevice device) {
        UserTable user = ApplicationManager.getInstance().getCurrentUser();
        String mac = device.getMac();
        // An existing row for this uid and MAC is updated in place, so adding the same plug again
        // keeps one row and its current name; only a new row gets the product name and an empty
        // IP.
        DeviceTable deviceTable = DeviceTable.getDeviceByMac(user.getUid(), mac);
        if (deviceTable == null) {
            deviceTable = new DeviceTable();
            deviceTable.setMac(mac);
            deviceTable.setIp("");
            deviceTable.setDeviceName(mProduct.getProductName());
        }
        // These fields are written for both new and existing rows: type and image come from the
        // chosen product, and dataId comes from the cloud result.
        deviceTable.setBind(2);
        deviceTable.setUid(user.getUid());
        deviceTable.setImage(mProduct.getIconUrl());
        deviceTable.setType(mProduct.getProductID());
        deviceTable.setDataId(device.getDataId());
        deviceTable.save();
        // The in-memory DeviceInfo cache, keyed by MAC, gets an entry if it has none, and the
        // entry is marked online because the plug has just joined the network.
        DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mac);
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            deviceInfo.setMac(mac);
            DeviceInfoManager.getInstance().putDeviceInfo(mac, deviceInfo);
        }
        deviceInfo.setOnline(true);
    }
}
