package com.brilevan.yksmartplug.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brilevan.yksmartplug.ApplicationManager;

public class DtVolley {
    
    //当前 DtVolley 实例
    private static volatile DtVolley mInstance = null;

    private RequestQueue mRequestQueue = null;
    
    private DtVolley(){
        // The queue is tied to the application context so it can outlive any single activity.
        mRequestQueue = Volley.newRequestQueue(ApplicationManager.getInstance());
        // Volley.newRequestQueue already starts the queue, so this second start stops and restarts
        // its dispatchers.
        mRequestQueue.start();
    }
    
    /** 返回当前唯一实例 **/
    public static DtVolley getInstance() {

        // Double-checked locking; the field is volatile, so other threads see the instance only
        // once it is constructed.
        if(mInstance == null){
            synchronized (DtVolley.class) {
                if(mInstance == null){
                    mInstance = new DtVolley();
                }
            }
        }
        return mInstance;
    }
    
    public RequestQueue getRequestQueue(){
        return mRequestQueue;
    }
    
}
