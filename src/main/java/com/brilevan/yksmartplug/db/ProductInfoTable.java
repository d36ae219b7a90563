/*
 * Stores one row per product plus one reserved row, productID GLOBAL_PRODUCT_ID (-1), for the
 * global pack. getAll and deleteAll both filter that id out, so clearing the product list keeps
 * the global row and its pack versions, while getGlobalPackage creates that row on first use. Each
 * row holds a current and a new pack version with their app limits, set by callers.
 */
package com.brilevan.yksmartplug.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * 产品信息表. The shared global pack has its own row, keyed by productID GLOBAL_PRODUCT_ID.
 */
@Table(name = "ProductInfoTable")
public class ProductInfoTable extends Model {

	// 全局包的产品id
	public final static int GLOBAL_PRODUCT_ID = -1;

	/**
	 * Compared against an int by getAll, getGlobalPackage and deleteAll, but against the caller's
	 * string by queryProductInfoById.
	 */
	@Column(name = "productID")
	private int productID;

	@Column(name = "productName")
	private String productName;

	@Column(name = "packDownloadUrl")
	private String packDownloadUrl;

	@Column(name = "iconUrl")
	private String iconUrl;

	@Column(name = "productConnectType")
	private String productConnectType;

	@Column(name = "newPackVer")
	private int newPackVer;

	@Column(name = "newPackAppLimit")
	private int newPackAppLimit;

	@Column(name = "curPackVer")
	private int curPackVer;

	@Column(name = "curPackAppLimit")
	private int curPackAppLimit;

	public ProductInfoTable() {
		super();
	}

	/**
	 * 产品列表, without the global pack's row.
	 */
	public static List<ProductInfoTable> getAll() {
		// The != filter keeps the -1 row out, so an empty list means no real products are stored.
		return new Select().from(ProductInfoTable.class).where("productID != ?", GLOBAL_PRODUCT_ID).execute();
	}

	/**
	 * 全局包: its row, created (and saved) when missing.
	 */
	public static ProductInfoTable getGlobalPackage() {
		ProductInfoTable global = new Select().from(ProductInfoTable.class)
				.where("productID = ?", GLOBAL_PRODUCT_ID).executeSingle();
		// Only on the first call: the row is inserted with name "global" and zero versions, and
		// later calls find it by the same id.
		if (global == null) {
			global = new ProductInfoTable();
			global.setProductID(GLOBAL_PRODUCT_ID);
			global.setProductName("global");
			global.save();
		}
		return global;
	}

	/**
	 * @param type the server's product type, a decimal product id
	 */
	public static ProductInfoTable queryProductInfoById(String type) {
		// Returns null when no row matches.
		return new Select().from(ProductInfoTable.class).where("productID = ?", type).executeSingle();
	}

	/**
	 * 清空产品信息; the global pack's row stays.
	 */
	public static void deleteAll() {
		// Uses the same filter as getAll, so afterwards getAll is empty and getGlobalPackage
		// returns the existing row without creating one.
		new Delete().from(ProductInfoTable.class).where("productID != ?", GLOBAL_PRODUCT_ID).execute();
	}

	public int getProductID() {
		return productID;
	}

	public void setProductID(int productID) {
		this.productID = productID;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getPackDownloadUrl() {
		return packDownloadUrl;
	}

	public void setPackDownloadUrl(String packDownloadUrl) {
		this.packDownloadUrl = packDownloadUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getProductConnectType() {
		return productConnectType;
	}

	public void setProductConnectType(String productConnectType) {
		this.productConnectType = productConnectType;
	}

	public int getNewPackVer() {
		return newPackVer;
	}

	public void setNewPackVer(int newPackVer) {
		this.newPackVer = newPackVer;
	}

	public int getNewPackAppLimit() {
		return newPackAppLimit;
	}

	public void setNewPackAppLimit(int newPackAppLimit) {
		this.newPackAppLimit = newPackAppLimit;
	}

	public int getCurPackVer() {
		return curPackVer;
	}

	public void setCurPackVer(int curPackVer) {
		this.curPackVer = curPackVer;
	}

	public void setCurPackAppLimit(int curPackAppLimit) {
		this.curPackAppLimit = curPackAppLimit;
	}
}
