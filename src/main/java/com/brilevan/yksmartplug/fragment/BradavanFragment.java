/*
 * Shows the signed-in user's bound smart plugs as a swipeable list, with edit and delete actions
 * behind each row and an add button. Devices are fetched from the cloud until one fetch succeeds,
 * and again on pull-to-refresh. Each fetch is written into the local DeviceTable store and the
 * DeviceInfoManager cache, then loadDevices reads the rows back into one list that the adapter and
 * ApplicationManager share. The fragment stays registered for device online/offline pushes from
 * onCreate to onDestroy, and those callbacks only redraw the adapter. The inflated view is kept in
 * mContent and reattached when the tab returns, so list setup guards its one-time configuration.
 */
package com.brilevan.yksmartplug.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.EdgeEffectCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.adapter.MenuAdapter;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.device.DeviceInfo;
import com.brilevan.yksmartplug.device.DeviceInfoManager;
import com.brilevan.yksmartplug.listener.OnItemClickListener;
import com.brilevan.yksmartplug.ui.DeviceAddActivity_;
import com.brilevan.yksmartplug.ui.EditDeviceActivity_;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.brilevan.yksmartplug.view.FitSystemWindowsHelper;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTBindingDevice;
import com.bradavan.dtcloud.push.DTBindingDeviceList;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_bradavan)
public class BradavanFragment extends BaseFragment implements View.OnClickListener,
		DTIDeviceStateCallback, SwipeRefreshLayout.OnRefreshListener {
	public static final String EDIT_DEVICE_ID = "edit_id";// 传参EDIT_DEVICE_ID
															// 标记deviceId
	public static final String EDIT_DEVICE_NAME = "edit_name";// 传参EDIT_DEVICE_NAME标记deviceName
	/**
	 * Request code for the add-device page; onActivityResult does not check request codes, so this
	 * value only tags the call.
	 */
	private static final int REQUEST_CODE_ADD_DEVICE = 0x100;
	public static final int EDIT_START_CODE = 0x15;// 跳转到 编辑设备页面时的请求码
	private static final String TAG = "BradavanFragment";
	private ImageView[] dots;
	@ViewById(R.id.iv_add)
	ImageView ivAdd;

	private static final int PAGE_NUM = 3;
	@ViewById(R.id.swipeLayout)
	SwipeRefreshLayout swipeRefreshLayout;
	// 设备列表
	private List<DeviceTable> mDeviceList;
	@ViewById(R.id.recyclerView)
	SwipeMenuRecyclerView mRecyclerView;
	private MenuAdapter mMenuAdapter;
	/**
	 * True from the moment initListView starts a fetch until loadDevices runs, either at the end
	 * of a callback or from onResume; together with the next flag it stops initListView from
	 * firing a second request.
	 */
	private boolean isPostingUserDevices = false;// 是否正在获取账号设备列表
	/**
	 * Set only for errcode 0 or 400011 and never cleared here, so after that a recreated view
	 * reuses ApplicationManager's list instead of fetching again.
	 */
	private boolean hasPostedUserDevices = false;// 是否成功获取账号设备列表
	private EdgeEffectCompat leftEdge;
	private EdgeEffectCompat rightEdge;

	private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
		/**
		 * @param leftMenu
		 *            左侧菜单
		 * @param rightMenu
		 *            右侧菜单
		 * @param viewType
		 *            //菜单类型
		 */
		@Override
		public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu,
				int viewType) {
			// Both buttons share a width from a dimension resource and the full row height; edit
			// is added before delete, so they are menu positions 0 and 1 in menuItemClickListener.
			int width = getResources().getDimensionPixelSize(
					R.dimen.recycleview_item_delete_width);
			int height = ViewGroup.LayoutParams.MATCH_PARENT;

			// 编辑.
			SwipeMenuItem editItem = new SwipeMenuItem(getContext())
					.setBackground(android.R.color.white)
					.setText(R.string.edit)
					.setTextColor(Color.parseColor("#00c6b2")).setWidth(width)
					.setHeight(height);
			rightMenu.addMenuItem(editItem);

			// 删除.
			SwipeMenuItem deleteItem = new SwipeMenuItem(getContext())
					.setBackground(android.R.color.white)
					.setText(R.string.delete)
					.setTextColor(Color.RED)
					.setWidth(width)
					.setHeight(height);
			rightMenu.addMenuItem(deleteItem);// 添加一个按钮到右侧侧菜单。
		}
	};

	private SwipeMenuItemClickListener menuItemClickListener = new SwipeMenuItemClickListener() {
		@Override
		public void onItemClick(SwipeMenuBridge menuBridge) {// 当Item中的Menu被点击的时候，参数可以获取到当前位置和Menu的处置。
			// menuPosition is the index within the swiped side's menu, so 0 is edit and 1 is
			// delete, in the order swipeMenuCreator added them.
			int adapterPosition = menuBridge.getAdapterPosition(), menuPosition = menuBridge.getPosition(), direction = menuBridge.getDirection();
			// The menu is closed first, so the row is not left open when another page opens or the
			// row is removed.
			menuBridge.closeMenu();// 关闭菜单
			if (direction == SwipeMenuRecyclerView.RIGHT_DIRECTION) {// 右侧菜单被点击。
				if (menuPosition == 0) {
					// The row is looked up by adapter position, and its dataId (set from the
					// server record id in postGetBindingDevice) and name go to the edit page; the
					// return lands in onActivityResult.
					DeviceTable deviceTable = mMenuAdapter
							.getDeviceByPosition(adapterPosition);
					// 进入编辑设备页面
					EditDeviceActivity_
							.intent(getActivity())
							.extra(EDIT_DEVICE_ID, deviceTable.getDataId())
							.extra(EDIT_DEVICE_NAME,
									deviceTable.getDeviceName())
							.startForResult(EDIT_START_CODE);
				} else if (menuPosition == 1) {
					mMenuAdapter.clickdel(adapterPosition); // 删除按钮被点击。
				}
			}
		}
	};

	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(int position) {// 被点击的位置。
			// Row taps are handled entirely by the adapter.
			mMenuAdapter.onItemClick(position);
		}
	};

	Handler mHandler = new Handler();

	/**
	 * 当用户登录成功之后 请求用户绑定设备列表
	 */
	private void postGetBindingDevice() {
		// Without a signed-in user there is nothing to fetch; the spinner is stopped so a
		// pull-to-refresh does not keep spinning.
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		if (userTable == null) {
			if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
			return;
		}
		DeviceManager.getBindDevices(new DTIOperateCallback() {

			@Override
			public void onSuccess(Object object, int code) {
				if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
				DTBindingDeviceList deviceList = (DTBindingDeviceList) object;
				// errcode 0 replaces the local table wholesale: deleteAll, then one save per bound
				// device. 400011 marks the list as fetched without touching the table. Any other
				// code changes nothing, so the next view setup tries again. Every branch ends in
				// loadDevices, which reads the database back.
				switch (deviceList.errcode) {
				case 0:
					// 获取成功 处理结果。
					// 先删除所有设备
					DeviceTable.deleteAll();
					hasPostedUserDevices = true;
					DTBindingDevice[] bindingDevices = deviceList.data;
					String uid = ApplicationManager.getInstance()
							.getCurrentUser().getUid();
					// Each device reuses the row found by uid and mac, or gets a new one with its
					// mac, an empty ip and the server name. Only new rows take the name; bind
					// state 2, uid, image URL (fixed prefix plus the server image name), type,
					// deviceId and dataId are always overwritten.
					for (DTBindingDevice bindingDevice : bindingDevices) {
						String mac = bindingDevice.getMac();
						DeviceTable deviceTable = DeviceTable.getDeviceByMac(
								uid, mac);
						if (deviceTable == null) {
							deviceTable = new DeviceTable();
							deviceTable.setMac(mac);
							deviceTable.setIp("");

							deviceTable.setDeviceName(bindingDevice.getName());
						}
						deviceTable.setBind(2);// 设置设备的绑定状态
						deviceTable.setUid(uid);
						deviceTable.setImage("http://files.example/"
								+ bindingDevice.getImage());
						deviceTable.setType(bindingDevice.getType());
						deviceTable.setDeviceId(bindingDevice.getDevice_id());
						deviceTable.setDataId(bindingDevice.getId());
						deviceTable.save();
						// 根据设备的在线的状态 更新缓存在本地的设备信息的在线状态
						DeviceInfo deviceInfo = DeviceInfoManager
								.getInstance().getDeviceInfo(mac);
						// A cache entry keyed by mac is created when absent, so every listed
						// device has one.
						if (deviceInfo == null) {
							deviceInfo = new DeviceInfo();
							deviceInfo.setMac(mac);
							DeviceInfoManager.getInstance().putDeviceInfo(mac,
									deviceInfo);
						}
						// status为1 表示该设备在线
						deviceInfo
								.setOnline(bindingDevice.getStatus() == 1 ? true
										: false);
						deviceInfo.setSwitchState(deviceInfo.getSwitchState());
					}

					break;
				case 400011:
					hasPostedUserDevices = true;
					break;
				default:
					break;
				}
				loadDevices();
			}

			@Override
			public void onFail(Object object, int code, String errString) {
				// Failure stops the spinner and picks the toast: a generic busy message, or the
				// check-network text for NoConnectionError and TimeoutError. The local list is
				// still shown through loadDevices.
				if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
				String msg = "刷新失败,网络繁忙,请稍候再试";
				if (object instanceof NoConnectionError) {
					msg = "刷新失败，请检查网络是否可用";
				} else if (object instanceof TimeoutError) {
					msg = "刷新失败，请检查网络是否可用";
				}
				ToastUtils.showToast(msg);
				loadDevices();
			}
		});
	}

	/**
	 * Reloads from the database on every resume, so rows changed by the add or edit pages appear;
	 * this also clears isPostingUserDevices.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadDevices();
	}

	/**
	 * 从本地数据库加载当前用户绑定的设备列表
	 */
	private void loadDevices() {
		isPostingUserDevices = false;
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		if (userTable != null && userTable.getUid() != null) {
			// mDeviceList is taken from ApplicationManager once and then refilled in place, so
			// this fragment, the adapter and ApplicationManager hold the same list object. A null
			// query result keeps the previous contents rather than emptying the list; with no user
			// or uid nothing changes. Assumes initListView has already created mMenuAdapter.
			if (mDeviceList == null) { // 第一次加载 缓存列表
				mDeviceList = ApplicationManager.getInstance().getDeviceList();
			}
			List<DeviceTable> deviceTables = DeviceTable
					.getBindingDeviceByUid(userTable.getUid());
			if (deviceTables != null) {
				mDeviceList.clear();
				mDeviceList.addAll(deviceTables);
			}
			mMenuAdapter.setDeviceList(mDeviceList);
			mMenuAdapter.notifyDataSetChanged();
			ApplicationManager.getInstance().setDeviceList(mDeviceList);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered in onCreate rather than with the view, and paired with onDestroy, so pushes
		// keep arriving while the view is detached.
		DeviceManager.registerDeviceStateCallback(this);
	}

	@Override
	public void onDestroy() {
		DeviceManager.unregisterDeviceStateCallback(this);
		super.onDestroy();
	}

	/**
	 * 初始化控件，@ViewById注入的View在此之后才可使用。
	 */
	@AfterViews
	public void init() {
		ivAdd.setOnClickListener(this);
		initListView();
	}

	/**
	 * 初始化设备列表。
	 */
	private void initListView() {
		swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
		swipeRefreshLayout.setColorSchemeColors(Color.BLUE, Color.GREEN,
				Color.YELLOW, Color.RED);
		swipeRefreshLayout.setOnRefreshListener(this);

		mRecyclerView.setLayoutManager(new LinearLayoutManager(
				getActivity()));
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		mRecyclerView.setHasFixedSize(true);

		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		// The list keeps its adapter when the tab comes back, and refuses a menu set after it.
		if (mRecyclerView.getAdapter() == null) {
			mRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
			mRecyclerView.setSwipeMenuItemClickListener(menuItemClickListener);
		}

		// The adapter is created once per fragment and reattached to the recycler each time the
		// view is set up.
		if (mMenuAdapter == null) {
			mMenuAdapter = new MenuAdapter(getActivity());
		}
		mRecyclerView.setAdapter(mMenuAdapter);
		mMenuAdapter.setOnItemClickListener(onItemClickListener);
		// Fetch only if no fetch has succeeded and none is in flight; otherwise show
		// ApplicationManager's cached list without querying the database.
		if (!hasPostedUserDevices && !isPostingUserDevices) {
			isPostingUserDevices = true;
			postGetBindingDevice();
		} else {
			mDeviceList = ApplicationManager.getInstance().getDeviceList();
			mMenuAdapter.setDeviceList(mDeviceList);
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated only once; on later calls it is detached from its old parent so the
		// new container can add it.
		if (mContent != null) {
			ViewGroup parent = (ViewGroup) mContent.getParent();
			if (parent != null) {
				parent.removeView(mContent);
			}
		} else {
			mContent = inflater.inflate(R.layout.fragment_bradavan, container,
					false);
		}

		// The title bar spacer takes its height from FitSystemWindowsHelper.
		int height = FitSystemWindowsHelper.getInstance().getEmptyViewHeight();
		onUpdateTitleBarEmptyView(height);
		return mContent;
	}

	/**
	 * 从其他页面返回时刷新列表显示
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored; the adapter simply redraws its current list.
		mMenuAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Adding requires a signed-in user; the add page is started for a result under
		// REQUEST_CODE_ADD_DEVICE.
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		switch (v.getId()) {
		case R.id.iv_add:
			// 如果未登录 不允许进行添加设备
			if (userTable == null) {
				ToastUtils.showToast(R.string.please_login);
				break;
			}
			Intent intent = new Intent(getContext(),
					DeviceAddActivity_.class);
			startActivityForResult(intent, REQUEST_CODE_ADD_DEVICE);
			break;

		default:
			break;
		}
	}

	/**
	 * Push callbacks are posted to the UI thread before touching the adapter; the state argument
	 * is not read, and the adapter redraws from what it already holds.
	 */
	@Override
	public void onDeviceOnlineNotice(DTDeviceState deviceState) {
		// 设备上线 刷新当前界面
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mMenuAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDeviceOfflineNotice(DTDeviceState deviceState) {
		// 设备下线 刷新当前界面
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mMenuAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Pull-to-refresh fetches even after an earlier success, bypassing the hasPostedUserDevices
	 * check in initListView.
	 */
	@Override
	public void onRefresh() {
		postGetBindingDevice();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The spinner is stopped when the view is torn down, because the same view object is kept
		// in mContent and shown again later.
		swipeRefreshLayout.setRefreshing(false);
	}
}
