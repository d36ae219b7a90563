/*
 * ListView adapter that shows each device with an icon and name and lets a row slide left to
 * reveal a delete control. Rows recycle a Holder that carries the current position, and the three
 * click listeners read that position back to find the device. Rows that are slid open are
 * remembered in deleteShownKeys by the device's toString() value, so getView can restore the slide
 * state when a recycled view is bound again. Delete and edit requests go to the hosting
 * DeviceEditActivity.
 */
package com.brilevan.yksmartplug.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.business.ProductInfoBusiness;
import com.brilevan.yksmartplug.cache.BitmapCache;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.ProductInfoTable;
import com.brilevan.yksmartplug.ui.DeviceEditActivity;
import com.brilevan.yksmartplug.view.NetworkImageView;
import com.brilevan.yksmartplug.view.SlideView;
import com.brilevan.yksmartplug.volley.DtVolley;

import java.util.ArrayList;
import java.util.List;

public class DeviceEditAdapter extends BaseAdapter {
    /**
     * The delete and front listeners cast this to DeviceEditActivity, so the adapter must be built
     * with that activity as its context.
     */
    private Context mContex;
    private ImageLoader mImageLoader;
    private List<DeviceTable> mDeviceList;

    /**
     * Holds the toString() values of devices whose rows are currently slid open. The delete-slide
     * listener adds them, and a tap on an open front removes them.
     */
    private List<String> deleteShownKeys = new ArrayList<>();

    public DeviceEditAdapter(Context contex) {
        this.mContex = contex;
        mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(),
                BitmapCache.getInstace());
    }

    public void setDeviceList(List<DeviceTable> deviceList) {
        this.mDeviceList = deviceList;
    }

    class Holder {
        SlideView slideView;
        View delete;
        View front;
        NetworkImageView deviceIcon;
        TextView name;
        ImageView deleteSlide;
        /**
         * Rewritten on every bind because the view is recycled across rows; the listeners use it
         * to look up the device.
         */
        int position;
    }

    @Override
    public int getCount() {
        return (mDeviceList == null) ? 0 : mDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContex).inflate(
                    R.layout.adapter_device_edit, null);
            holder = new Holder();
            holder.slideView = (SlideView) convertView.findViewById(R.id.slideView);
            holder.delete = convertView.findViewById(R.id.delete);
            holder.front = convertView.findViewById(R.id.front);
            holder.deviceIcon = (NetworkImageView) convertView.findViewById(R.id.device_icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.deleteSlide = (ImageView) convertView.findViewById(R.id.deleteSlide);

            holder.front.setOnClickListener(mFrontClickListener);
            holder.delete.setOnClickListener(mDeleteClickListener);
            holder.deleteSlide.setOnClickListener(mDeleteSlideClickListener);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.position = position;
        DeviceTable device = mDeviceList.get(position);

        // icon
        String iconUrl = "";
        // The icon URL is looked up from the product whose id matches the device type; if none is
        // found, iconUrl stays the empty string.
        ProductInfoTable productInfoTable = ProductInfoBusiness.getInstance()
                .getProductInfoTableByProductId(device.getType());
        if (productInfoTable != null) {
            iconUrl = productInfoTable.getIconUrl();
        }
        holder.deviceIcon.setDefaultImageResId(R.drawable.default_smart_plus);
        holder.deviceIcon.setErrorImageResId(R.drawable.default_smart_plus);
        holder.deviceIcon.setNeedRound(1);
        holder.deviceIcon.setImageUrl(iconUrl, mImageLoader);

        // Restores the slide position without animation. A marked row is shifted left by the
        // delete view's width, for example to -120 when delete is 120 pixels wide. Any other row
        // is reset to 0, which also clears an offset left behind by a recycled view.
        if (deleteShownKeys.contains(device.toString())) {
            holder.slideView.dragFrontView(0 - holder.delete.getWidth(), false);
        } else {
            holder.slideView.dragFrontView(0, false);
        }
        holder.name.setText(device.getDeviceName());
        // Each clickable view carries the Holder so the shared listeners can find their row.
        holder.front.setTag(holder);
        holder.deleteSlide.setTag(holder);
        holder.delete.setTag(holder);

        return convertView;
    }

    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Holder holder = (Holder) v.getTag();
            // Any error while fetching the device or calling the activity is caught and ignored.
            try {
                DeviceTable device = mDeviceList.get(holder.position);
                ((DeviceEditActivity)mContex).deleteDevice(device);
            } catch (Throwable t) {
            }
        }
    };

    private View.OnClickListener mDeleteSlideClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Holder holder = (Holder) v.getTag();
            // Slides the front left by the delete view's width with animation, matching the offset
            // getView restores for marked rows.
            int toXDelta = 0 - holder.delete.getWidth();
            holder.slideView.dragFrontView(toXDelta, true);

            DeviceTable device = mDeviceList.get(holder.position);
            // Each row is marked once, so a single remove() later clears it.
            if (!deleteShownKeys.contains(device.toString())) {
                deleteShownKeys.add(device.toString());
            }
        }
    };

    private View.OnClickListener mFrontClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Holder holder = (Holder) v.getTag();
            // A front whose left edge is at 0 is closed, so the tap means edit. Otherwise the tap
            // slides the front back to 0 and unmarks the row.
            if (holder.front.getLeft() == 0) {
                DeviceTable device = mDeviceList.get(holder.position);
                ((DeviceEditActivity)mContex).editDevice(device);
            } else {
                holder.slideView.dragFrontView(0, true);
                DeviceTable device = mDeviceList.get(holder.position);
                deleteShownKeys.remove(device.toString());
            }

        }
    };
}
