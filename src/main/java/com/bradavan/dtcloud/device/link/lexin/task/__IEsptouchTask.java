/*
 * Declares a task that runs either once for a single result or until it has a given count of
 * results. It can be interrupted or asked whether it was cancelled, and it reports to a listener
 * set on it.
 */
package com.bradavan.dtcloud.device.link.lexin.task;

import com.bradavan.dtcloud.device.link.lexin.IEsptouchListener;
import com.bradavan.dtcloud.device.link.lexin.IEsptouchResult;

import java.util.List;

public interface __IEsptouchTask {
    public static final boolean DEBUG = true;

    public boolean isCancelled();

    public IEsptouchResult executeForResult() throws RuntimeException;

    public List<IEsptouchResult> executeForResults(int expectTaskResultCount)
	    throws RuntimeException;

    void interrupt();

    void setEsptouchListener(IEsptouchListener esptouchListener);
}
