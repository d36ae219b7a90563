/*
 * Asks the cloud to share the current control device with another user, identified by a mobile
 * number, and reports the outcome to the web-view executor under the task id. execute() builds a
 * PostShareDevice from the current user's uid and token, the device's data id and the mobile
 * number, attaches the two Volley listeners and runs it. The success listener maps errcode 0 to
 * SUCCESS_OK. A null body, a missing errcode or any other errcode gives NETWOR_OTHER. The error
 * listener maps Volley failures to no-connection, timeout or other. Every path passes null as the
 * result data.
 */
package com.brilevan.yksmartplug.view.webview.net;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.bradavan.dtcloud.net.http.PostShareDevice;
import com.brilevan.yksmartplug.view.webview.DtJsCallNativeExecutor;
import com.brilevan.yksmartplug.view.webview.DtWebViewState;

import org.json.JSONException;
import org.json.JSONObject;

public class DtDeviceUserShareTask {
	public static final int TYPE_BINDING = 1;
	public static final int TYPE_REMOVE_BINDING = 2;

	DtJsCallNativeExecutor mDtJsCallNativeExecutor;
	String mTaskId;
	/**
	 * Mobile number of the account the device is shared with, sent unchanged as the last request
	 * argument.
	 */
	String mobile;
	
	private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>(){
		@Override
		public void onResponse(JSONObject response) {
			if(response == null){
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId,DtWebViewState.NetworError.NETWOR_OTHER,null);
			}else{
				try {
					// getInt throws JSONException when errcode is absent or not numeric, which the
					// catch below reports as NETWOR_OTHER.
					int errcode = response.getInt("errcode");
					if(errcode == 0){
						mDtJsCallNativeExecutor.onTaskFinished(mTaskId,DtWebViewState.SUCCESS.SUCCESS_OK,null);
					}else{
						mDtJsCallNativeExecutor.onTaskFinished(mTaskId,DtWebViewState.NetworError.NETWOR_OTHER,null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mDtJsCallNativeExecutor.onTaskFinished(mTaskId,DtWebViewState.NetworError.NETWOR_OTHER,null);
				}
			}
		}
	};
	
	private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// The two specific subclasses are tested first so they get their own states; any other
			// VolleyError, including a null one, falls to NETWOR_OTHER.
			if(error instanceof NoConnectionError){
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId,DtWebViewState.NetworError.NETWOR_NO_CONNECTION,null);
			}else if(error instanceof TimeoutError){
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId,DtWebViewState.NetworError.NETWOR_TIMEOUT,null);
			}else{
				mDtJsCallNativeExecutor.onTaskFinished(mTaskId,DtWebViewState.NetworError.NETWOR_OTHER,null);
			}
		}
	};
	
	public DtDeviceUserShareTask(DtJsCallNativeExecutor dtJsCallNativeExecutor,String taskId,String mobile){
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		this.mobile = mobile;
	}

	public void execute(){
		postShareDevice();
	}
	
	private void postShareDevice(){
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		DeviceTable deviceTable = ApplicationManager.getInstance().getCurrentControlDevice();
		PostShareDevice postShareDevice = new PostShareDevice(userTable.getUid(),userTable.getToken(),deviceTable.getDataId()+"",mobile);
		postShareDevice.setListener(mListener);
		postShareDevice.setErrorListener(mErrorListener);
		postShareDevice.execute();
	}

}
