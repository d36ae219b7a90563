/*
 * Shows a progress dialog that the user cannot dismiss while it downloads a product's zip pack,
 * first fetching the shared global pack when it is missing (download mode) or newer (update mode).
 * execute() picks the first download and shows the dialog, and DownloadFileTask reports back
 * through onProgress, onResult and onError. When the global pack finishes, onResult unzips it,
 * saves its new version and starts the product download on a new task. When the product pack
 * finishes, onResult unzips it, saves the product's version, resets ProductInfoBusiness data,
 * calls the listener and closes. isGlobalPackDownloading is the shared state that tells these
 * callbacks which of the two downloads is reporting.
 */
package com.brilevan.yksmartplug.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.business.ProductInfoBusiness;
import com.brilevan.yksmartplug.db.ProductInfoTable;
import com.brilevan.yksmartplug.net.DownloadFileTask;
import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.utils.FileUtil;
import com.brilevan.yksmartplug.utils.ZipUtil;
import com.brilevan.yksmartplug.view.ProgressView;

import java.io.File;

/**
 * 文件下载对话框
 */
public class DownloadProductPackDialog extends Dialog implements View.OnClickListener, DownloadFileTask.OnDownListener {
    private static final String TAG = DownloadProductPackDialog.class.getSimpleName();

    /**
     * Only checked in download mode; in update mode it stays true, so the global pack is fetched
     * only when hasNewGlobalPack is set.
     */
    private boolean hasGlobalPack = true;
    private boolean hasNewGlobalPack = false;
    /**
     * True from the start of the global download until its unzip is done; onResult and onProgress
     * use it to tell the two phases apart.
     */
    private boolean isGlobalPackDownloading = false;

    public final static int TYPE_DOWNLOAD = 1;  //下载数据类型
    public final static int TYPE_UPDATE = 2;    //更新包类型
    
    /**
     * Chosen in the constructor; it decides which global-pack check runs and which message
     * initViews shows.
     */
    private int mType = TYPE_DOWNLOAD;

    private ProgressView mVProgressView;

    private TextView mVContent;
    private Button mBtCancel;

    private OnFileDownListener mListener;
    private ProductInfoTable mProductInfoTable;
    /**
     * Record of the global pack, whose current version fields are overwritten once it has been
     * unpacked.
     */
    private ProductInfoTable mGlobalPackage;
    /**
     * A new task is made for each phase, so cancel acts on whichever download is running.
     */
    private DownloadFileTask downloadTask;

    public interface OnFileDownListener {

        public void onCancel();

        public void onResult(ProductInfoTable productInfoTable, String saveFilePath);

        public void onError();
    }

    public DownloadProductPackDialog(Context context, int type) {
        super(context, R.style.Theme_CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_download, null);
        // The back key and outside taps cannot close it, so the cancel button is the user's way
        // out of the download.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(contentView);

        // Both flags are read here, before execute, so the choice of phases is fixed when the
        // dialog is built.
        mGlobalPackage = ProductInfoTable.getGlobalPackage();
        mType = type;
        if (mType == TYPE_DOWNLOAD) {
            hasGlobalPack = ProductInfoBusiness.getInstance().hasGlobalPack();
        } else {
            hasNewGlobalPack = ProductInfoBusiness.getInstance().hasNewGlobalPack();
        }

        initViews(contentView);
        initEvents();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                // Stops the running task, then closes the dialog and tells the listener; onResult
                // is not called for a cancel.
                downloadTask.cancel();
                cancel();
                if (mListener != null) {
                    mListener.onCancel();
                }
                break;
            default:
                break;
        }
    }

    protected void initViews(View view) {
        mVContent = (TextView)view.findViewById(R.id.content);
        mVProgressView = (ProgressView)view.findViewById(R.id.progress);
        mBtCancel = (Button)view.findViewById(R.id.cancel);
        if (mType == TYPE_DOWNLOAD) {
            mVContent.setText("正在下载产品包...");
        } else {
            mVContent.setText("正在更新产品包...");
        }

    }

    protected void initEvents() {
        mBtCancel.setOnClickListener(this);
    }

    /**
     * The product must be non-null, because its URL and ID are read here or after the global pack
     * finishes; show() follows the start of the download.
     */
    public void execute(ProductInfoTable productInfoTable) {
        mProductInfoTable = productInfoTable;
        if (!hasGlobalPack || hasNewGlobalPack) {
            downloadGlobalPacke();
        } else {
            downloadproductPacke(mProductInfoTable.getPackDownloadUrl(), mProductInfoTable.getProductID());
        }
        show();
    }

    private void downloadGlobalPacke() {
        // 下载全局产品包
        downloadTask = new DownloadFileTask();
        downloadTask.setListener(this);
        File downloadDir = FileUtil
                .createFileDir("/yikong/download");
        File packFile = new File(downloadDir, "pack_"
                + "global"
                + ".zip");
        // Set before execute so that progress and result callbacks from this task are treated as
        // the global phase.
        isGlobalPackDownloading = true;
        downloadTask.execute(new String[] {
                ProductInfoBusiness.getInstance().getGlobalPackUrl(), packFile.getAbsolutePath()
        });

    }

    private void downloadproductPacke(String downloadUrl, int productID) {
        // 下载产品包
        downloadTask = new DownloadFileTask();
        downloadTask.setListener(this);
        File downloadDir = FileUtil
                .createFileDir("/yikong/download");
        // The name comes from the product ID: ID 12 gives pack_12.zip in the download folder.
        File packFile = new File(downloadDir, "pack_"
                + productID + ".zip");
        downloadTask.execute(new String[] {
                downloadUrl, packFile.getAbsolutePath()
        });

    }

    public OnFileDownListener getListener() {
        return mListener;
    }

    public void setListener(OnFileDownListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onResult(String saveFilePath) {
        Debugger.logD(TAG, "success");
        if (isGlobalPackDownloading) {
            File filePackDir = FileUtil
                    .createFileDir("/yikong/products//"
                            + "global");
            ZipUtil.zipDecompression(saveFilePath, filePackDir.getAbsolutePath());
            isGlobalPackDownloading = false;
            // Promotes the new version and app limit to current and persists them before the
            // product phase starts.
            mGlobalPackage.setCurPackVer(mGlobalPackage.getNewPackVer());
            mGlobalPackage.setCurPackAppLimit(mGlobalPackage.getNewPackAppLimit());
            mGlobalPackage.save();
            // Chains the second phase on a new task; the dialog stays open and the listener is not
            // called yet.
            downloadproductPacke(mProductInfoTable.getPackDownloadUrl(), mProductInfoTable.getProductID());

        } else {
            // 解压
            int productID = mProductInfoTable.getProductID();
            File filePackDir = FileUtil
                    .createFileDir("/yikong/products//" + productID);
            ZipUtil.zipDecompression(saveFilePath, filePackDir.getAbsolutePath());

            // 保存产品包版本到数据库
            mProductInfoTable.setCurPackVer(mProductInfoTable.getNewPackVer());
            mProductInfoTable.setCurPackAppLimit(mProductInfoTable.getNewPackAppLimit());
            mProductInfoTable.save();
            ProductInfoBusiness.getInstance().resetData();
            if (mListener != null) {
                mListener.onResult(mProductInfoTable, saveFilePath);
            }
            // The dialog closes only after the listener has received the product and the zip path.
            cancel();
        }

    }

    /**
     * A failure in either phase ends the whole process: the listener's onError runs and the dialog
     * closes, and the error code is not passed on.
     */
    @Override
    public void onError(int error) {
        Debugger.logD(TAG, "failed");
        if (mListener != null) {
            mListener.onError();
        }
        cancel();
    }

    @Override
    public void onProgress(int progress) {
        // This is the negation of execute's condition, so when only the product pack is fetched,
        // progress is shown as reported.
        if (hasGlobalPack && !hasNewGlobalPack) {
            mVProgressView.setProgress(progress);
        } else {
            // With two downloads, each fills half the bar: progress 60 shows 30 during the global
            // phase and 80 during the product phase.
            int tempProgress = progress / 2;
            if (isGlobalPackDownloading) {
                mVProgressView.setProgress(tempProgress);
            } else {
                mVProgressView.setProgress(tempProgress + 50);
            }
        }
    }
}
