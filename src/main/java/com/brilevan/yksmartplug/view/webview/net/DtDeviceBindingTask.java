/*
 * Sends a device-binding request to the cloud for the current user and the device currently being
 * controlled. execute() picks the path from the type given at construction; binding builds a
 * PostDeviceBinding from the user's uid and token and the device's type, MAC and name, then runs
 * it.
 */
package com.brilevan.yksmartplug.view.webview.net;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.bradavan.dtcloud.net.http.PostDeviceBinding;
import com.brilevan.yksmartplug.view.webview.DtJsCallNativeExecutor;

public class DtDeviceBindingTask {
	public static final int TYPE_BINDING = 1;
	public static final int TYPE_REMOVE_BINDING = 2;

	DtJsCallNativeExecutor mDtJsCallNativeExecutor;
	String mTaskId;
	int mType;
	
	public DtDeviceBindingTask(DtJsCallNativeExecutor dtJsCallNativeExecutor,String taskId, int type){
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
		mTaskId = taskId;
		mType = type;
	}

	public void execute(){
		// A type matching neither constant does nothing.
		if(mType==TYPE_BINDING)postDeviceBinding();
		else if(mType==TYPE_REMOVE_BINDING)postRemoveBinding();
			
	}
	
	private void postDeviceBinding(){
		UserTable userTable = ApplicationManager.getInstance().getCurrentUser();
		DeviceTable deviceTable = ApplicationManager.getInstance().getCurrentControlDevice();
		// The device type is turned into text by joining it with an empty string, and the last
		// argument is always the fixed string "1".
		PostDeviceBinding postDeviceRegister = new PostDeviceBinding(userTable.getUid(),userTable.getToken(),""+deviceTable.getType(),deviceTable.getMac(),deviceTable.getDeviceName(),"1");
		postDeviceRegister.execute();
	}
	
	private void postRemoveBinding(){
	
	}
}
