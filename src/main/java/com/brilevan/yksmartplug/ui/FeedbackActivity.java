/*
 * Collects feedback text and a type from a radio group, checks them, and posts them with the
 * current user's uid and token through PostFeedback, which reports back through a response
 * listener and an error listener. A progress dialog covers the request and is closed by whichever
 * listener runs, or by onDestroy. Errcode 0 closes the screen; other errcodes show the server's
 * errmsg, and network errors get their own messages.
 */
package com.brilevan.yksmartplug.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.R;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.dialog.NetworkProgressDialog;
import com.brilevan.yksmartplug.net.http.PostFeedback;
import com.brilevan.yksmartplug.utils.ToastUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * Sends the user's feedback text (at most CONTENT_MAX_LEN characters) and its type to the cloud.
 */
@EActivity(R.layout.activity_feedback)
public class FeedbackActivity extends BaseActivity {
    /**
     * Counted in Java chars after trimming, so 500 characters are accepted and 501 are refused.
     */
    private static final int CONTENT_MAX_LEN = 500;

    @ViewById(R.id.et_content)
    EditText mContentEt;
    @ViewById(R.id.rg_type)
    RadioGroup mTypeRg;

    private NetworkProgressDialog mProgressDialog;

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onClick(View v) {

    }

    @Click(R.id.iv_back)
    void back() {
        finish();
    }

    private void closeDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    @Click(R.id.submit)
    void submit() {
        // Trimmed first, so whitespace-only text is refused as empty and outer spaces do not count
        // toward the limit.
        String content = mContentEt.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showToast("请输入反馈内容");
            return;
        }
        if (content.length() > CONTENT_MAX_LEN) {
            ToastUtils.showToast("反馈内容不能超过" + CONTENT_MAX_LEN + "字");
            return;
        }
        // Type "1" is a suggestion, "2" a problem report.
        String typeId = mTypeRg.getCheckedRadioButtonId() == R.id.rb_problem ? "2" : "1";
        // The uid and token identify the sender; the type above is "1" for anything but
        // rb_problem, including no choice at all.
        UserTable user = ApplicationManager.getInstance().getCurrentUser();
        mProgressDialog = new NetworkProgressDialog(this, false, false);
        mProgressDialog.setProgressText("正在提交...");
        mProgressDialog.show();
        PostFeedback post = new PostFeedback(user.getUid(), user.getToken(), content, typeId);
        post.setListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                closeDialog();
                try {
                    // A body without errcode or errmsg falls into the catch and shows the generic
                    // failure text.
                    if (response.getInt("errcode") == 0) {
                        ToastUtils.showToast("提交成功，感谢您的反馈");
                        finish();
                    } else {
                        ToastUtils.showToast(response.getString("errmsg"));
                    }
                } catch (Throwable e) {
                    ToastUtils.showToast("提交失败，请稍后再试");
                }
            }
        });
        post.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeDialog();
                // Volley's connection and timeout errors get network hints; any other error shows
                // the generic text.
                if (error instanceof NoConnectionError) {
                    ToastUtils.showToast("网络异常，请检查网络是否可用");
                } else if (error instanceof TimeoutError) {
                    ToastUtils.showToast("请求超时，请检查网络是否可用");
                } else {
                    ToastUtils.showToast("提交失败，请稍后再试");
                }
            }
        });
        post.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog left open when the screen goes; a later reply then finds mProgressDialog
        // null and only shows its toast.
        closeDialog();
    }
}
