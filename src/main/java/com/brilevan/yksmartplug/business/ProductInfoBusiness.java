/*
 * Keeps an in-memory list of product rows loaded from the ProductInfoTable store, plus the global
 * package row, and answers whether each pack exists on disk under "/yikong/products" and whether a
 * newer version is known. updateProductList asks the server for the product list; the response
 * listener parses each entry, saves it, then calls resetData to reload the cache. The flags
 * hasUpdateProductList and isUpdatingProductList are shared by updateProductList and the two
 * Volley listeners, so a request runs only when none is in flight and no fetch has succeeded yet.
 * Downloads and updates are both handed to DownloadProductPackDialog with a mode constant.
 */
package com.brilevan.yksmartplug.business;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.db.ProductInfoTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.dialog.DownloadProductPackDialog;
import com.bradavan.dtcloud.net.http.PostGetProductList;
import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ProductInfoBusiness: 设备数据管理类
 */
public class ProductInfoBusiness {

	/**
	 * Tag passed to Debugger when a product entry fails to parse.
	 */
	private final static String mTag = ProductInfoBusiness.class.getSimpleName();

	// 全局包名
	public final static String GLOBAL_PACK_NAME = "global";

	/**
	 * Relative to a product pack directory; DEVICE_WEBVIEW_INDEX_PATH below is this name with a
	 * leading slash, "/view_zh-cn/index.html".
	 */
	public final static String DEVICE_WEBVIEW_INDEX_NAME = "view_zh-cn/index.html";

	// 设备配置文件路径
	private final static String DEVICE_CONFIG_FILE_PATH = "/config/device.json";

	// 功能条配置
	private final static String TITLE_BAR_SETTING_FILE_PATH = "/config/title-bar.json";

	private final static String DEVICE_WEBVIEW_INDEX_PATH = "/" + DEVICE_WEBVIEW_INDEX_NAME;

	/**
	 * Fallback returned by getGlobalPackUrl when the global row has no URL; setGlobalPackUrl
	 * replaces it.
	 */
	private String mGlobalPackUrl = "http://vendor.example/help/global.zip";

	// 产品列表
	private List<ProductInfoTable> mProductList;

	// 全局包对应的数据表
	private ProductInfoTable mGlobalPackage;

	// 实例
	private static ProductInfoBusiness mInstance = null;

	// 产品列表是否已更新
	private boolean hasUpdateProductList = false;

	// 是否在更新产品列表
	private boolean isUpdatingProductList = false;

	/**
	 * 构造方法
	 */
	private ProductInfoBusiness() {
		// The cache is filled from the store as soon as the singleton is built.
		resetData();
	}

	/**
	 * 获取对象实例，单例类
	 * 
	 * @return
	 */
	public static ProductInfoBusiness getInstance() {
		// Created lazily on first call; the inner null check stops a second instance when two
		// threads pass the outer check at the same time.
		if (mInstance == null) {
			synchronized (ProductInfoBusiness.class) {
				if (mInstance == null) {
					mInstance = new ProductInfoBusiness();
				}
			}
		}
		return mInstance;
	}

	/**
	 * 重置全局包对应的数据表对象
	 */
	public void resetData() {
		// May be null when no global row is stored; hasNewGlobalPack then reports that the global
		// pack is needed.
		mGlobalPackage = ProductInfoTable.getGlobalPackage();
		// The list object is made once and then cleared and refilled in place, so references
		// already handed out by getProductList see the reload; the copy-on-write list lets a
		// lookup loop run while a network callback resets it.
		if (mProductList == null) {
			mProductList = new CopyOnWriteArrayList<ProductInfoTable>();
		} else {
			mProductList.clear();
		}
		// If the store returns null, the list is left empty.
		List<ProductInfoTable> list = ProductInfoTable.getAll();
		if (list != null) {
			mProductList.addAll(list);
		}
	}

	/**
	 * 返回产品列表
	 * 
	 * @return
	 */
	public List<ProductInfoTable> getProductList() {
		return mProductList;
	}

	/**
	 * 检查设备包是否下载
	 * 
	 * @param productId
	 * @return
	 */
	public boolean hasProductPack(int productId) {
		boolean has = false;
		// A product pack counts as present only if a directory named by the decimal product id
		// exists, e.g. id 12 needs "/yikong/products/12" to be a directory.
		File productDir = FileUtil.createFileDir("/yikong/products");
		File fileProductPack = new File(productDir, productId + "");
		if (fileProductPack.exists() && fileProductPack.isDirectory()) {
			has = true;
		}
		return has;
	}

	/**
	 * 检查设备包是否需要更新
	 * 
	 * @param productId
	 *            :产品id
	 * @return
	 */
	public boolean hasNewProductPack(int productId) {
		boolean has = false;
		ProductInfoTable productInfoTable = getProductInfoTableByProductId(productId);
		// All three must hold: the pack is on disk, the row is cached, and the installed version
		// is older; e.g. cur 3, new 4 gives true, while a pack never downloaded gives false.
		if (hasProductPack(productId) && productInfoTable != null
				&& productInfoTable.getCurPackVer() < productInfoTable.getNewPackVer()) {
			has = true;
		}
		return has;
	}

	/**
	 * 检查全局包是否存在
	 * 
	 * @return
	 */
	public boolean hasGlobalPack() {
		boolean has = false;
		File productDir = FileUtil.createFileDir("/yikong/products");
		File fileProductPack = new File(productDir, GLOBAL_PACK_NAME);
		if (fileProductPack.exists() && fileProductPack.isDirectory()) {
			has = true;
		}
		return has;
	}

	/**
	 * 检查全局包是否需要更新
	 * 
	 * @return
	 */
	public boolean hasNewGlobalPack() {
		boolean has = false;
		// A missing global row counts as needing the pack; with a row but no directory on disk
		// this returns false.
		if (mGlobalPackage == null) {
			has = true;
		} else if (hasGlobalPack()) {
			if (mGlobalPackage.getCurPackVer() < mGlobalPackage.getNewPackVer()) {
				has = true;
			}
		}
		return has;
	}

	/**
	 * 获取全局包下载路径
	 * 
	 * @return
	 */
	public String getGlobalPackUrl() {
		// The stored row's URL, or the one setGlobalPackUrl wrote when the row has none.
		String url = mGlobalPackage == null ? null : mGlobalPackage.getPackDownloadUrl();
		// A null or empty stored URL falls back to mGlobalPackUrl.
		return url == null || url.length() == 0 ? mGlobalPackUrl : url;
	}

	/**
	 * 设置全局包下载路径
	 */
	public void setGlobalPackUrl(String url) {
		mGlobalPackUrl = url;
	}

	/**
	 * 获取文件设置路径
	 * 
	 * @return
	 */
	public String getDeviceConfigFilePath() {
		return DEVICE_CONFIG_FILE_PATH;
	}

	/**
	 * 获取标题设置路径
	 * 
	 * @return
	 */
	public String getTitleBarSettingFilePath() {
		return TITLE_BAR_SETTING_FILE_PATH;
	}

	/**
	 * 获取设备WebView 页面路径
	 * 
	 * @return
	 */
	public String getDeviceWebViewIndexPath() {
		return DEVICE_WEBVIEW_INDEX_PATH;
	}

	/**
	 * 获取设备包路径
	 * 
	 * @param productId
	 *            :产品Id
	 * @return
	 */
	public String getProductPackDir(int productId) {
		// Same directory rule as hasProductPack; the absolute path is returned whether or not the
		// directory exists.
		File productDir = FileUtil.createFileDir("/yikong/products");
		File fileProductPack = new File(productDir, productId + "");
		return fileProductPack.getAbsolutePath();
	}

	/**
	 * 根据产品Id获取产品信息
	 * 
	 * @param productID
	 *            :产品Id
	 * @return
	 */
	public ProductInfoTable getProductInfoTableByProductId(int productID) {
		ProductInfoTable productInfoTable = null;
		// Linear scan of the cache; the first matching row is returned, or null if none matches.
		for (ProductInfoTable item : mProductList) {
			if (item.getProductID() == productID) {
				productInfoTable = item;
				break;
			}
		}
		return productInfoTable;
	}

	/**
	 * 下载产品包
	 * 
	 * @param context
	 * @param productInfoTable:产品
	 *            信息
	 * @param listener:下载监听
	 */
	public void downloadProductPack(Context context, ProductInfoTable productInfoTable,
			DownloadProductPackDialog.OnFileDownListener listener) {
		// 1: 下载模式
		DownloadProductPackDialog mDownloadProductInfoTablePackDialog = new DownloadProductPackDialog(context, DownloadProductPackDialog.TYPE_DOWNLOAD);
		// Download and update differ only in the mode constant given to the dialog, which runs on
		// the passed row and reports to the listener.
		mDownloadProductInfoTablePackDialog.setListener(listener);
		mDownloadProductInfoTablePackDialog.execute(productInfoTable);
	}

	/**
	 * 更新产品包
	 * 
	 * @param context
	 * @param productInfoTable:产品
	 *            信息
	 * @param listener:下载监听
	 */
	public void updateProductPack(Context context, ProductInfoTable productInfoTable,
			DownloadProductPackDialog.OnFileDownListener listener) {
		// 2: 更新模式
		DownloadProductPackDialog mDownloadProductInfoTablePackDialog = new DownloadProductPackDialog(context, DownloadProductPackDialog.TYPE_UPDATE);
		mDownloadProductInfoTablePackDialog.setListener(listener);
		mDownloadProductInfoTablePackDialog.execute(productInfoTable);
	}

	/**
	 * 获取产品网络监听器
	 */
	private Response.Listener<JSONObject> mGetProductListListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// Cleared first so that any response, even one that fails to parse, ends the in-flight
			// state.
			isUpdatingProductList = false;
			if (response != null) {
				try {
					System.out.println("GetProductList = " + response.toString());
					// A missing "errcode" throws, and the outer catch drops it silently, leaving
					// the cache unchanged.
					int errCode = response.getInt("errcode");
					if (errCode == 0) {
						// Set before the entries are parsed, so later updateProductList calls skip
						// the request even if every entry fails.
						hasUpdateProductList = true;
						String domain = response.getString("domain");
						JSONArray productArray = response.getJSONArray("data");

						int len = productArray.length();

						List<ProductInfoTable> tmpList = new ArrayList<ProductInfoTable>();
						ProductInfoTable productInfoTable = null;
						JSONObject jsonObject = null;
						for (int i = 0; i < len; i++) {
							// Each entry is parsed on its own; a bad entry is logged and skipped
							// without stopping the rest.
							try {
								jsonObject = productArray.getJSONObject(i);
								String type = jsonObject.getString("type");
								String name = jsonObject.getString("name");
								// The image and download_url fields are joined to "domain" by
								// plain concatenation.
								String image = domain + jsonObject.getString("image");
								String version = jsonObject.getString("version");
								String minimum_version = jsonObject.getString("minimum_version");
								String download_url = domain + jsonObject.getString("download_url");
								String connect_type = jsonObject.getString("connect_type");

								productInfoTable = createProductTable(type, name, image, version, minimum_version,
										download_url, connect_type);
								if (productInfoTable != null) {
									tmpList.add(productInfoTable);
								}

							} catch (Throwable ex) {
								Debugger.logD(mTag, ex.toString() + "");
							}
						}

						// Rows are saved only after the whole array is parsed; resetData then
						// reloads the cache from the store.
						for (ProductInfoTable item : tmpList) {
							item.save();
						}

						resetData();
					} else if (errCode == 400011) {
						// 清空产品信息
						ProductInfoTable.deleteAll();
						// For this code, stored products are deleted first, so the reload leaves
						// the cache empty.
						resetData();
					}
				} catch (Throwable th) {

				}
			}
		}

	};

	/**
	 * 获取产品列表失败监听器
	 */
	private Response.ErrorListener mGetProductListErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Only the in-flight flag is cleared; hasUpdateProductList stays false, so the next
			// call sends a new request.
			isUpdatingProductList = false;
		}
	};

	/**
	 * 更新产品
	 */
	public void updateProductList() {
		// This request needs a current user, since its uid and token are read before sending.
		if (!hasUpdateProductList && !isUpdatingProductList) {
			isUpdatingProductList = true;

			UserTable currentUser = ApplicationManager.getInstance().getCurrentUser();
			PostGetProductList task = new PostGetProductList(currentUser.getUid(), currentUser.getToken());
			task.setListener(mGetProductListListener);
			task.setErrorListener(mGetProductListErrorListener);
			task.execute();
		}
	}

	/**
	 * 创建产品信息
	 */
	private ProductInfoTable createProductTable(String type, String name, String image, String version,
			String minimum_version, String download_url, String connect_type) {

		// Any field that is not a decimal integer makes this return null, and the caller skips
		// that entry; e.g. type "12" gives id 12.
		int productId = 0;
		int minVer = 0;
		int packVer = 0;

		try {
			productId = Integer.valueOf(type);
			minVer = Integer.valueOf(minimum_version);
			packVer = Integer.valueOf(version);
		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		}

		// An existing row is looked up by the type string and updated. The setters below touch
		// only server-supplied fields, so a stored row keeps the installed version that
		// hasNewProductPack compares with newPackVer.
		ProductInfoTable productInfoTable = ProductInfoTable.queryProductInfoById(type);
		if (productInfoTable == null) {
			productInfoTable = new ProductInfoTable();
			productInfoTable.setProductID(productId);
		}

		productInfoTable.setProductName(name);
		productInfoTable.setPackDownloadUrl(download_url);
		productInfoTable.setNewPackAppLimit(minVer);
		productInfoTable.setNewPackVer(packVer);
		productInfoTable.setIconUrl(image);
		productInfoTable.setProductConnectType(connect_type);

		return productInfoTable;
	}
}
