/*
 * Shows the user's devices in a RecyclerView and carries out the actions taken on them.
 * setDeviceList or updatemDeviceList supply the rows. onBindViewHolder draws each row with its
 * remote icon, its name and an online/offline mark taken from DeviceInfoManager. Each holder
 * reports taps to the OnItemClickListener as an adapter position. The owner then calls onItemClick
 * to open a device, which first makes sure the product pack is downloaded and current before
 * opening the device's local web page, or clickdel to remove a device, either locally or through a
 * server unbinding request. All these paths share one device list, and each successful removal
 * edits it and redraws the view.
 */
package com.brilevan.yksmartplug.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.business.ProductInfoBusiness;
import com.brilevan.yksmartplug.cache.BitmapCache;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.ProductInfoTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.device.DeviceInfo;
import com.brilevan.yksmartplug.device.DeviceInfoManager;
import com.brilevan.yksmartplug.dialog.DeviceNameEditDialog;
import com.brilevan.yksmartplug.dialog.DownloadProductPackDialog;
import com.brilevan.yksmartplug.listener.OnItemClickListener;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.net.http.PostRemoveBinding;
import com.brilevan.yksmartplug.utils.ActivityShowUtils;
import com.brilevan.yksmartplug.utils.ToastUtils;
import com.brilevan.yksmartplug.view.NetworkImageView;
import com.brilevan.yksmartplug.volley.DtVolley;

import java.util.List;

import org.json.JSONObject;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.DefaultViewHolder> {

    /**
     * Set from the constructor's Context. It is passed to ProductInfoBusiness for pack downloads
     * and to ActivityShowUtils to open the web page.
     */
    private Activity mContex;

    private OnItemClickListener mOnItemClickListener;//设备列表的点击事件

    /**
     * The rows shown. While it is null the count is 0 and getDevice returns null. The given list
     * object is kept, not copied, so removals and updatemDeviceList change the caller's list too.
     */
    private List<DeviceTable> mDeviceList;

    /**
     * One loader built from the shared Volley queue and BitmapCache, handed to every row's
     * NetworkImageView.
     */
    private ImageLoader mImageLoader;

    private static final int OPEN_CONNECT = 0x100;
    private static final int OPEN_CONTROL = 0x101;
    private EditText mVDeviceName;
    private boolean showCheck;
    private DeviceNameEditDialog fDialog;

    /**
     * The context must be an Activity, otherwise the cast throws ClassCastException.
     */
    public MenuAdapter(Context contex) {
        this.mContex = (Activity) contex;
        mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(),
                BitmapCache.getInstace());
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Stores the given list itself and redraws every row.
     */
    public void setDeviceList(List<DeviceTable> mDeviceList) {
        this.mDeviceList = mDeviceList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty, so no binding happens until setDeviceList is
        // called.
        return mDeviceList == null ? 0 : mDeviceList.size();
    }

    @Override
    public DefaultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DefaultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_device_manager, parent, false));
    }

    @Override
    public void onBindViewHolder(DefaultViewHolder holder, int position) {

        final DeviceTable device = mDeviceList.get(position);

        String iconUrl = mDeviceList.get(position).getImage();
        // The error image and rounding are set again on every bind because holders are reused for
        // other rows.
        holder.deviceIcon.setErrorImageResId(R.drawable.default_smart_plus);
        holder.deviceIcon.setNeedRound(0);
        holder.deviceIcon.setImageUrl(iconUrl, mImageLoader);
        // Stores the row position on the icon container as its tag.
        holder.deviceIconRoot.setTag(position);

        holder.name.setText(device.getDeviceName());

        DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(device.getMac());
        // A device with no runtime info yet is shown offline, the same as one that reports it is
        // offline.
        if (deviceInfo == null) {
            holder.wifistateIv.setImageResource(R.drawable.is_offline);
        } else {
            if (deviceInfo.isOnline()) {
                holder.wifistateIv.setImageResource(R.drawable.is_online);
            } else {
                holder.wifistateIv.setImageResource(R.drawable.is_offline);
            }
        }

        // The listener is handed over on every bind, so a listener set after rows were created
        // reaches them the next time they are bound.
        holder.setOnItemClickListener(mOnItemClickListener);
    }

    public void updatemDeviceList(List<DeviceTable> deviceList) {
        if (mDeviceList != null && mDeviceList.size() > 0) {
            mDeviceList.clear();
        }
        // This fills the list passed to setDeviceList in place. It throws if setDeviceList was
        // never called, because mDeviceList is still null. If deviceList is that same list, the
        // clear above empties it first.
        mDeviceList.addAll(deviceList);
        notifyDataSetChanged();
    }

    /**
     * Macs starting with "-1" are dropped only on the device: the database row and runtime info
     * are removed and the list is redrawn at once. Every other device goes through
     * postRemoveBinding, and its row stays until the server answers with success. Any exception,
     * such as one from a bad position, is printed and swallowed.
     */
    public void clickdel(int curPos) {
        try {
            final DeviceTable device = mDeviceList.get(curPos);
            if (device.getMac().startsWith("-1")) {
                device.delete();
                DeviceInfoManager.getInstance().removeDeviceInfo(device.getMac());
                mDeviceList.remove(device);
                notifyDataSetChanged();
            } else {
                postRemoveBinding(device);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getDevice, this throws if no list has been set.
     */
    public DeviceTable getDeviceByPosition(int curPos) {
        return mDeviceList.get(curPos);
    }

    /**
     * Returns null only when no list has been set; a position out of range still throws.
     */
    public DeviceTable getDevice(int position) {
        return mDeviceList == null ? null : mDeviceList.get(position);
    }

    /**
     * 移除已绑定的设备
     */
    private void postRemoveBinding(final DeviceTable device) {
        // Needs a logged-in user. The request carries that user's uid and token and names the
        // device by its data id, not its mac.
        UserTable currentUser = ApplicationManager.getInstance().getCurrentUser();
        final PostRemoveBinding postRemoveBinding = new PostRemoveBinding(
                currentUser.getUid(), currentUser.getToken(), device.getDataId());
        postRemoveBinding.setListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing body is reported to the user and changes nothing.
                if (null == response) {
                    ToastUtils.showToast(R.string.binding_failed);
                    return;
                }
                try {
                    int errcode = response.getInt("errcode");
                    // Codes 0 and 400011 both count as success, so the device is removed locally
                    // in either case.
                    if (errcode == 0
                            || errcode == 400011) {//成功
                        // The cleanup deletes the database row, the runtime info and the cloud
                        // subscription, then drops the same object from the list and redraws.
                        device.delete();
                        DeviceInfoManager.getInstance().removeDeviceInfo(device.getMac());
                        DeviceManager.unsubscribeDevice(device.getMac());
                        mDeviceList.remove(device);
                        notifyDataSetChanged();
                    } else {
                        // For any other code the server's errmsg is shown as sent, and the row
                        // stays.
                        String errmsg = response.getString("errmsg");
                        ToastUtils.showToast(errmsg);
                    }
                } catch (Throwable e) {
                    // Reached when errcode or errmsg is absent or of the wrong type, since the
                    // JSONObject getters throw in that case.
                    e.printStackTrace();
                    ToastUtils.showToast(R.string.remove_binding_failed);
                }
            }
        });
        postRemoveBinding.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No connection and a timeout each get their own message; every other Volley error
                // gets the generic removal-failed text.
                if (error instanceof NoConnectionError) {
                    ToastUtils.showToast("网络异常，请检查网络是否可用");
                } else if (error instanceof TimeoutError) {
                    ToastUtils.showToast("请求超时，请检查网络是否可用");
                } else {
                    ToastUtils.showToast(R.string.remove_binding_failed);
                }
            }
        });
        // Only sends the request. The list changes later, inside the listeners above.
        postRemoveBinding.execute();
    }

    /**
     * 设备列表控制
     *
     * @param position 选择的设备
     */
    public void onItemClick(int position) {
        // The device is recorded as the one being controlled before any pack check, so it is
        // already set when the page opens, whether from here or from a download callback.
        final DeviceTable device = mDeviceList.get(position);
        ApplicationManager.getInstance().setCurrentControlDevice(device);

        // The checks run in order. A missing pack is downloaded first. Only if nothing was missing
        // is an update checked, and only if neither started does the page open here. Once a
        // download or update starts, its listener opens the page when it finishes.
        boolean needDownload = downloadProductPackIfNeed(device.getType());
        if (!needDownload) {
            boolean needUpdate = updateProductPackIfNeed(device.getType());
            if (!needUpdate) {
                String productFileDir = ProductInfoBusiness.getInstance()
                        .getProductPackDir(device.getType());
                String webUrl = "file://" + productFileDir
                        + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
                ActivityShowUtils.showDeviceWebViewActivity(mContex, webUrl, productFileDir, false);
            }
        }
    }

    /**
     * Runs after a first-time pack download. On success it opens the page the same way onItemClick
     * does, using the product id of the downloaded pack. onCancel does nothing, so the user stays
     * on the list.
     */
    public DownloadProductPackDialog.OnFileDownListener onFileDownListener
            = new DownloadProductPackDialog.OnFileDownListener() {
        @Override
        public void onResult(ProductInfoTable productInfoTable, String saveFilePath) {
            String productFileDir = ProductInfoBusiness.getInstance().getProductPackDir(productInfoTable.getProductID());
            String webUrl = "file://" + productFileDir + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
            ActivityShowUtils.showDeviceWebViewActivity(mContex, webUrl, productFileDir, false);
        }

        @Override
        public void onError() {
            ToastUtils.showToast("亲，下载失败，请检查网络，重新下载!");
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * Same handling as onFileDownListener, kept as a separate instance and passed only for pack
     * updates.
     */
    public DownloadProductPackDialog.OnFileDownListener onUpdateDownListener
            = new DownloadProductPackDialog.OnFileDownListener() {
        @Override
        public void onResult(ProductInfoTable productInfoTable, String saveFilePath) {
            String productFileDir = ProductInfoBusiness.getInstance().getProductPackDir(productInfoTable.getProductID());
            String webUrl = "file://" + productFileDir + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
            ActivityShowUtils.showDeviceWebViewActivity(mContex, webUrl, productFileDir, false);
        }

        @Override
        public void onError() {
            ToastUtils.showToast("亲，下载失败，请检查网络，重新下载!");
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * The device type serves as the product id. needDownload is true when either pack is missing:
     * with the global pack present and the product pack absent, !(true && false) gives true. The
     * download then starts, and returning true stops onItemClick.
     */
    public boolean downloadProductPackIfNeed(final int productId) {
        final boolean hasGlobalPack = ProductInfoBusiness.getInstance().hasGlobalPack();
        final boolean hasProductPack = ProductInfoBusiness.getInstance().hasProductPack(productId);
        final boolean needDownload = !(hasGlobalPack && hasProductPack);
        if (needDownload) {
            ProductInfoTable productInfoTable = ProductInfoBusiness.getInstance().getProductInfoTableByProductId(productId);
            ProductInfoBusiness.getInstance().downloadProductPack(mContex, productInfoTable, onFileDownListener);
        }
        return needDownload;
    }

    /**
     * Unlike the download check, one newer pack is enough: hasNewGlobalPack false and
     * hasNewProductPack true gives true.
     */
    public boolean updateProductPackIfNeed(final int productId) {
        final boolean hasNewGlobalPack = ProductInfoBusiness.getInstance().hasNewGlobalPack();
        final boolean hasNewProductPack = ProductInfoBusiness.getInstance().hasNewProductPack(productId);
        final boolean needUpdate = hasNewGlobalPack || hasNewProductPack;
        if (needUpdate) {
            ProductInfoTable productInfoTable = ProductInfoBusiness.getInstance().getProductInfoTableByProductId(productId);
            ProductInfoBusiness.getInstance().updateProductPack(mContex, productInfoTable, onUpdateDownListener);
        }
        return needUpdate;
    }

    /**
     * Looks up a row's views once per inflated row and turns a click anywhere on the row into a
     * position callback.
     */
    static class DefaultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View deviceIconRoot;
        NetworkImageView deviceIcon;
        TextView name;
        ImageView wifistateIv;
        OnItemClickListener mOnItemClickListener;

        public DefaultViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            deviceIconRoot = itemView.findViewById(R.id.device_icon_root);
            deviceIcon = (NetworkImageView) itemView.findViewById(R.id.device_icon);
            name = (TextView) itemView.findViewById(R.id.name);
            wifistateIv = (ImageView) itemView.findViewById(R.id.wifistateiv);
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.mOnItemClickListener = onItemClickListener;
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // Reports the holder's current adapter position, not the one it was bound at, so
                // later inserts or removals don't shift the click. RecyclerView gives NO_POSITION
                // (-1) while the position is unknown.
                mOnItemClickListener.onItemClick(getAdapterPosition());
            }
        }
    }

}
