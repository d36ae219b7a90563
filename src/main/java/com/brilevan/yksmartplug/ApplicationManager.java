/*
 * Application subclass that boots the app once per process and then serves as a process-wide
 * holder of session state. onCreate stores the instance for getInstance and sets up Stetho,
 * ActiveAndroid, the crash handler, the saved user, the preferences and the cloud SDK. It also
 * hooks DeviceInfoManager into DeviceManager for device state and messages. After that, screens
 * read and write the current user, the device being controlled, the device and timer lists and the
 * update-check flags through plain getters and setters on that single instance.
 */
package com.brilevan.yksmartplug;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.brilevan.yksmartplug.bean.TimerBean;
import com.brilevan.yksmartplug.business.DHomePrefs_;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.device.DeviceInfoManager;
import com.brilevan.yksmartplug.utils.Debugger;
import com.bradavan.dtcloud.utils.VersionUtil;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.facebook.stetho.Stetho;

import java.util.ArrayList;
import java.util.List;

public class ApplicationManager extends Application {

    /**
     * Created in onCreate after initCurrentUser, so it is null until then.
     */
    DHomePrefs_ prefs;

    private UserTable mCurrentUser = null;
    private DeviceTable mCurrentControlDevice = null;
    /**
     * Set first thing in onCreate, so getInstance returns null only before the Application has
     * been created.
     */
    private static ApplicationManager mRef = null;
    private boolean isCheckedUpdate = false;
    private boolean isHasUpdate = false;
    private boolean isNeedUpdate = false;
    private String updateUrlDirect;
    /**
     * Starts as the empty string, while updateUrlDirect starts null, so callers that read the URL
     * before an update check should expect null.
     */
    private String updateContent = "";
    private boolean isShowUpdate = false;
    private boolean isUserMessageNotify = false;
    private List<DeviceTable> mDeviceList;
    private List<TimerBean.ResultBean> mCurrentTimerList;


    @Override
    public void onCreate() {
        super.onCreate();
        Stetho.initializeWithDefaults(this);
        mRef = this;
        // ActiveAndroid is set up ahead of initCurrentUser, which loads the stored user through
        // UserTable.getCurrentUser.
        ActiveAndroid.initialize(this);
        // Register the crash handler
        Thread.setDefaultUncaughtExceptionHandler(AppUncaughtExceptionHandler.getInstance());
        this.initCurrentUser();
        prefs = new DHomePrefs_(this);

        //合集初始化
        DtCloudManager.setAppInfo("YOUR_APP_ID", "YOUR_APP_SECRET", "YOUR_APP_SECRET");
        DtCloudManager.setTestEnvironment(false);
        // Init reports through the callback. In onSuccess, code 0 is logged as success and any
        // other code is logged as a failure with its message. onFail logs the message and the
        // code.
        DtCloudManager.init(this, new DTIOperateCallback() {
            @Override
            public void onSuccess(Object errmsg, int errode) {
                if(errode == 0){
                    System.out.println("初始化成功");
                }else {
                    System.out.println("初始化失败:"+errmsg.toString());
                }
            }
            @Override
            public void onFail(Object errmsg, int errcode, String s) {
                System.out.println("初始化错误："+errmsg+",errcode="+errcode);
            }
        });

        // The same DeviceInfoManager singleton receives both device state changes and device
        // messages from DeviceManager.
        DeviceManager.registerDeviceStateCallback(DeviceInfoManager.getInstance());
        DeviceManager.registerDeviceMessageCallback(DeviceInfoManager.getInstance());

        Debugger.logD("Application", "onCreate, deviceInfo: " + VersionUtil.getDeviceInfo());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Debugger.logD("Application", "onLowMemory");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Debugger.logD("Application", "onTerminate");
    }

    private void initCurrentUser() {
        this.setCurrentUser(UserTable.getCurrentUser());
    }

    public static ApplicationManager getInstance() {
        return mRef;
    }

    public UserTable getCurrentUser() {
        return mCurrentUser;
    }

    public void setCurrentUser(UserTable currentUser) {
        this.mCurrentUser = currentUser;
    }

    public DeviceTable getCurrentControlDevice() {
        return mCurrentControlDevice;
    }

    public void setCurrentControlDevice(DeviceTable currentControlDevice) {
        this.mCurrentControlDevice = currentControlDevice;
    }

    public boolean isCheckedUpdate() {
        return isCheckedUpdate;
    }

    public void setCheckedUpdate(boolean isCheckedUpdate) {
        this.isCheckedUpdate = isCheckedUpdate;
    }

    public boolean isHasUpdate() {
        return isHasUpdate;
    }

    public void setHasUpdate(boolean isHasUpdate) {
        this.isHasUpdate = isHasUpdate;
    }

    public boolean isNeedUpdate() {
        return isNeedUpdate;
    }

    public void setNeedUpdate(boolean isNeedUpdate) {
        this.isNeedUpdate = isNeedUpdate;
    }

    public boolean isShowUpdate() {
        return isShowUpdate;
    }

    public void setShowUpdate(boolean isShowUpdate) {
        this.isShowUpdate = isShowUpdate;
    }

    public String getUpdateUrlDirect() {
        return updateUrlDirect;
    }

    public void setUpdateUrlDirect(String updateUrlDirect) {
        this.updateUrlDirect = updateUrlDirect;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public boolean isUserMessageNotify() {
        return isUserMessageNotify;
    }

    public void setUserMessageNotify(boolean userMessageNotify) {
        isUserMessageNotify = userMessageNotify;
    }

    /**
     * Created lazily, so this never returns null, even after setDeviceList(null). The returned
     * list is the live field, so changes to it are seen by every later caller.
     */
    public List<DeviceTable> getDeviceList() {
        if (mDeviceList == null) {
            mDeviceList = new ArrayList<>();
        }

        return mDeviceList;
    }

    public void setDeviceList(List<DeviceTable> deviceList) {
        mDeviceList = deviceList;
    }

    /**
     * Appends without checking for duplicates, and creates the list first if it is missing.
     */
    public void addDeviceList(DeviceTable deviceTable) {
        if (mDeviceList == null) {
            mDeviceList = new ArrayList<>();
        }

        mDeviceList.add(deviceTable);
    }

    /**
     * Unlike the device list, this is not created lazily and returns null until
     * setmCurrentTimerList is called.
     */
    public List<TimerBean.ResultBean> getmCurrentTimerList() {
        return mCurrentTimerList;
    }

    public void setmCurrentTimerList(List<TimerBean.ResultBean> currentTimerList) {
        mCurrentTimerList = currentTimerList;
    }
}
