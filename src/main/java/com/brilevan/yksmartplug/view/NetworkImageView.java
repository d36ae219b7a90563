package com.brilevan.yksmartplug.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.brilevan.yksmartplug.cache.BitmapCache;
import com.brilevan.yksmartplug.utils.BitmapUtil;
import com.brilevan.yksmartplug.utils.FileUtil;
import com.bradavan.dtcloud.utils.MD5Utils;
import com.bradavan.dtcloud.utils.StringUtils;

import java.io.File;

/**
 *此控件是在android-Volley.jar包的NetworkImageView的基础上扩展出来的，因而此控件必须用于android-Volley.jar包
 *1、此控件可根据设置的网络图片的地址而自动加载图片，并且支持异常时10秒后的重试
 *1-1、如果网络图片加载失败，可设置加载异常后显示的异常图片
 *1、有三种方法可设置默认图片，这三种方法优先级从高到低排序如下：
 *1-1、传入bitmap
 *1-2、传入mDefaultImageId，这里是setDefaultImageResId设置
 *1-3、不设置默认图片
 *2、有三种方法可设置加载失败图片，这三种方法优先级从高到低排序如下：
 *2-1、传入mErrorBitmap
 *2-2、传入mErrorImageId,这里是setErrorImageResId设置
 *2-3、不设置加载失败图片
 *3、本地图片的加载，记住一定要在setImageUrl不作用的时候使用
 *3-1、可使用setLocalImageResource或者setImageResource来加载城本地图片
 *3-2、可使用setLocalImageBitmap或者setImageBitmap来加在本地图片
 */
public class NetworkImageView extends RoundImageView {
    /**
     * 加载过一次异常过后，这个数据就设置为true就不再加载
     */
    private boolean hasRetries = false;
    private Context mContext;
    private static final String TAG = NetworkImageView.class.getSimpleName();
    /** 加载异常的情况后的重试频率为10秒 */
    private static final int RETRY_INTERVAL = 10000;
    /** 磁盘中读到图片，直接显示 */
    private static final int WHAT_SET_BITMAP = 256;
    /** 磁盘中没有图片，需要从网络请求 */
    private static final int WHAT_REQUEST_BITMAP = 257;
    /** The URL of the network image to load */
    private String mUrl;
    /** 默认图片 */
    private int mDefaultImageId;
    /** 网络加载异常的情况下 */
    private int mErrorImageId;
    private Bitmap mDefaultBitmap;
    private Bitmap mErrorBitmap;
    /**
     * Local copy of the ImageLoader.
     */
    private ImageLoader mImageLoader;
    /**
     * Current ImageContainer. (either in-flight or finished)
     */
    private ImageContainer mImageContainer;
    /**
     * 本地图片加载的时候设置为true
     */
    private boolean mLocalUse = false;

    /**
     * 判断是否网络图片成功 加载到了
     */
    private boolean mLoadSuccessfully = false;

    /** 重置加载时设置圆角标志 */
    public static final int NEED_ROUND_ALL_YES = 0;
    /**
     * NEED_ROUND_ONLY_NOT_NULL switches rounding on only when a loaded bitmap is shown, and off
     * for default and error images.
     */
    public static final int NEED_ROUND_ALL_NO = 1;
    /** 圆角切换 */
    public static final int NEED_ROUND_ONLY_NOT_NULL = 2;

    /** 图片磁盘缓存目录 */
    private String mImageSaveDirPath = "/yikong/images";

    /** 默认需要圆角 */
    private int mNeedRound = NetworkImageView.NEED_ROUND_ALL_YES;

    /** 主要用来进行主线程与其他线程之间的语句的交互 */
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        // Runs on the thread that created the view. Results whose url no longer equals mUrl are
        // dropped, so a view that was given a new url never shows the old image.
        public void handleMessage(android.os.Message msg) {
            if (msg.what == WHAT_SET_BITMAP) {
                /** url mBitmap */
                BitmapHolder holder = (BitmapHolder) msg.obj;
                if (mUrl != null && holder.url.equals(mUrl)) {
                    if (mNeedRound == NetworkImageView.NEED_ROUND_ONLY_NOT_NULL) {
                        setNeedRound(true);
                    }
                    setImageBitmap(holder.bitmap);
                    mLoadSuccessfully = true;
                    String fileName = MD5Utils.stringToMD5(holder.url.trim());
                    // Key is the MD5 of the trimmed url, the same key loadImageIfNecessary looks
                    // up.
                    BitmapCache.getInstace().putBitmap(fileName, holder.bitmap);
                }
            } else if (msg.what == WHAT_REQUEST_BITMAP) {
                // 在使用缓存时，先判断缓存是否有对应图片，没有的话才进行网络请求获取
                /** url mBitmap */
                BitmapHolder holder = (BitmapHolder) msg.obj;
                if (mUrl != null && holder.url.equals(mUrl)) {
                    loadNetwordImage(holder.url);
                }
            }
        };
    };
    /** 磁盘图片读写的后台线程，所有控件共用 */
    private static final HandlerThread sBackgroundWorkerThread = new HandlerThread(TAG);
    static {
        sBackgroundWorkerThread.start();
    }
    /** 处理磁盘图片读写的Handler */
    private Handler mBackgroundWorkerHandler = new Handler(sBackgroundWorkerThread.getLooper());

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public NetworkImageView(Context context) {
        this(context, null);
        mContext = context;
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    public void setImageSaveDirPath(String imageSaveDirPath) {
        mImageSaveDirPath = imageSaveDirPath;
    }

    /**
     * Sets URL of the image that should be loaded into this view. Note that
     * calling this will immediately either set the cached image (if available)
     * or the default image specified by
     * {@link NetworkImageView#setDefaultImageResId(int)} on the view.
     * Must call this after calling setDefaultImageResId(int)
     * 
     * @param url
     *            The URL that should be loaded into this ImageView.
     * @param imageLoader
     *            ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        // Clearing mLocalUse lets onLayout resume loading. Clearing mLoadSuccessfully makes
        // loadNetwordImage request again even for an unchanged url.
        mUrl = url;
        mImageLoader = imageLoader;
        mLocalUse = false;
        mLoadSuccessfully = false;
        // The URL has potentially changed. See if we need to load it.
        loadImageIfNecessary(false);
    }

    /**
     * Sets the default image resource ID to be used for this view while the
     * mBitmap is loading. Must call this before calling setImageUrl(String)
     * 
     * @param defaultImage
     *            Default mBitmap resource ID.
     */
    public void setDefaultImageResId(int defaultImage) {
        this.mDefaultImageId = defaultImage;
    }

    public void setDefaultBitmap(Bitmap defaultBitmap) {
        this.mDefaultBitmap = defaultBitmap;

    }

    /**
     * Sets the error image resource ID to be used for this view in the event
     * that the mBitmap requested cannot be loaded.
     * 
     * @param errorImage
     *            Error mBitmap resource ID.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    public void setErrorBitmap(Bitmap errorBitmap) {
        this.mErrorBitmap = errorBitmap;
    }

    /**
     * 网络图片
     * 
     * @param isInLayoutPass
     *            True if this was invoked from a layout pass, false otherwise.
     */
    void loadImageIfNecessary(final boolean isInLayoutPass) {
        // Lookup order is memory cache, then the disk file via GetImageRunnable, then the network
        // via WHAT_REQUEST_BITMAP. onLayout calls this again on each layout pass.
        int width = getWidth();
        int height = getHeight();
        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
        }

        boolean isFullyWrapContent = wrapWidth && wrapHeight;

        // Ignore this request if the layout parameters have not yet been
        // initialized.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            // Before the first layout the view is 0x0. Unless both sides are wrap_content, nothing
            // is done until onLayout calls again.
            return;
        }

        // if the url is empty, release a previous request
        if (StringUtils.isEmpty(mUrl)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            // 当等于null的时候，传入是默认的，无论传入的mUrl
            // 是否改变都不会再次请求，直接返回默认的
            setDefaultImageOrNull();
            return;
        }
        String fileName = mUrl.trim();
        // A url made only of spaces is treated like an empty one.
        if (StringUtils.isEmpty(fileName)) {
            setDefaultImageOrNull();
            return;
        } else {
            fileName = MD5Utils.stringToMD5(fileName);
        }
        Bitmap bitmap = BitmapCache.getInstace().getBitmap(fileName);
        if (null != bitmap) {
            mLoadSuccessfully = true;
            if (mNeedRound == NetworkImageView.NEED_ROUND_ONLY_NOT_NULL) {
                setNeedRound(true);
            }
            setImageBitmap(bitmap);
        } else {
            setDefaultImageOrNull();
            // The file is read on the background worker thread; the result comes back through
            // mHandler on the view's thread.
            mBackgroundWorkerHandler.post(new GetImageRunnable(mUrl));
        }
    }

    /**
     * 根据传入的URL连接地址从网络上加载图片
     */
    private void loadNetwordImage(final String url) {
        int width = getWidth();
        int height = getHeight();
        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
        }
        boolean isFullyWrapContent = wrapWidth && wrapHeight;
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }
        // if the url is empty, release a previous request
        if (StringUtils.isEmpty(url)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setDefaultImageOrNull();
            return;
        }
        // The pre-existing content of this view does not match the current URL.
        // Cancel the
        // pre-existing request.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            // Same url already shown: nothing to do. Same url still in flight or failed falls
            // through, is cancelled and requested again.
            if (mImageContainer.getRequestUrl().equals(url) && true == mLoadSuccessfully) {
                return; // if the request is from the same URL, return
            } else {
                // if there is a pre-existing request, cancel it if it's
                // fetching a different URL.
                mImageContainer.cancelRequest();
                setDefaultImageOrNull();
                // hasRetries is reset only when the url changes, so each url gets at most one
                // delayed retry.
                if (!mImageContainer.getRequestUrl().equals(url)) {
                    hasRetries = false;
                    mLoadSuccessfully = false;
                }
            }
        }
        // Calculate the max image width / height to use while ignoring
        // WRAP_CONTENT dimens.
        int maxWidth = wrapWidth ? 0 : width;
        int maxHeight = wrapHeight ? 0 : height;
        // ImageLoader.get may call onResponse before it returns, with isImmediate true and a
        // cached or null bitmap. A null bitmap shows the default image.
        ImageContainer newContainer = mImageLoader.get(url, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mUrl != null && url.equals(mUrl)) {
                    mLoadSuccessfully = false;
                    setErrorImage();
                    // One retry after RETRY_INTERVAL (10 s). It goes back through
                    // loadImageIfNecessary, so the caches are checked again and whatever mUrl
                    // holds by then is loaded.
                    if (!hasRetries) {
                        hasRetries = true;
                        // 加载之前错误，则隔段时间之后再去加载
                        postDelayed(new Runnable() {
                            public void run() {
                                // 如果还在地址没变，则去重新加载
                                loadImageIfNecessary(false);
                            }
                        }, RETRY_INTERVAL);
                    }
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // Callbacks for a url other than the current mUrl are ignored.
                if (mUrl != null && url.equals(mUrl)) {
                    if (null != response.getBitmap()) {
                        mLoadSuccessfully = true;
                        if (mNeedRound == NetworkImageView.NEED_ROUND_ONLY_NOT_NULL) {
                            setNeedRound(true);
                        }
                        setImageBitmap(response.getBitmap());
                        if (!StringUtils.isEmpty(url)) {
                            String fileName = MD5Utils.stringToMD5(url.trim());
                            //加入图片缓存
                            BitmapCache.getInstace().putBitmap(fileName, response.getBitmap());
                            //加入磁盘处理
                            mBackgroundWorkerHandler.post(new SaveImageRunnable(response.getBitmap(), url));
                        }
                    } else {
                        setDefaultImageOrNull();
                    }
                }
            }
        }, maxWidth, maxHeight);
        // Update the ImageContainer to be the new bitmap container.
        mImageContainer = newContainer;
    }

    /** 设置默认图片 */
    public void setDefaultImageOrNull() {
        if (mNeedRound == NetworkImageView.NEED_ROUND_ONLY_NOT_NULL) {
            setNeedRound(false);
        }
        // Priority is bitmap, then resource id. If neither is set, the current drawable stays.
        if (mDefaultBitmap != null) {
            setImageBitmap(mDefaultBitmap);
        } else if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        }
    }

    public void setErrorImage() {
        if (mNeedRound == NetworkImageView.NEED_ROUND_ONLY_NOT_NULL) {
            setNeedRound(false);
        }
        // Same priority as the default image: bitmap, then resource id, otherwise the current
        // drawable stays.
        if (mErrorBitmap != null) {
            setImageBitmap(mErrorBitmap);
            // 如果没有设置Error图片，则不显示
        } else if (mErrorImageId != 0) {
            setImageResource(mErrorImageId);
        }
    }

    public void setLocalImageBitmap(Bitmap bitmap) {
        // While mLocalUse is true, onLayout does not load the url over this image. Only
        // setImageUrl clears it.
        mLocalUse = true;
        setImageBitmap(bitmap);
    }

    public void setLocalImageResource(int resId) {
        mLocalUse = true;
        setImageResource(resId);
    }

    public void setNeedRound(int needRound) {
        // NEED_ROUND_ONLY_NOT_NULL leaves rounding as it is here. It is switched later for each
        // image shown.
        mNeedRound = needRound;
        if (mNeedRound == NetworkImageView.NEED_ROUND_ALL_YES) {//只有是所有都需要圆角，属性设置才有效
            setNeedRound(true);
        } else if (mNeedRound == NetworkImageView.NEED_ROUND_ALL_NO) {//所有都不需要圆角，属性设置也无效
            setNeedRound(false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mLocalUse) {
            loadImageIfNecessary(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels and clears the container so the request is made again after the view is attached
        // and laid out.
        if (mImageContainer != null) {
            // If the view was bound to an mBitmap request, cancel it and clear
            // out the image from the view.
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            // also clear out the container so we can reload the mBitmap if
            // necessary.
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    /** 将图片存储到磁盘 */
    private class SaveImageRunnable implements Runnable {

        private Bitmap bitmap;
        private String url;

        public SaveImageRunnable(Bitmap bitmap, String url) {
            this.bitmap = bitmap;
            this.url = url;
        }

        @Override
        public void run() {
            String fileName = url.trim();
            // A url that is empty after trimming is not saved.
            if (!StringUtils.isEmpty(fileName)) {
                BitmapUtil.saveBitmap(bitmap, FileUtil.createFileDir(mImageSaveDirPath), fileName);
            }
        }

    }

    /** 从磁盘读取缓存图片，读不到则交给网络请求 */
    private class GetImageRunnable implements Runnable {
        private String url;

        public GetImageRunnable(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            String fileName = MD5Utils.stringToMD5(url.trim());
            Bitmap bitmap = null;
            // The file name is the MD5 of the trimmed url inside mImageSaveDirPath. Any decode
            // failure, including OutOfMemoryError, leaves bitmap null and falls back to the
            // network.
            File file = new File(FileUtil.createFileDir(mImageSaveDirPath), fileName);
            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (OutOfMemoryError e) {
                // bitmap保持null
            } catch (Throwable e) {
                // bitmap保持null
            }
            if (bitmap != null) {
                Message msg = mHandler.obtainMessage();
                msg.what = WHAT_SET_BITMAP;
                BitmapHolder holder = new BitmapHolder();
                holder.url = url;
                holder.bitmap = bitmap;
                msg.obj = holder;
                // The result goes back through mHandler, so handleMessage applies the stale-url
                // check before showing it.
                mHandler.sendMessage(msg);
            } else {
                Message msg = mHandler.obtainMessage();
                msg.what = WHAT_REQUEST_BITMAP;
                BitmapHolder holder = new BitmapHolder();
                holder.url = url;
                msg.obj = holder;
                mHandler.sendMessage(msg);
            }
        }
    }

    /** 是将这两个信息放在mHandler处理 */
    private class BitmapHolder {
        /** 地址 */
        String url;
        /** mBitmap */
        Bitmap bitmap;
    }
}
