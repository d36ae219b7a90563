/*
 * Loads the page named by the "url" Intent extra into a WebView and offers a back button that
 * closes the screen.
 */
package com.brilevan.yksmartplug.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.dialog.NetworkProgressDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_experience_item)
public class ExperienceItemActivity extends BaseActivity implements  View.OnClickListener {
    public static final int REQUEST_TROUBLE_DEVICE = 1;// 问题设备
    private NetworkProgressDialog mVProgressDialog;
    private static final int REQUEST_CODE_PHONE_PERMISSIONS = 1;

    @ViewById(R.id.iv_back)
    ImageView ivBack;

    @ViewById(R.id.webview)
    WebView webView;

    private static final int CONTENT_MAX_LEN = 500;

    private String typeId = "";

    @Override
    protected void onResume() {
        super.onResume();
    }

    @AfterViews
    public void init(){
        String webUrl = getIntent().getStringExtra("url");
        webView.getSettings();
        // The URL is loaded as given, whether it points to an asset page or a remote one.
        webView.loadUrl(webUrl);
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only ivBack is registered with this listener, so iv_back is the only case to handle.
        switch (v.getId()) {
            case R.id.iv_back: {
                finish();
                break;
            }
        }
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }
}
