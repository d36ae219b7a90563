/*
 * Lets the current user pick a body weight on a ruler wheel and send it to the server. init fills
 * the wheel, preselects any stored weight and copies each wheel change into the weight text.
 * commit posts that text with PostSetUserInfo only when it differs from the stored weight. A reply
 * with errcode "0" saves the weight to the local user record, calls UserInfoManager.changeUserIcon
 * and closes the screen, while server messages and network errors are shown as toasts.
 */
package com.brilevan.yksmartplug.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.business.UserInfoManager;
import com.brilevan.yksmartplug.db.UserTable;
import com.bradavan.dtcloud.net.http.PostSetUserInfo;
import com.brilevan.yksmartplug.rulerview.RulerWheel;
import com.bradavan.dtcloud.utils.StringUtils;
import com.brilevan.yksmartplug.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.activity_weight)
public class WeightActivity extends BaseActivity {
	/**
	 * Holds the weight written into the user record when the server confirms. It is set in init
	 * from the stored weight and in commit from the displayed text.
	 */
	private String mCurrentWeight;
	@ViewById(R.id.title_text)
	TextView mTitleTv;
	@ViewById(R.id.ruler_view)
	RulerWheel rulerView;
	@ViewById(R.id.weighttv)
	TextView weighttv;
	/**
	 * No connection and timeout each get their own message, and every other Volley error shows
	 * change_failed.
	 */
	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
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
			if (response == null) {
				ToastUtils.showToast(R.string.change_failed);
				return;
			}

			// The record update, toasts and finish run on the UI thread whichever thread delivered
			// the response.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (response == null) {
						ToastUtils.showToast(R.string.save_failed);
						return;
					}
					try {
						// getString throws when errcode or errmsg is absent, and the catch turns
						// that into save_failed.
						if (response.getString("errcode").equals("0")) {
							UserTable userTable = ApplicationManager.getInstance().getCurrentUser();

							userTable.setWeight(mCurrentWeight);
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
			});

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void init() {
		mTitleTv.setText(R.string.weight);
		List<String> data=new ArrayList<>();
		// Values run from 10 to 149.9 in steps of 0.1, with whole numbers written without ".0":
		// 10, 10.1 … 10.9, 11. That makes 140 × 10 = 1400 entries.
		for (int i = 10; i < 150; i++) {
			data.add(String.valueOf(i));
			for (int j = 1; j < 10; j++) {
				data.add(i + "." + j);
			}
		}
		rulerView.setData(data);
		rulerView.setScrollingListener(new RulerWheel.OnWheelScrollListener<String>() {
			@Override
			public void onScrollingStarted(RulerWheel wheel) {

			}

			@Override
			public void onScrollingFinished(RulerWheel wheel) {

			}

			@Override
			public void onChanged(RulerWheel wheel, String oldValue, String newValue) {
				// commit reads this text view, not the wheel, so the text must follow every
				// change.
				weighttv.setText(newValue);
			}

		});
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		// The stored weight is shown and selected only when one exists. Otherwise mCurrentWeight
		// stays null until commit() sets it.
		if(!StringUtils.isEmpty(userTable.getWeight())) {
			mCurrentWeight = userTable.getWeight();
			weighttv.setText(userTable.getWeight());
			rulerView.setSelectedValue(mCurrentWeight);
		}
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	@Override
	public void onClick(View v) {

	}

	@Click(R.id.left_button)
	void back() {
		finish();
	}

	@Click(R.id.right_button_ok)
	void commit() {
		String weight = weighttv.getText().toString();
		// A request is sent only when the displayed weight differs from the one saved for the user,
		// so a failed save can be retried with the same value. mCurrentWeight is what the reply
		// saves.
		if (!weight.equals(ApplicationManager.getInstance().getCurrentUser().getWeight())) {
			mCurrentWeight=weight;
			// Only the weight is sent, and sex, birthday and height are passed as null.
			postSaveUserInfo(null, null, null, weight);
		}
	}

	private void postSaveUserInfo(String sex, String birthday, String height, String weight) {
		UserTable u = ApplicationManager.getInstance().getCurrentUser();
		// Uid and token come from the current user record, and the third argument is also null.
		PostSetUserInfo changeUserData = new PostSetUserInfo(u.getUid(), u.getToken(), null, sex, birthday, height, weight);
		changeUserData.setErrorListener(mErrorListener);
		changeUserData.setListener(listener);
		changeUserData.execute();
	}
}
