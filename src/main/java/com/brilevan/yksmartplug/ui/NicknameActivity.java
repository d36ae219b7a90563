/*
 * Edits the current user's nickname. The field is prefilled from the stored user; Save rejects
 * empty text, shows a progress dialog and sends a user-info update that carries only the nickname.
 * Both response callbacks switch to the UI thread, close the dialog and report by toast; on
 * errcode "0" the nickname is also written to the local user record, user-info listeners are
 * notified and the screen closes.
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
import com.brilevan.yksmartplug.dialog.NetworkProgressDialog;
import com.bradavan.dtcloud.net.http.PostSetUserInfo;
import com.bradavan.dtcloud.utils.StringUtils;
import com.brilevan.yksmartplug.utils.ToastUtils;

import org.json.JSONObject;

public class NicknameActivity extends BaseActivity {
    private View        mVBack;
    private View        mVSave;
    private TextView    mTvNick;
    private NetworkProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname_edit);
        // initEvents uses the views that initViews looks up, so the two must run in this order.
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.iv_back);
        mVSave = findViewById(R.id.save);
        mTvNick = (TextView) findViewById(R.id.nickName);
        // Assumes a logged-in user; a null current user would throw here.
        UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
        if (!StringUtils.isEmpty(userTable.getNick())) {
            mTvNick.setText(userTable.getNick());
        }

    }

    @Override
    protected void initEvents() {
        mVBack.setOnClickListener(this);
        mVSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.save:
                save();
                break;

        }
    }

    private void save(){
        // Blank input never reaches the server; only a non-empty field is submitted.
        if (StringUtils.isEmpty(mTvNick.getText().toString())){
            ToastUtils.showToast(R.string.input_new_nickname);
        } else {
            postSaveUserInfo(mTvNick.getText().toString());
        }
    }

    /**
     * Cancels the dialog and drops the reference so the next showDialog builds a new one; calling
     * it with no dialog open does nothing.
     */
    private void closeDialog(){
        if (mProgressDialog != null){
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    private void showDialog(String text){
        // An open dialog is reused and only its text is replaced, so repeated saves do not stack
        // dialogs.
        if (mProgressDialog == null){
            mProgressDialog = new NetworkProgressDialog(this,false,false);
        }
        mProgressDialog.setProgressText(text);
        mProgressDialog.show();
    }

    private void postSaveUserInfo(String nickName){
        showDialog(getString(R.string.save));
        UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
        // Only the nickname is sent; the remaining four fields are passed as null.
        PostSetUserInfo postTask = new PostSetUserInfo(userTable.getUid(),userTable.getToken(),nickName,null,null,null,null);
        postTask.setListener(new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                // Views, the dialog and finish() are touched only on the UI thread; runOnUiThread
                // runs the block at once when already on that thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        closeDialog();
                        if (response == null){
                            ToastUtils.showToast(R.string.save_failed);
                            return;
                        }
                        try {
                            // errcode is read as a string, and org.json turns a numeric 0 into
                            // "0", so the check matches either form.
                            if (response.getString("errcode").equals("0")) {
                                UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
                                userTable.setNick(mTvNick.getText().toString());
                                userTable.save();
                                ToastUtils.showToast(R.string.save_successfully);
                                // Listeners for both the icon and the nickname are notified before
                                // the screen closes.
                                UserInfoManager.getInstance().changeUserIcon();
                                UserInfoManager.getInstance().changeNickName();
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


        });
        postTask.setErrorListener(new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog();
                        if (error instanceof NoConnectionError) {
                            ToastUtils.showToast("网络异常，请检查网络是否可用");
                        } else if (error instanceof TimeoutError) {
                            ToastUtils.showToast("请求超时，请检查网络是否可用");
                        } else {
                            ToastUtils.showToast(R.string.save_failed);
                        }
                    }
                });

            }
        });
        postTask.execute();
    }
}
