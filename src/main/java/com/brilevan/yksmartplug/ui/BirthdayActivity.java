/*
 * Birthday picker screen. After view injection three cyclic wheels for year, month and day are
 * built, preset from the current user's stored birth date, and tied to an age label that updates
 * when the year wheel stops. On confirm the wheels become a year-MM-dd string with the day clamped
 * to the chosen month's length, and only a changed value is posted through PostSetUserInfo. The
 * success listener writes mCurrentBirthday, set by commit before posting, into the local user
 * record, saves it and closes the screen; failures only show a toast.
 */
package com.brilevan.yksmartplug.ui;

import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.business.UserInfoManager;
import com.brilevan.yksmartplug.db.UserTable;
import com.bradavan.dtcloud.net.http.PostSetUserInfo;
import com.bradavan.dtcloud.utils.StringUtils;
import com.brilevan.yksmartplug.utils.ToastUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

import java.util.Calendar;

@EActivity(R.layout.activity_birthday)
public class BirthdayActivity extends BaseActivity {
    @ViewById(R.id.agetv)
    TextView ageTv;
    @ViewById(R.id.day)
    WheelVerticalView mDayWheel;
    @ViewById(R.id.title_text)
    TextView mTitleTv;
    @ViewById(R.id.month)
    WheelVerticalView mMonthWheel;
    @ViewById(R.id.year)
    WheelVerticalView mYearWheel;
    /**
     * year is the top of the year wheel and the age reference; minyear is 99 below it, so the
     * wheel has 100 entries and index i means minyear + i.
     */
    private int minyear, year;
    /**
     * Set by commit and read by the success listener, so the saved value is the one that was sent.
     */
    private String mCurrentBirthday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
    }

    @AfterViews
    void init() {
        mTitleTv.setText(R.string.birthday);
        // The current year is read in GMT+8 and raised to at least 2016, so an earlier device
        // clock still gives a range ending at 2016.
        Time t = new Time("GMT+8");
        t.setToNow(); // 取得系统时间。
        year = t.year;
        year = Math.max(2016, year);
        minyear = year - 99;
        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(this,
                minyear, year, "%d");
        yearAdapter.setItemResource(R.layout.wheel_text_year);
        yearAdapter.setItemTextResource(R.id.text);
        mYearWheel.setViewAdapter(yearAdapter);
        mYearWheel.setCyclic(true);

        NumericWheelAdapter monthAdapter = new NumericWheelAdapter(this, 1, 12, "%d");
        monthAdapter.setItemResource(R.layout.wheel_text_month);
        monthAdapter.setItemTextResource(R.id.text);
        mMonthWheel.setViewAdapter(monthAdapter);
        mMonthWheel.setCyclic(true);

        // The day wheel always offers 1..31, whatever month is selected; commit keeps the day
        // inside the month.
        NumericWheelAdapter dayAdapter = new NumericWheelAdapter(this, 1, 31, "%d");
        dayAdapter.setItemResource(R.layout.wheel_text_day);
        dayAdapter.setItemTextResource(R.id.text);
        mDayWheel.setViewAdapter(dayAdapter);
        mDayWheel.setCyclic(true);

        mYearWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {

            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                // Age is year minus the selected year; because year - minyear is 99, index 79
                // shows 99 - 79 = 20.
                ageTv.setText(String.valueOf(year - minyear - wheel.getCurrentItem()));
            }
        });

        UserTable currentUser = ApplicationManager.getInstance().getCurrentUser();
        // The stored birth is split on '-' into year, month and day; month and day become
        // zero-based wheel indices and the year becomes an offset from minyear.
        if (!StringUtils.isEmpty(currentUser.getBirth())) {
            String[] dateParts = currentUser.getBirth().split("-");
            int biryear = Integer.valueOf(dateParts[0]);
            int month = Integer.valueOf(dateParts[1]);
            int day = Integer.valueOf(dateParts[2]);
            mYearWheel.setCurrentItem(biryear - minyear);
            mMonthWheel.setCurrentItem(month - 1);
            mDayWheel.setCurrentItem(day - 1);
            ageTv.setText(String.valueOf(year - biryear));
        }

    }

    @Click(R.id.back)
    void back() {
        finish();
    }

    @Click(R.id.ok_bt)
    void commit() {
        NumericWheelAdapter numericWheelAdapter = (NumericWheelAdapter) mYearWheel.getViewAdapter();
        // The year text is taken from the adapter's own formatted item, so it matches what the
        // wheel shows.
        String year = (String) numericWheelAdapter.getItemText(mYearWheel.getCurrentItem());
        String month = String.format("%02d", (mMonthWheel.getCurrentItem() + 1));
        // A day past the end of the chosen month becomes that month's last day.
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based like the wheel index, and the day is set to 1 so
        // getActualMaximum returns the chosen month's length; February of a non-leap year gives
        // 28, so a picked 31 is saved as 28.
        calendar.set(Integer.parseInt(year), mMonthWheel.getCurrentItem(), 1);
        String day = String.format("%02d", Math.min(mDayWheel.getCurrentItem() + 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        mCurrentBirthday = year + "-" + month + "-" + day;
        UserTable currentUser = ApplicationManager.getInstance().getCurrentUser();
        // An unchanged date sends no request, and the screen stays open with no message.
        if (!mCurrentBirthday.equals(currentUser.getBirth())) {
            postSaveUserInfo(null, mCurrentBirthday, null, null);
        }
    }

    private void postSaveUserInfo(String sex, String birthday, String height, String weight) {
        // Arguments are passed to PostSetUserInfo in the order uid, token, null, sex, birthday,
        // height, weight, which differs from this method's parameter order.
        UserTable u = ApplicationManager.getInstance().getCurrentUser();
        PostSetUserInfo changeUserData = new PostSetUserInfo(u.getUid(), u.getToken(), null, sex, birthday, height, weight);
        changeUserData.setErrorListener(mErrorListener);
        changeUserData.setListener(listener);
        changeUserData.execute();
    }

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // No-connection and timeout errors get network messages; every other error shows the
            // generic change-failed string.
            if (error instanceof NoConnectionError) {
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            } else if (error instanceof TimeoutError) {
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            } else {
                ToastUtils.showToast(R.string.change_failed);
            }
        }
    };

    private Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(final JSONObject response) {
            // Non-null responses are handled on the UI thread, since that branch updates the
            // record, shows toasts and finishes the activity.
            if (response == null) {
                ToastUtils.showToast(R.string.change_failed);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response == null) {
                            ToastUtils.showToast(R.string.save_failed);
                        } else {
                            try {
                                // errcode is compared as the string "0"; any other value shows the
                                // server's errmsg, and a missing key throws JSONException,
                                // reported below as a save failure.
                                if (response.getString("errcode").equals("0")) {
                                    UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
                                    // The local record changes only after the server accepts the
                                    // new date.
                                    userTable.setBirth(mCurrentBirthday);
                                    userTable.save();
                                    UserInfoManager.getInstance().changeUserIcon();
                                    ToastUtils.showToast(R.string.save_successfully);
                                    finish();
                                } else {
                                    ToastUtils.showToast(response.getString("errmsg"));
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                ToastUtils.showToast(R.string.save_failed);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Views and clicks are wired by the annotated init and click methods, so these hooks stay
     * empty.
     */
    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }
}
