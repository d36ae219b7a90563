/*
 * Hosts a device control web page in a DtWebView beneath a native title bar, and passes messages
 * both ways between that page and the device layer. At creation it reads the intent extras and
 * loads the URL. It then styles the title bar from the product's title-bar settings file and
 * reads, from the device config file, the state keys this page wants refreshed. Device-state,
 * online/offline and firmware callbacks from DeviceManager, plus shake events and microphone
 * volume, become JSON action messages pushed into the page. The page calls back through
 * DtWebPageCallback to restyle the title bar, toggle shake or open the mic, and the isResume and
 * isOnlineNoticeIfNeed flags hold back online notices until the page is resumed.
 */
package com.brilevan.yksmartplug.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.business.ProductInfoBusiness;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.device.DeviceInfo;
import com.brilevan.yksmartplug.device.DeviceInfoManager;
import com.brilevan.yksmartplug.device.DeviceJsonHelper;
import com.brilevan.yksmartplug.dialog.NetworkProgressDialog;
import com.brilevan.yksmartplug.utils.AudioRecordTool;
import com.brilevan.yksmartplug.utils.AudioToolInterFace;
import com.brilevan.yksmartplug.utils.BitmapUtil;
import com.brilevan.yksmartplug.utils.ColorUtils;
import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.utils.ShakeListener;
import com.bradavan.dtcloud.utils.StringUtils;
import com.brilevan.yksmartplug.utils.TypedValueUtils;
import com.brilevan.yksmartplug.view.CustomRelativeLayout;
import com.brilevan.yksmartplug.view.webview.DtWebPage;
import com.brilevan.yksmartplug.view.webview.DtWebPageCallback;
import com.brilevan.yksmartplug.view.webview.DtWebView;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.bradavan.dtcloud.push.DTIFirmwareUpgradeCallback;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class DeviceWebViewActivity extends BaseActivity implements
		DtWebPageCallback, CustomRelativeLayout.onSizeChangedListener,
		DTIFirmwareUpgradeCallback, DTIDeviceStateCallback,
		AudioToolInterFace, EasyPermissions.PermissionCallbacks  {

	private Vibrator vibrator;

	/**
	 * Message id for the delayed shake update; sendShakeMsg also uses it to cancel an earlier
	 * pending shake message.
	 */
	private static final int SENSOR_SHAKE = 10;
	/**
	 * Broadcast action that stops recording through PopBroadCast, which is registered only while
	 * the mic is open.
	 */
	public static final String RECEIVER_MIC_CLOSE = "receiver_mic_close";

	/**
	 * Keys read from the per-page title-bar JSON object in initTitleBar; each one is applied on
	 * its own.
	 */
	private static final String TITLE_BAR_BACKGROUD_COLOR = "backgroud_color";
	private static final String TITLE_BAR_BACKGROUD_ICON = "backgroud_icon";
	private static final String TITLE_BAR_BACK_ICON = "back_icon";
	private static final String TITLE_BAR_BACK_TEXT = "back_text";
	private static final String TITLE_BAR_BACK_TEXT_COLOR = "back_text_color";
	private static final String TITLE_BAR_RIGHT_ICON = "right_icon";
	private static final String TITLE_BAR_RIGHT_TEXT = "right_text";
	private static final String TITLE_BAR_RIGHT_TEXT_COLOR = "right_text_color";
	private static final String TITLE_BAR_TITLE_NAME = "title_name";
	private static final String TITLE_BAR_TITLE_NAME_COLOR = "title_name_color";

	private CustomRelativeLayout mVTitleRoot;
	private View mVBack;
	private TextView mVBackText;
	private ImageView mVBackIcon;
	private TextView mVTitle;
	private View mVRightTopButtonRoot;
	private ImageView mVRightTopButtonIcon;
	private TextView mVRightTopButtonText;

	private NetworkProgressDialog mVProgressDialog;
	private DtWebPage mDtWebPage;
	private DtWebView mDtWebView;

	private SpeechRecognizer mSpeechIat;// 语音听写对象
	private String mWebUrl = "";
	private String mPagePath = "";
	private String mProductFilesDir;

	private boolean isSpeechOpening = false;
	private ShakeListener mShakeListener;

	public static final String EXTRA_PAGE_PATH = "extra_page_path";
	public static final String EXTRA_WEB_URL = "extra_web_url";
	public static final String EXTRA_PRODUCT_FILES_DIR = "extra_product_files_dir";
	public static final String EXTRA_KEY_SHOW_BINDING = "extra_key_show_binding";
	private boolean isShowBinding = false;

	public static final String EXTRA_ANIM_TYPE = "extra_anim_type";
	/**
	 * Picks the finish enter/exit animations in onCreate; any value other than 1 or 2 leaves the
	 * base activity's animations untouched.
	 */
	private int mAnimType = ANIM_LEFT_SLIDE;
	private static final int ANIM_LEFT_SLIDE = 1;// 左右滑动
	private static final int ANIM_GRADUAL_INTO = 2;// 渐入渐出

	/**
	 * State keys from the config entry setting.refresh.<page path>, with duplicates dropped; on
	 * each resume every key is looked up in the device's latest data map.
	 */
	private ArrayList<String> mStateList = new ArrayList<String>();

	/**
	 * True from onResume until onPause or onStop; an online notice that arrives while this is
	 * false is held back.
	 */
	private boolean isResume = false;
	/**
	 * Set when an online notice arrives while the page is not resumed; the next onResume sends the
	 * online notice instead of refreshing data.
	 */
	private boolean isOnlineNoticeIfNeed = false;

	private boolean isEnableInitTitleBar = false;

	// Delivers the delayed shake message to the web page as a state update
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SENSOR_SHAKE:
				// The shake reaches the page as an ACTION_STATE_UPDATE carrying empty data.
				mDtWebView.dtNativeCallJsForEmptyData("ACTION_STATE_UPDATE");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initData fills the URL, page path and files dir that initViews and
		// initConfig read, and initEvents attaches listeners to views that initViews looks up.
		setContentView(R.layout.activity_device_webview);
		initData();
		initViews();
		initEvents();
		initConfig();
		initShake();
		if (mAnimType == ANIM_LEFT_SLIDE) {
			setFinishEnterAnim(R.anim.ui_enter_left_to_right);
			setFinishExitAnim(R.anim.ui_exit_left_to_right);
		} else if (mAnimType == ANIM_GRADUAL_INTO) {
			setFinishEnterAnim(R.anim.ui_enter_fade_in);
			setFinishExitAnim(R.anim.ui_exit_fade_out);
		}
		// Registers for firmware and device-state pushes; onDestroy unregisters both.
		DeviceManager.registerFirmwareUpgradeCallback(this);
		DeviceManager.registerDeviceStateCallback(this);

	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			mWebUrl = getIntent().getStringExtra(EXTRA_WEB_URL);
			// A missing URL falls back to a fixed development page; mPagePath, by contrast, may
			// stay null.
			if (StringUtils.isEmpty(mWebUrl)) {
				mWebUrl = "http://192.168.10.102/app/util/build/demei_201/view_zh-cn/index.html";
			}
			mPagePath = getIntent().getStringExtra(EXTRA_PAGE_PATH);
			mProductFilesDir = getIntent().getStringExtra(
					EXTRA_PRODUCT_FILES_DIR);
			if (StringUtils.isEmpty(mProductFilesDir)) {
				mProductFilesDir = "mnt/sdcard";
			}
			isShowBinding = intent.getBooleanExtra(EXTRA_KEY_SHOW_BINDING,
					false);
			// Without the extra, the left/right slide animation is used.
			mAnimType = intent.getIntExtra(EXTRA_ANIM_TYPE, ANIM_LEFT_SLIDE);
		}
		Debugger.logD("DeviceWebView", "URL: " + (mWebUrl == null ? "null" : mWebUrl));
	}

	@Override
	protected void initViews() {
		mVTitleRoot = (CustomRelativeLayout) findViewById(R.id.titleRoot);
		mVBack = findViewById(R.id.back);
		mVBackText = (TextView) findViewById(R.id.backText);
		mVBackIcon = (ImageView) findViewById(R.id.backIcon);
		mVTitle = (TextView) findViewById(R.id.title);
		mVRightTopButtonRoot = findViewById(R.id.right_top_button_root);
		mVRightTopButtonIcon = (ImageView) findViewById(R.id.right_top_button_icon);
		mVRightTopButtonText = (TextView) findViewById(R.id.right_top_button_text);

		mDtWebPage = (DtWebPage) findViewById(R.id.webpage);
		mDtWebView = mDtWebPage.getWebView();
		// Calls from the page land on this activity's DtWebPageCallback methods.
		mDtWebView.setDtWebPageCallback(this);
		mDtWebView.loadUrl(mWebUrl); // 加载网页
	}

	@Override
	protected void initEvents() {
		mVTitleRoot.setOnSizeChangedListener(this);
		// onClick handles the back view and both right-button views.
		mVBack.setOnClickListener(this);
		mVRightTopButtonIcon.setOnClickListener(this);
		mVRightTopButtonText.setOnClickListener(this);
	}

	private void initConfig() {
		// Reads dir + config path, e.g. {"setting":{"refresh":{"index":["a","b","a"]}}} with page
		// path "index" gives mStateList [a, b]; a parsing error ends the loop but keeps keys
		// already added.
		initTitleBar(mPagePath);
		String configFilePath = mProductFilesDir
				+ ProductInfoBusiness.getInstance().getDeviceConfigFilePath();
		JSONObject configJsonObject = DeviceJsonHelper
				.readJsonFile(configFilePath);
		if (configJsonObject != null && !configJsonObject.isNull("setting")) {
			try {
				configJsonObject = configJsonObject.getJSONObject("setting");
				if (!configJsonObject.isNull("refresh")) {
					JSONObject refreshJsonObject = configJsonObject
							.getJSONObject("refresh");
					if (!refreshJsonObject.isNull(mPagePath)) {
						JSONArray stateList = refreshJsonObject
								.getJSONArray(mPagePath);
						int size = stateList.length();
						for (int i = 0; i < size; i++) {
							// Skips an array element that is already in the list, so repeated keys
							// are pushed only once per refresh.
							if (!mStateList.contains(stateList.get(i))) {
								mStateList.add(stateList.get(i).toString());
							}
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing beyond setting the flag when the page path is empty. Each attribute sits in its
	 * own try block, so a missing or bad value leaves only that element unchanged while the rest
	 * still apply.
	 */
	public void initTitleBar(String pagePath) {
		isEnableInitTitleBar = true;
		if (!StringUtils.isEmpty(pagePath)) {
			String filePath = mProductFilesDir
					+ ProductInfoBusiness.getInstance()
							.getTitleBarSettingFilePath();
			JSONObject titleBar = DeviceJsonHelper.getTitleBarSetting(filePath,
					pagePath);
			// The default index page falls back to the settings entry keyed "index" when no entry
			// matches its full path.
			if (titleBar == null && "view_zh-cn/index.html".equals(pagePath)) {
				titleBar = DeviceJsonHelper.getTitleBarSetting(filePath,
						"index");
			}
			if (titleBar != null) {
				DeviceTable device = ApplicationManager.getInstance()
						.getCurrentControlDevice();
				try {
					if (!titleBar.isNull(TITLE_BAR_TITLE_NAME)) {
						String title = titleBar.getString(TITLE_BAR_TITLE_NAME);
						// The placeholder "dt_device_name" becomes the current control device's
						// name; with no current device the exception is swallowed and the title
						// stays as it was.
						if (title.equals("dt_device_name")) {
							mVTitle.setText(device.getDeviceName());
						} else {
							mVTitle.setText(title);
						}
					}
				} catch (Throwable e) {
				}
				try {
					if (!titleBar.isNull(TITLE_BAR_TITLE_NAME_COLOR)) {
						String titleColor = titleBar
								.getString(TITLE_BAR_TITLE_NAME_COLOR);
						if (!StringUtils.isEmpty(titleColor)) {
							mVTitle.setTextColor(ColorUtils
									.parseColor(titleColor));
						}
					}
				} catch (Throwable e) {
				}

				try {
					if (!titleBar.isNull(TITLE_BAR_BACK_ICON)) {
						String backIcon = titleBar
								.getString(TITLE_BAR_BACK_ICON);
						if (!StringUtils.isEmpty(backIcon)) {
							// Value is "normal, selected" paths relative to the files dir, e.g.
							// "a.png, b.png" gives dir/a.png and dir/b.png; a single path leaves
							// the selected icon null.
							String[] iconsPath = backIcon.split(",");
							String normalIconPath = getProductFilesDir() + "/"
									+ iconsPath[0].trim();
							String selectedIconPath = null;
							if (iconsPath.length > 1) {
								selectedIconPath = getProductFilesDir() + "/"
										+ iconsPath[1].trim();
							}
							StateListDrawable stateListDrawable = BitmapUtil
									.getStateListDrawable(getResources(),
											normalIconPath, selectedIconPath);
							mVBackIcon.setImageDrawable(stateListDrawable);
						}
					}
				} catch (Throwable e) {
				}
				try {
					if (!titleBar.isNull(TITLE_BAR_BACK_TEXT)) {
						String backText = titleBar
								.getString(TITLE_BAR_BACK_TEXT);
						if (backText.equals("dt_device_name")) {
							mVBackText.setText(device.getDeviceName());
						} else {
							mVBackText.setText(backText);
						}
					}
				} catch (Throwable e) {
				}
				try {
					if (!titleBar.isNull(TITLE_BAR_BACK_TEXT_COLOR)) {
						String backTextColor = titleBar
								.getString(TITLE_BAR_BACK_TEXT_COLOR);
						if (!StringUtils.isEmpty(backTextColor)) {
							// Colors are separated by "-" and passed to ColorUtils as they are,
							// unlike onBackText, which prefixes each one with "#".
							String[] colorsValue = backTextColor.split("-");
							ColorStateList colorStateList = ColorUtils
									.getColorStateList(colorsValue);
							mVBackText.setTextColor(colorStateList);
						}
					}
				} catch (Throwable e) {
				}
				try {
					if (!titleBar.isNull(TITLE_BAR_BACKGROUD_COLOR)) {
						String backgroudColor = titleBar
								.getString(TITLE_BAR_BACKGROUD_COLOR);
						if (!StringUtils.isEmpty(backgroudColor)) {
							int color = ColorUtils.parseColor(backgroudColor);
							mVTitleRoot.setBackgroundColor(color);
							// Also passes the color to the base activity through
							// setTitleBarBackgroud.
							setTitleBarBackgroud(color);
						}
					}
				} catch (Throwable e) {
				}
				try {
					// Applied after the background color, so when both are set this drawable
					// replaces the color on mVTitleRoot.
					if (!titleBar.isNull(TITLE_BAR_BACKGROUD_ICON)) {
						String backgroudIcon = titleBar
								.getString(TITLE_BAR_BACKGROUD_ICON);
						String backgroudIconPath = getProductFilesDir() + "/"
								+ backgroudIcon;
						if (!StringUtils.isEmpty(backgroudIcon)) {
							Drawable backgroud = BitmapUtil
									.createFromResourceStream(getResources(),
											backgroudIconPath);
							mVTitleRoot.setBackgroundDrawable(backgroud);
							setTitleBarBackgroud(backgroud);
						}
					}
				} catch (Throwable e) {
				}
				try {
					if (!titleBar.isNull(TITLE_BAR_RIGHT_ICON)) {
						String rightIcon = titleBar
								.getString(TITLE_BAR_RIGHT_ICON);
						if (!StringUtils.isEmpty(rightIcon)) {
							String[] iconsPath = rightIcon.split(",");
							String normalIconPath = getProductFilesDir() + "/"
									+ iconsPath[0].trim();
							String selectedIconPath = null;
							if (iconsPath.length > 1) {
								selectedIconPath = getProductFilesDir() + "/"
										+ iconsPath[1].trim();
							}
							// Shows the icon and hides the text; a right_text entry processed
							// below reverses this, so when both are set the text wins.
							mVRightTopButtonIcon.setVisibility(View.VISIBLE);
							mVRightTopButtonText.setVisibility(View.GONE);
							StateListDrawable stateListDrawable = BitmapUtil
									.getStateListDrawable(getResources(),
											normalIconPath, selectedIconPath);
							mVRightTopButtonIcon
									.setImageDrawable(stateListDrawable);
						}
					}
				} catch (Throwable e) {
				}
				try {
					if (!titleBar.isNull(TITLE_BAR_RIGHT_TEXT)) {
						String rightText = titleBar
								.getString(TITLE_BAR_RIGHT_TEXT);
						mVRightTopButtonIcon.setVisibility(View.GONE);
						mVRightTopButtonText.setVisibility(View.VISIBLE);
						if (rightText.equals("dt_device_name")) {
							mVRightTopButtonText
									.setText(device.getDeviceName());
						} else {
							mVRightTopButtonText.setText(rightText);
						}
					}
				} catch (Throwable e) {
				}
				try {
					if (!titleBar.isNull(TITLE_BAR_RIGHT_TEXT_COLOR)) {
						String rightTextColor = titleBar
								.getString(TITLE_BAR_RIGHT_TEXT_COLOR);
						if (!StringUtils.isEmpty(rightTextColor)) {
							String[] colorsValue = rightTextColor.split("-");
							ColorStateList colorStateList = ColorUtils
									.getColorStateList(colorsValue);
							mVRightTopButtonText.setTextColor(colorStateList);
						}
					}
				} catch (Throwable e) {
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Back finishes the activity; a tap on either right-button view is forwarded to the page
		// as ACTION_RIGHT_TOP_BUTTON_CLICK.
		switch (v.getId()) {
		case R.id.back: {
			finish();
			break;
		}
		case R.id.right_top_button_icon:
		case R.id.right_top_button_text: {
			mDtWebView.dtNativeCallJsForEmptyData("ACTION_RIGHT_TOP_BUTTON_CLICK");
			break;
		}
		}
	}
	

	/**
	 * Returns early with no configured keys or no current device. Access 0 sends online -2, and an
	 * offline or unknown device sends online -1. Otherwise one ACTION_STATE_UPDATE goes out per
	 * key that has cached data, and keys without data are skipped.
	 */
	private void refreshDeviceDataIfNeed() {
		if (mStateList.size() >= 1) {
			DeviceTable currentDevice = ApplicationManager.getInstance()
					.getCurrentControlDevice();
			if (currentDevice != null) {
				if (currentDevice.getAccess() == 0) {
					noAccessNotice();
				} else {
					DeviceInfo deviceInfo = DeviceInfoManager.getInstance()
							.getDeviceInfo(currentDevice.getMac());
					if (deviceInfo != null && deviceInfo.isOnline()) {
						HashMap<String, JSONObject> deviceDataMap = deviceInfo
								.getGeneralDeviceDataMap();
						for (int i = 0; i < mStateList.size(); i++) {
							try {
								JSONObject deviceLastData = deviceDataMap
										.get(mStateList.get(i));
								if (deviceLastData != null) {
									JSONObject result = new JSONObject();
									result.put("action", "ACTION_STATE_UPDATE");
									result.put("result", deviceLastData);
									mDtWebView.dtNativeCallJs(result.toString());
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					} else {
						offLineNotice();
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The shake listener runs from onStart to onStop, not just while the activity is resumed.
		if (mShakeListener != null) {
			mShakeListener.onResume();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResume = true;
		// The page is resumed first, then the delayed resume message is queued, then either the
		// held-back online notice or a data refresh is sent.
		mDtWebPage.onResume();
		dtNativeCallResume();
		if (isOnlineNoticeIfNeed) {
			onlineNotice();
		} else {
			refreshDeviceDataIfNeed();
		}
	}
	
	private void dtNativeCallResume(){
		// Posted 500 ms later on the same handler, so onDestroy's removeCallbacksAndMessages also
		// cancels it if it has not yet run.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				System.out.println("ACTION_WEBVIEW_RESUME");
				mDtWebView.dtNativeCallJsForEmptyData("ACTION_WEBVIEW_RESUME");
			}
		}, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResume = false;
		mDtWebPage.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		isResume = false;
		if (mShakeListener != null) {
			mShakeListener.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		// Mirrors the registration made in onCreate.
		DeviceManager.unregisterFirmwareUpgradeCallback(this);
		DeviceManager.unregisterDeviceStateCallback(this);
		mDtWebPage.onDestroy();
		// Stops recording and unregisters the mic-close receiver, in case the page never closed
		// the mic itself, and drops the pending resume and shake calls to the page.
		onCloseMic();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Gives the title equal side margins of the wider button plus 5 dp, keeping it centred and
		// clear of both; e.g. back 120 px, right 80 px, 5 dp = 15 px gives 135 px on each side.
		int backWidth = mVBack.getMeasuredWidth();
		int moreWidth = mVRightTopButtonRoot.getMeasuredWidth();
		int maxWidth = Math.max(backWidth, moreWidth);
		int margin = maxWidth + TypedValueUtils.dipToPixel(this, 5);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVTitle
				.getLayoutParams();
		if (params == null) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		params.setMargins(margin, 0, margin, 0);
		mVTitle.setLayoutParams(params);
	}

	private void initShake() {
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);// 获取系统震动服务
		// The listener only reports shakes once the page turns shake on through onOpenShake.
		mShakeListener = new ShakeListener(this, new ShakeListener.ShakeInterface() {
			@Override
			public void shakeDetected() {
				sendShakeMsg();
			}
		});
	}

	private void sendShakeMsg() {
		// Vibrates for 500 ms and replaces any pending shake message with one due 1 s later, so a
		// burst of shakes gives a single update one second after the last shake.
		vibrator.vibrate(500);
		Message msg = new Message();
		msg.what = SENSOR_SHAKE;
		handler.removeMessages(SENSOR_SHAKE);
		handler.sendMessageDelayed(msg, 1000);
	}

	public DtWebPage getDtWebPage() {
		return mDtWebPage;
	}

	@Override
	public void onFirmwareData(DTFirmwareUpgradeResult upgradeResult) {
		// Only results whose MAC matches the current control device are forwarded; result code 5
		// maps to download 1 and every other code to 0.
		if (upgradeResult != null) {
			DeviceTable currentDevice = ApplicationManager.getInstance()
					.getCurrentControlDevice();
			if (currentDevice != null) {
				String mac = upgradeResult.getMac();
				if (!StringUtils.isEmpty(mac)
						&& mac.equals(currentDevice.getMac())) {
					int download = 0;
					if (upgradeResult.getResult() == 5) {
						download = 1;
					}
					try {
						JSONObject data = new JSONObject();
						data.put("download", download);
						JSONObject result = new JSONObject();
						result.put("action", "ACTION_FIRMWARE_UPGRADE");
						result.put("result", data);
						mDtWebView.dtNativeCallJs(result.toString());
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onDeviceOnlineNotice(DTDeviceState deviceState) {
		DeviceTable currentDevice = ApplicationManager.getInstance()
				.getCurrentControlDevice();
		if (currentDevice != null && deviceState != null) {
			if (currentDevice.getMac().equals(deviceState.getMac())) {
				if (isResume) {
					onlineNotice();
				} else {
					isOnlineNoticeIfNeed = true;
				}
			}
		}
	}

	@Override
	public void onDeviceOfflineNotice(DTDeviceState deviceState) {
		DeviceTable currentDevice = ApplicationManager.getInstance()
				.getCurrentControlDevice();
		if (currentDevice != null && deviceState != null) {
			if (currentDevice.getMac().equals(deviceState.getMac())) {
				offLineNotice();
			}
		}
	}

	private void onlineNotice() {
		// Clearing the flag lets the next resume go back to refreshing device data.
		isOnlineNoticeIfNeed = false;
		mDtWebView.dtNativeCallJsForEmptyData("ACTION_DEVICE_ONLINE");
	}

	private void offLineNotice() {
		try {
			JSONObject data = new JSONObject();
			JSONObject result = new JSONObject();
			// online -1 marks the device offline; noAccessNotice uses -2 for a device without
			// access.
			data.put("online", -1);
			result.put("action", "ACTION_STATE_UPDATE");
			result.put("result", data);
			mDtWebView.dtNativeCallJs(result.toString());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void noAccessNotice() {
		try {
			JSONObject data = new JSONObject();
			JSONObject result = new JSONObject();
			data.put("online", -2);
			result.put("action", "ACTION_STATE_UPDATE");
			result.put("result", data);
			mDtWebView.dtNativeCallJs(result.toString());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	
	AudioRecordTool audioRecordTool;
	
	/**
	 * Goes through the permission check; openMic runs either at once or, after a grant, through
	 * the annotated method below.
	 */
	public void onOpenMic() {
		requestRecordPermissions();
	}
	
	private static final int REQUEST_CODE_RECORD_PERMISSIONS = 2;
	
	private void openMic(){
		// The tool receives this activity, which implements AudioToolInterFace; volume readings
		// come back through notifyVoiceDB.
		audioRecordTool = new AudioRecordTool(this);
		audioRecordTool.startAudioRecord();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(RECEIVER_MIC_CLOSE);
		popBroadCast = new PopBroadCast();
		registerReceiver(popBroadCast, intentFilter);
	}
	
	public void onCloseMic() {
		// Nulling both fields makes repeat calls, such as the broadcast followed by onDestroy, do
		// nothing.
		if (audioRecordTool != null) {
			audioRecordTool.stop();
			audioRecordTool = null;
		}
		
		if (popBroadCast != null) {
			unregisterReceiver(popBroadCast);
			popBroadCast = null;
		}
	}
	
	private PopBroadCast popBroadCast;
	class PopBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RECEIVER_MIC_CLOSE.equals(action)) {
				onCloseMic();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Hands the result to EasyPermissions, which calls the grant or deny callback and, on a
	    // grant, reruns the annotated method.
	    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
	}
	
	/**
	 * Because of this annotation, the library calls this method again once the permission is
	 * granted, and it opens the mic then.
	 */
	@AfterPermissionGranted(REQUEST_CODE_RECORD_PERMISSIONS)
	private void requestRecordPermissions() {
		String[] perms = { Manifest.permission.RECORD_AUDIO };
	
		if (EasyPermissions.hasPermissions(this, perms)) {
			openMic();
		} else {
			// Ask for one permission
			EasyPermissions.requestPermissions(this, "音乐律动需要麦克风的权限",
					REQUEST_CODE_RECORD_PERMISSIONS, perms);
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onTitleChanged(String title, String color) {
		try {
			// The page sends an encoded title, e.g. "My%20Plug" becomes "My Plug"; if decoding
			// fails the raw text is kept.
			title = URLDecoder.decode(title, "UTF-8");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mVTitle.setText(title);
		// The color arrives without "#", e.g. "ffffff" becomes "#ffffff".
		mVTitle.setTextColor(ColorUtils.parseColor("#" + color));
	}

	@Override
	public boolean isFinished() {
		return isFinishing();
	}

	@Override
	public void onShowRightTopButton(String type, String textOrIconPath,
			String selectedIconPath) {
		mVRightTopButtonRoot.setVisibility(View.VISIBLE);
		// Type "1" shows an icon with normal and selected paths. Type "2" shows text and reuses
		// the third argument as a "-"-separated color list. Any other type only makes the button
		// root visible.
		if (type.equals("1")) {
			mVRightTopButtonIcon.setVisibility(View.VISIBLE);
			mVRightTopButtonText.setVisibility(View.GONE);
			StateListDrawable stateListDrawable = BitmapUtil
					.getStateListDrawable(getResources(), textOrIconPath,
							selectedIconPath);
			mVRightTopButtonIcon.setImageDrawable(stateListDrawable);
		} else if (type.equals("2")) {
			mVRightTopButtonIcon.setVisibility(View.GONE);
			mVRightTopButtonText.setVisibility(View.VISIBLE);
			mVRightTopButtonText.setText(textOrIconPath);
			String[] colorsValue = selectedIconPath.split("-");
			ColorStateList colorStateList = ColorUtils
					.getColorStateList(colorsValue);
			mVRightTopButtonText.setTextColor(colorStateList);
		}
	}

	@Override
	public void onHideRightTopButton() {
		mVRightTopButtonRoot.setVisibility(View.GONE);
	}
	
	@Override
	public String getProductFilesDir() {
		return mProductFilesDir;
	}

	@Override
	public String getPagePath() {
		return mPagePath;
	}

	@Override
	public void onOpenShake() {
		// mShakeListener is created in onCreate through initShake, so it is set by the time the
		// page can call this.
		mShakeListener.setOpenShake(true);
	}

	@Override
	public void onCloseShake() {
		mShakeListener.setOpenShake(false);
	}

	@Override
	public void onOpenSpeech() {
	}

	@Override
	public void onCloseSpeech() {
	}

	@Override
	public void onTitleBarBackgroud(String type, String value) {
		// Type "1" strips slashes and adds "#" when missing, e.g. "/ff0000" becomes "#ff0000";
		// type "2" is a drawable path. Unlike initTitleBar, this does not call
		// setTitleBarBackgroud.
		if (type.equals("1")) {
			String s = value.replace("/", "");
			if (s.contains("#")) {
				mVTitleRoot.setBackgroundColor(ColorUtils.parseColor(s));
			} else {
				mVTitleRoot.setBackgroundColor(ColorUtils.parseColor("#" + s));
			}
		} else if (type.equals("2")) {
			Drawable titleBarBackgroud = BitmapUtil.createFromResourceStream(
					getResources(), value);
			mVTitleRoot.setBackgroundDrawable(titleBarBackgroud);
		}
	}

	@Override
	public void onBackIcon(String normalIconPath, String selectedIconPath) {
		StateListDrawable stateListDrawable = BitmapUtil.getStateListDrawable(
				getResources(), normalIconPath, selectedIconPath);
		mVBackIcon.setImageDrawable(stateListDrawable);
	}

	@Override
	public void onBackText(String backText, String colors) {
		mVBackText.setText(backText);
		// Colors are "-"-separated hex values without "#", e.g. "ffffff-cccccc" becomes
		// ["#ffffff", "#cccccc"].
		String[] colorsValue = colors.split("-");
		for (int i = 0; i < colorsValue.length; i++) {
			colorsValue[i] = "#" + colorsValue[i];
		}
		ColorStateList colorStateList = ColorUtils
				.getColorStateList(colorsValue);
		mVBackText.setTextColor(colorStateList);
	}

	@Override
	public void setFinishAnim(String finishAnim) {
		// "2" selects fade animations and any other value selects the left/right slide.
		int enterAnim = R.anim.ui_enter_left_to_right;
		int exitAnim = R.anim.ui_exit_left_to_right;
		if (finishAnim.equals("2")) {
			enterAnim = R.anim.ui_enter_fade_in;
			exitAnim = R.anim.ui_exit_fade_out;
		}
		setFinishEnterAnim(enterAnim);
		setFinishExitAnim(exitAnim);
	}

	@Override
	public boolean showBind() {
		return isShowBinding;
	}

	@Override
	public void notifyVoiceDB(double db) {
		String cmd ="";
		int level = 1;
		// Volumes strictly between 50 and 100 map to levels 1 to 7 in 5 dB bands. For example, 62
		// gives level 3, color "0,255,255" and w = (int)(3 * 12.8) = 38. The DT_RGBW command goes
		// through isJsCallNative as if the page had issued it. Exactly 50, or 100 and above, sends
		// nothing.
		if(db>50&&db<100){
			h5UISetMIC(db);
			// level 1~7
			if (db > 50 && db <= 55) {
			} else if (db > 55 && db <= 60) {
				level = 2;
			} else if (db > 60 && db <= 65) {
				level = 3;
			} else if (db > 65 && db <= 70) {
				level = 4;
			} else if (db > 70 && db <= 75) {
				level = 5;
			} else if (db > 75 && db <= 80) {
				level = 6;
			} else if (db > 80) {
				level = 7;
			}
			// level is 1 to 7 here, so level - 1 always indexes one of the seven colors.
			String[] rgbSplis = mColorArrayHigh[level - 1].split(",");
			cmd = String.format(
					"http://dt_jscall:method=send_command&action=DT_RGBW&r=%s&g=%s&b=%s&w=%s&retain=0",
					rgbSplis[0], rgbSplis[1], rgbSplis[2], (int) (level * 12.8f));
			mDtWebView.isJsCallNative(cmd);
		}else if(db<50){
			// Below 50 the first color is used with a fixed w of 12, and the page is told the mic
			// level is 0.
			h5UISetMIC(0);
			String[] rgbSplis = mColorArrayHigh[0].split(",");
			cmd = String.format(
					"http://dt_jscall:method=send_command&action=DT_RGBW&r=%s&g=%s&b=%s&w=%s&retain=0",
					rgbSplis[0], rgbSplis[1], rgbSplis[2], 12);
			mDtWebView.isJsCallNative(cmd);
		}
		
		System.out.println("notifyVoiceDB level=" + level + "; cmd" + cmd);
	}

	/**
	 * Seven "r,g,b" strings indexed by volume level minus one in notifyVoiceDB.
	 */
	String[] mColorArrayHigh = { "128,0,255", "0,0,255", "0,255,255",
			"0,255,0", "255,255,0", "255,128,0", "255,0,0" };

	void h5UISetMIC(double volume) {
		// Sends music = 70 + volume, e.g. 62 gives 132 and 0 gives 70; if building the JSON fails,
		// the partly filled object is still sent.
		JSONObject jsonData = new JSONObject();
		JSONObject result = new JSONObject();
		try {
			jsonData.put("action", "ACTION_MICROPHONE");
			result.put("music", 70 + volume);
			jsonData.put("result", result);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mDtWebView.dtNativeCallJs(jsonData.toString());
	}
}
