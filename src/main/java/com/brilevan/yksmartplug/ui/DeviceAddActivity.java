/*
 * Product type chooser. After view injection it lists the products from ProductInfoBusiness in a
 * RecyclerView and, on a tap, records the chosen product in selectedProductInfo. If the global
 * pack or that product's pack is missing, a confirm dialog offers a download and the download
 * listener continues after a successful result; otherwise it continues at once. Continuing stores
 * the product in StaticTempData, starts the connection screen and finishes this one.
 */
package com.brilevan.yksmartplug.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.StaticTempData;
import com.brilevan.yksmartplug.adapter.DeviceAdapter;
import com.brilevan.yksmartplug.business.ProductInfoBusiness;
import com.brilevan.yksmartplug.db.ProductInfoTable;
import com.brilevan.yksmartplug.dialog.ConfirmDialogWithoutTitle;
import com.brilevan.yksmartplug.dialog.DownloadProductPackDialog;
import com.brilevan.yksmartplug.listener.OnRecyclerItemClickListener;
import com.brilevan.yksmartplug.utils.ToastUtils;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 设备类型列表页面
 */
@EActivity(R.layout.activity_device_add)
public class DeviceAddActivity extends BaseActivity {

    @ViewById(R.id.back_iv)
    ImageView ivBack;

    @ViewById(R.id.recyclerView)
    RecyclerView lvDeviceType;

    private DeviceAdapter addAdapter;
    private ProductInfoTable selectedProductInfo;

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
        }
    }

    @AfterViews
    public void init() {
        ivBack.setOnClickListener(this);

        final List<ProductInfoTable> list = ProductInfoBusiness.getInstance().getProductList();
        lvDeviceType.setLayoutManager(new LinearLayoutManager(this));
        // Fixed size lets RecyclerView skip relayout of itself when items change.
        lvDeviceType.setHasFixedSize(true);
        addAdapter = new DeviceAdapter(this);
        addAdapter.setData(list);
        lvDeviceType.setAdapter(addAdapter);

        lvDeviceType.addOnItemTouchListener(new OnRecyclerItemClickListener<DeviceAdapter.DeviceViewHolder>(lvDeviceType) {
            @Override
            public void onItemClick(DeviceAdapter.DeviceViewHolder vh) {
                super.onItemClick(vh);
                int position = vh.getAdapterPosition();
                ProductInfoTable productInfoTable = addAdapter.getItem(position);
                // Kept in a field because the download dialog and its result listener run later
                // and read the product from there.
                selectedProductInfo = productInfoTable;

                //查看产品包是否需要下载
                boolean hasGlobalPack = ProductInfoBusiness.getInstance().hasGlobalPack();
                boolean hasProductPack = ProductInfoBusiness.getInstance().hasProductPack(productInfoTable.getProductID());
                // A download is needed when either pack is missing: with the global pack present
                // but no product pack, needDownload is true.
                boolean needDownload = !hasGlobalPack || !hasProductPack;

                if (needDownload) {
                    showProductDownloadDialog();
                } else {
                    intoDeviceList(productInfoTable);
                }


            }
        });

    }

    /**
     * 产品文件下载结果回调
     */
    public DownloadProductPackDialog.OnFileDownListener onFileDownListener = new DownloadProductPackDialog.OnFileDownListener() {
        @Override
        public void onResult(ProductInfoTable productInfoTable, String saveFilePath) {
            // 稍作延迟后在主线程进入设备列表
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            // Navigation is posted to the main looper after 50 ms, so it runs on the UI thread
            // whatever thread delivers onResult, and it uses selectedProductInfo rather than the
            // callback's argument.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    intoDeviceList(selectedProductInfo);
                }
            }, 50);
        }

        @Override
        public void onError() {
            ToastUtils.showToast("亲，下载失败，请检查网络，重新下载!");
        }

        // Cancelling the download leaves the user on this list with nothing changed.
        @Override
        public void onCancel() {

        }
    };


    private void intoDeviceList(ProductInfoTable productInfoTable) {
        // The product is handed over through StaticTempData, so it is stored before the next
        // screen starts; finishing removes this list from the back stack.
        StaticTempData.setProductInfoForAddDevice(productInfoTable);
        DeviceConnectionActivity_.intent(this).start();
        finish();
    }

    /**
     * 显示产品配置文件下载对话框
     */
    private void showProductDownloadDialog() {
        String content = "需要下载相应产品包";
        ConfirmDialogWithoutTitle dialogWithoutTitle = new ConfirmDialogWithoutTitle(this, R.string.download,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts the download; any other button does
                        // nothing here.
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            ProductInfoBusiness.getInstance().downloadProductPack(DeviceAddActivity.this, selectedProductInfo, onFileDownListener);
                        }
                    }
                });
        dialogWithoutTitle.setContent(content);
        // Neither outside touches nor back cancel the dialog, so the user has to pick a button.
        dialogWithoutTitle.setCanceledOnTouchOutside(false);
        dialogWithoutTitle.setCancelable(false);
        dialogWithoutTitle.show();
    }

}
