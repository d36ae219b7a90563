// Stand-in for android-spinnerwheel (antistatic.spinnerwheel), not served: only what the app calls.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Items are the numbers min..max, shown with a format, in views made from an item layout. */
public class NumericWheelAdapter {

    private final Context mContext;
    private final int mMin, mMax;
    private final String mFormat;
    private int mItemResource;
    private int mItemTextResource;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        mContext = context;
        mMin = minValue;
        mMax = maxValue;
        mFormat = format;
    }

    public void setItemResource(int itemResource) {
        mItemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        mItemTextResource = itemTextResource;
    }

    public int getItemsCount() {
        return mMax - mMin + 1;
    }

    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = mMin + index;
        return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
    }

    /** Fills convertView (or a new item view) with item index; an index out of range shows blank. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mItemResource != 0 ? LayoutInflater.from(mContext).inflate(mItemResource, parent, false)
                    : new TextView(mContext);
        }
        // Out of range, this stub fills the view with blank text; the library's getItem returns
        // null.
        TextView text = (TextView) (mItemTextResource != 0 ? view.findViewById(mItemTextResource) : view);
        CharSequence itemText = getItemText(index);
        text.setText(itemText == null ? "" : itemText);
        return view;
    }
}
