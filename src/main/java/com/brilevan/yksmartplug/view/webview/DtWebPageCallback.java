/*
 * Defines what a screen hosting a web page must provide to the page's native side. It shows and
 * hides title-bar elements, starts and stops speech and shake input, and reports facts such as its
 * page path and whether it has finished.
 */
package com.brilevan.yksmartplug.view.webview;

import android.app.Activity;

public interface DtWebPageCallback {

    /**
     * 获取绑定的Activity
     * 
     * @return
     */
    public Activity getActivity();

    /**
     * 打开录音输入
     */
    public void onOpenSpeech();

    /**
     * 关闭录音输入
     */
    public void onCloseSpeech();

    /**
     * 打开摇一摇
     */
    public void onOpenShake();

    /**
     * 关闭摇一摇
     */
    public void onCloseShake();

    /**
     * 控件的显示标题改变
     */
    public void onTitleChanged(String title, String hint);

    /**
     * 显示控件的右上角按钮
     */
    public void onShowRightTopButton(String iconName, String pagePath, String eventName);

    /**
     * 隐藏右上角按钮
     */
    public void onHideRightTopButton();

    /**
     * 设置控件的背景图
     * 
     * @param path
     */
    public void onTitleBarBackgroud(String path, String eventName);
    public void onBackText(String text, String backToPath);
    public void onBackIcon(String iconName, String backToPath);

    public String getProductFilesDir();

    public boolean showBind();

    public String getPagePath();

    public void setFinishAnim(String anim);

    /**
     * DtJsCallNativeExecutor checks this before delivering a result and drops the result when it
     * returns true.
     */
    public boolean isFinished();
}
