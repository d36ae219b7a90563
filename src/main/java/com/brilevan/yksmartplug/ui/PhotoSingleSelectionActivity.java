/*
 * Lists image file paths from the MediaStore, newest first, in a grid of thumbnails. Tapping a
 * cell returns that file as Uri.fromFile with RESULT_OK and finishes. The back button finishes
 * without setting a result, so the caller sees a cancel.
 */
package com.brilevan.yksmartplug.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.utils.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks one picture from the MediaStore and returns RESULT_OK with its file as data
 * (Uri.fromFile), since the caller reads the path of that Uri.
 */
public class PhotoSingleSelectionActivity extends BaseActivity {
    /**
     * initViews fills this list once. The adapter and the click listener both index into it by
     * position.
     */
    private final List<String> mPaths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_selection);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        // Only the DATA column is read, sorted by DATE_MODIFIED descending so the newest pictures
        // come first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Null paths and paths that are not existing files are dropped, so every cell can
                // be decoded and returned.
                if (path != null && new File(path).isFile()) {
                    mPaths.add(path);
                }
            }
            cursor.close();
        }
        GridView grid = (GridView) findViewById(R.id.photo_grid);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mPaths.size();
            }

            @Override
            public Object getItem(int position) {
                return mPaths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused, and only new ones get their scale type and layout.
                ImageView iv = (ImageView) convertView;
                if (iv == null) {
                    iv = new ImageView(PhotoSingleSelectionActivity.this);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The cell height is 110 dp converted to pixels, e.g. 220 px at density 2.
                    int size = (int) (110 * getResources().getDisplayMetrics().density);
                    iv.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                }
                // Each bind decodes the file again, scaled by powers of two toward 200 x 200. A
                // failed decode leaves the cell empty.
                iv.setImageBitmap(BitmapUtil.decode(mPaths.get(position), 200, 200));
                return iv;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The caller reads the path of this Uri and passes it on to cropping.
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(mPaths.get(position)))));
                finish();
            }
        });
    }

    @Override
    protected void initEvents() {
        // The back button is routed to onClick, which is this activity's only click handler.
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
