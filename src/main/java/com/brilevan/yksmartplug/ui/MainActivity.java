/*
 * Hosts the app's main tabbed screen and fetches weather for the device's current location. On
 * creation it asks the Locator for a network-based position, opens the gesture unlock screen on
 * top when a pattern is saved, and requests storage and location permissions. Once views are
 * injected it builds three fragment tabs and, for a logged-in user, refreshes the product list. A
 * found location becomes a "longitude,latitude" string sent with the current user's uid and token
 * in a weather request; a reply with errcode 0 fills the temperature, city and weather text views,
 * while a failure shows a toast chosen by its Volley error type.
 */
package com.brilevan.yksmartplug.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.business.ProductInfoBusiness;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.fragment.DiscoveryFragment_;
import com.brilevan.yksmartplug.fragment.BradavanFragment_;
import com.brilevan.yksmartplug.fragment.ProfileFragment_;
import com.brilevan.yksmartplug.net.http.PostGetWeather;
import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.utils.Locator;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.brilevan.yksmartplug.view.LockPatternUtils;
import com.brilevan.yksmartplug.view.home.TabManager;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

@EActivity(R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity implements Locator.Listener, EasyPermissions.PermissionCallbacks {

    private static final String TAG = "MainActivity";
    private static final int REQUEST_CODE_PHONE_PERMISSION = 1;
    public static final String ACTION_INTENT = "com.brilevan.yikkong.ui.main.activity";

    public static final String EXTRA_KEY_MENU = "extra_key_menu";

    public static final int EXTRA_VALUE_MENU_DEVICE_MANAGER = 1;
    public static final int EXTRA_VALUE_MENU_ASSISTANT = 2;

    @ViewById(android.R.id.tabhost)
    TabHost        mTabHost;
    private TabManager mTabManager;

    private Boolean hasUpdateWeather = false;
    /**
     * Handles the weather reply: a null reply is ignored, and only errcode 0 touches the views. A
     * missing key, a parse error or a failure inside changeWeatherForTab is swallowed by the
     * catch, which leaves the previous text on screen.
     */
    private Response.Listener<JSONObject> mWeatherListener = new Response.Listener<JSONObject>() {


        private static final String TAG = "BradavanFragment";

        @Override
        public void onResponse(JSONObject response) {
            if (response == null) {
                return;
            }
            try {
                int errcode = response.getInt("errcode");
                if (errcode == 0) {
                    // Set before the data object is parsed, so it stays true even when parsing the
                    // fields below fails.
                    hasUpdateWeather = true;
                    String errmsg = response.getString("errmsg");
                    JSONObject object = response.getJSONObject("data");
                    String weather = object.getString("weather");
                    String weatherImg = object.getString("weather_img");
                    String temperature = object.getString("temperature");
                    String city = object.getString("city");

                    changeWeatherForTab(city, weather, weatherImg, temperature);
                }
            } catch (Throwable e) {
            }

        }
    };
    Locator mLocator;
    /**
     * Picks a toast by error type: no connection, timeout, or any other non-null error; a null
     * error shows nothing.
     */
    private Response.ErrorListener mWeatherErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof NoConnectionError) {
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            } else if (error instanceof TimeoutError) {
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            } else if (error != null) {
                ToastUtils.showToast("网络繁忙，请稍后再试");
            }
        }
    };

    /**
     * Looks the three views up in the activity layout on every call and writes the reply's strings
     * to them unchanged.
     */
    private void changeWeatherForTab(String city, String weather, String weatherImg, String temperature) {
        TextView temperatureTv = (TextView) findViewById(R.id.tv_temperature);
        TextView mCityTv = (TextView) findViewById(R.id.citytv);
        TextView mWeatherTv = (TextView) findViewById(R.id.weathertv);

        temperatureTv.setText(temperature);
        mCityTv.setText(city);
        mWeatherTv.setText(weather);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasFinishAnim(false);

        mLocator = new Locator(this);
        // The result arrives later through onLocationFound or onLocationNotFound on this activity;
        // this runs before the permission request further down in onCreate.
        mLocator.getLocation(Locator.Method.NETWORK, this);

        // With a saved pattern the unlock screen is started on top of this one; the start
        // animation is switched off before the launch.
        if (LockPatternUtils.getInstance(this).savedPatternExists()) {
            setHasStartAnim(false);
            Intent intent = new Intent(this, UnlockGesturePasswordActivity.class);
            startActivity(intent);
        }

        requestAppPermissions();
    }

    private void uploadDeviceToken(String deviceToken) {

        UserTable users = ApplicationManager.getInstance().getCurrentUser();
    }

    /**
     * Inflates one tab indicator with no parent and places the icon above the label at its
     * intrinsic size.
     */
    private View createTabIndicator(int resIcon, int resText) {
        View view = LayoutInflater.from(this).inflate(R.layout.main_tabhost_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_text);
        tv.setText(resText);
        Drawable top = getResources().getDrawable(resIcon);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
        return view;
    }

    @Override
    public boolean isSystemBarTintEnable() {
        return false;
    }

    @AfterViews
    void initTab() {
        // setup() has to run before any tab is added, because the TabHost comes from the layout
        // and not from a TabActivity.
        mTabHost.setup();
        //去掉分割线,防止系统以修改过的颜色作为分割线
        mTabHost.getTabWidget().setDividerDrawable(R.color.white);

        // Fragments for the tabs go into the standard tabcontent container; the tabs appear in the
        // order they are added: Bradavan, Discovery, Profile.
        mTabManager = new TabManager(this, mTabHost, android.R.id.tabcontent);
        mTabManager.addTab(mTabHost.newTabSpec("Bradavan").setIndicator(createTabIndicator(R.drawable.selector_bottom_icon_home, R.string.bradavan)), BradavanFragment_.class,
                null);
        mTabManager.addTab(mTabHost.newTabSpec("Discovery").setIndicator(createTabIndicator(R.drawable.selector_bottom_icon_find,
                        R.string.discovery)),
                DiscoveryFragment_.class, null);
        mTabManager.addTab(mTabHost.newTabSpec("Profile").setIndicator(createTabIndicator(R.drawable.selector_bottom_icon_profile, R.string.profile)), ProfileFragment_
                .class, null);
    }

    @AfterViews
    public void initData() {
        // The product list is refreshed only when a user is logged in; with no user nothing is
        // loaded here.
        UserTable users = ApplicationManager.getInstance().getCurrentUser();
        if (users != null) {
            ProductInfoBusiness.getInstance().updateProductList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private int mMenu = EXTRA_VALUE_MENU_DEVICE_MANAGER;

    /**
     * With no logged-in user the request is skipped, so the weather views keep their layout text.
     */
    private void postGetWeather(String Location) {
        UserTable user = ApplicationManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        PostGetWeather mGetWeather = new PostGetWeather(user.getUid(), user.getToken(), Location);
        mGetWeather.setListener(mWeatherListener);
        mGetWeather.setErrorListener(mWeatherErrorListener);
        mGetWeather.execute();
    }

    @Override
    public void onLocationFound(Location location) {
        Debugger.logD(TAG, "时间：" + location.getTime());
        Debugger.logD(TAG, "经度：" + location.getLongitude());
        Debugger.logD(TAG, "纬度：" + location.getLatitude());
        Debugger.logD(TAG, "海拔：" + location.getAltitude());
        // Longitude comes first: for longitude 113.95 and latitude 22.54 the string is
        // "113.95,22.54".
        String mylocation = location.getLongitude() + "," + location.getLatitude();
        String provider = location.getProvider();
        postGetWeather(mylocation);
    }

    @Override
    public void onLocationNotFound() {
        Debugger.logD(TAG, "onLocationNotFound");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and, once all are granted, the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(REQUEST_CODE_PHONE_PERMISSION)
    private void requestAppPermissions() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
        // When it is called again after a grant, this check passes and nothing more happens.
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Permissions already granted, nothing to do
        } else {
            // Ask for the permissions
            EasyPermissions.requestPermissions(this, getString(R.string.request_permission_tips), REQUEST_CODE_PHONE_PERMISSION, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * No action on either outcome; a denial leaves the permissions missing without further prompts
     * from this screen.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
