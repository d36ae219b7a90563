package com.brilevan.yksmartplug.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.cache.BitmapCache;
import com.brilevan.yksmartplug.db.ProductInfoTable;
import com.brilevan.yksmartplug.view.NetworkImageView;
import com.brilevan.yksmartplug.volley.DtVolley;

import java.util.List;

/**
 * RecyclerView adapter that lists products, showing each one's name and icon.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    private List<ProductInfoTable> mData;
    private Context mContext;
    private ImageLoader mImageLoader;

    public DeviceAdapter(Context ctx) {
        mContext = ctx;
        mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(),
                BitmapCache.getInstace());
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public NetworkImageView deviceIcon;
        public TextView typetv;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            deviceIcon = (NetworkImageView) itemView.findViewById(R.id.plusiv);
            typetv = (TextView) itemView.findViewById(R.id.typetv);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_device_add, parent, false);

        return new DeviceViewHolder(itemView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        ProductInfoTable device = mData.get(position);
        holder.typetv.setText(device.getProductName());

        // icon
        String iconUrl = device.getIconUrl();
        // The default and error images are reset on every bind because views are recycled;
        // otherwise a reused view could keep the previous row's settings.
        holder.deviceIcon.setDefaultImageResId(R.drawable.default_smart_plus);
        holder.deviceIcon.setErrorImageResId(R.drawable.default_smart_plus);
        holder.deviceIcon.setNeedRound(1);
        holder.deviceIcon.setImageUrl(iconUrl, mImageLoader);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Reports zero rows until setData() is called, so the list can be attached before data
        // arrives.
        return (mData == null) ? 0 : mData.size();
    }

    /**
     * Unlike getItemCount(), this does not guard against a null list or an out-of-range position.
     */
    public ProductInfoTable getItem(int position) {
        return mData.get(position);
    }

    /**
     * Does not call notifyDataSetChanged(), so the caller must refresh the adapter after replacing
     * the data.
     */
    public void setData(List<ProductInfoTable> data) {
        this.mData = data;
    }
}
