/*
 * Callback for first-time configuration outcomes: success, error or timeout, with an exception.
 */
package com.bradavan.dtcloud.device.link.easylink;

public interface FirstTimeConfigListener {
    enum FtcEvent {FTC_SUCCESS, FTC_ERROR, FTC_TIMEOUT}

    void onFirstTimeConfigEvent(FtcEvent event, Exception ex);
}
