/*
 * Shows a horizontal card list of trial products with a row of indicator dots, and opens a local
 * web demo for the selected card. init sets up the RecyclerView with CardAdapter and
 * CardScaleHelper, and redraws the dots at the helper's current position whenever scrolling stops.
 * The "try now" button sets a placeholder DeviceTable as the current control device and opens the
 * asset page in the card's trial folder.
 */
package com.brilevan.yksmartplug.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.adapter.CardAdapter;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.utils.ActivityShowUtils;
import com.view.jameson.library.CardScaleHelper;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_experience)
public class ExperienceActivity extends BaseActivity implements  View.OnClickListener {

    @ViewById(R.id.title_text)
    TextView mTitleView;

    @ViewById(R.id.tv_try_now)
    TextView mTryNowTv;

    @ViewById(R.id.back_iv)
    ImageView mBackIv;

    @ViewById(R.id.viewPagerCountDots)
    LinearLayout llViewPagerDots;

    /**
     * Number of indicator dots drawn; it matches the single entry that init puts into mList.
     */
    private static final int PAGE_NUM = 1;

    @SystemService
    LayoutInflater layoutInflater;

    private ImageView[] dots;

    private RecyclerView mRecyclerView;
    private CardScaleHelper mCardScaleHelper;
    private List<Integer> mList = new ArrayList<>();

    @AfterViews
    public void init(){
        mTitleView.setText(R.string.discovery);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mList.add(1);
        mRecyclerView.setAdapter(new CardAdapter(mList, this));

        mCardScaleHelper = new CardScaleHelper();
        // Starts the helper at card 0, which matches the first dot selected at the end of init.
        mCardScaleHelper.setCurrentItemPos(0);
        mCardScaleHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The dots update only when scrolling settles, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    drawPageSelectionIndicators(mCardScaleHelper.getCurrentItemPos());
                }
            }
        });
        mBackIv.setOnClickListener(this);
        mTryNowTv.setOnClickListener(this);
        drawPageSelectionIndicators(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv: {
                finish();
                break;
            }
            case R.id.tv_try_now: {
                int trialId = 1000 + 8;
                String trialFolder = "trial_";
                trialId += mCardScaleHelper.getCurrentItemPos();
                trialFolder += trialId;
                // The page runs against a new DeviceTable that holds only this MAC, set as the
                // app's current control device before the web view opens.
                DeviceTable currentDevice = new DeviceTable();
                currentDevice.setMac("000000000000");
                ApplicationManager.getInstance().setCurrentControlDevice(currentDevice);
                String productFileDir = "file:///android_asset/" + trialFolder;
                String webUrl = "file:///android_asset/" + trialFolder + "/view_zh-cn/index.html";
                // The folder URL is passed as the product directory and the index page as the
                // start URL.
                ActivityShowUtils.showDeviceWebViewActivity(this, webUrl, productFileDir, false);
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

    private void drawPageSelectionIndicators(int mPosition) {
        if (llViewPagerDots != null) {
            // Old dots are removed before redrawing, so repeated calls after each scroll do not
            // stack them.
            llViewPagerDots.removeAllViews();
        }
        dots = new ImageView[PAGE_NUM];
        for (int i = 0; i < PAGE_NUM; i++) {
            dots[i] = new ImageView(this);
            // The dot whose index equals mPosition gets the selected drawable and the others get
            // the normal one. A position out of range leaves every dot unselected.
            if (i == mPosition) {
                dots[i].setImageDrawable(getResources().getDrawable(R.drawable.circle_selimageview));
            } else {
                dots[i].setImageDrawable(getResources().getDrawable(R.drawable.circle_norimageview));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins are 4 raw pixels on each side and are not scaled by screen density.
            params.setMargins(4, 0, 4, 0);
            llViewPagerDots.addView(dots[i], params);
        }
    }

    @Click(R.id.ib_back)
    void back() {
        finish();
    }
}
