/*
 * Image crop screen. It reads a picture path from the launching intent, decodes it with BitmapUtil
 * on a background thread while a progress dialog shows, and hands the bitmap to ClipImageLayout on
 * the UI thread. On "use" the clipped bitmap is compressed in memory, written as a timestamped
 * JPEG into the directory FileUtil creates for /yikong/images, and returned as a file Uri. Every
 * exit sets RESULT_OK; a missing path, failed decode or failed save shows up as a null result
 * intent rather than a cancel code.
 */
package com.brilevan.yksmartplug.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.dialog.NetworkProgressDialog;
import com.brilevan.yksmartplug.utils.BitmapUtil;
import com.brilevan.yksmartplug.utils.FileUtil;
import com.brilevan.yksmartplug.utils.ImageUtil;
import com.bradavan.dtcloud.utils.StringUtils;
import com.brilevan.yksmartplug.view.ClipImageLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 裁剪图片
 */
public class ClipActivity extends BaseActivity {

    /**
     * 图像的路径
     */
    public static final String EXTRA_KEY_PIC_PATH = "extra_key_pic_path";

    private ImageButton mVBack;
    private TextView mVUse;
    private ClipImageLayout mVClipImageLayout;
    private String mPicPath;
    /**
     * Created on the first showDialog and reused; closeDialog cancels it and resets the field to
     * null.
     */
    NetworkProgressDialog mProgressDialog;

    /**
     * Decoded source image, kept so onDestroy can recycle it.
     */
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip);
        // initViews must run before initData, whose UI-thread step fills mVClipImageLayout.
        initViews();
        initData();
        initEvents();
    }

    @Override
    protected void initViews() {
        mVBack = (ImageButton) findViewById(R.id.back);
        mVUse = (TextView) findViewById(R.id.use);
        mVClipImageLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initEvents() {
        mVBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mVUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClip();
            }
        });
    }

    /**
     * 初始化一些数据，主要是路径信息
     */
    private void initData() {
        mPicPath = getIntent().getStringExtra(EXTRA_KEY_PIC_PATH);
        // With no path the screen closes at once with RESULT_OK and no data, which the caller must
        // read as no image.
        if (StringUtils.isEmpty(mPicPath)) {
            setResult(RESULT_OK, null);
            ClipActivity.this.finish();
        } else {
            showDialog("正在处理...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Decoding runs off the main thread; if it returns null, setResult and finish
                    // are called from this worker thread and the dialog is left for onDestroy to
                    // close.
                    mBitmap = BitmapUtil.decode(mPicPath, 1280, 720);
                    if (null == mBitmap) {
                        setResult(RESULT_OK, null);
                        ClipActivity.this.finish();
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                            mVClipImageLayout.setVisibility(View.VISIBLE);
                            mVClipImageLayout.setPicBitmap(mBitmap);
                        }
                    });
                }
            }).start();
        }
    }

    private void closeDialog() {
        if (null != mProgressDialog) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    private void showDialog(String text) {
        if (null == mProgressDialog) {
            mProgressDialog = new NetworkProgressDialog(this, false, false);
        }
        mProgressDialog.setProgressText(text);
        mProgressDialog.show();
    }

    /**
     * 裁切图片
     */
    private void onClip() {
        // The clipped bitmap is compressed into memory first, and the file is written only if
        // compression returned a stream.
        Bitmap bitmap = mVClipImageLayout.clip();

        // 压缩、保存、返回
        String picName = System.currentTimeMillis() + ".jpg";
        String picPath = null;
        try {
            File picDir = FileUtil.createFileDir("/yikong/images");
            File picFile = new File(picDir, picName);
            picFile.createNewFile();
            ByteArrayOutputStream baos = ImageUtil.compressImage(bitmap);
            if (null != baos) {
                FileOutputStream fos = new FileOutputStream(picFile);
                try {
                    fos.write(baos.toByteArray());
                    fos.flush();
                } finally {
                    // Closed in finally so a failed write does not leave the file stream open.
                    fos.close();
                }
                picPath = picFile.getAbsolutePath();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
        }

        // picPath is still null if any step threw, memory ran out or compression returned null,
        // and then a null intent is returned with RESULT_OK.
        Intent intent;
        if (StringUtils.isEmpty(picPath)) {
            intent = null;
        } else {
            intent = new Intent();
            Uri uri = Uri.fromFile(new File(picPath));
            intent.setData(uri);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The bitmap is recycled and the dialog closed before super.onDestroy, which also covers
        // leaving while the decode dialog is still showing.
        if (null != mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
        closeDialog();
        super.onDestroy();
    }

}
