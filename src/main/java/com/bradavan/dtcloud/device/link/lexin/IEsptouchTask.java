package com.bradavan.dtcloud.device.link.lexin;

import java.util.List;

/**
 * interface of task
 *
 */
public interface IEsptouchTask {

    /**
     * set the listener when some EspTouchResult is gained
     *
     * @param esptouchListener the esptouchListener
     */
    void setEsptouchListener(IEsptouchListener esptouchListener);

    /**
     * interrupt the current EsptouchTask
     */
    void interrupt();

    /**
     * execute the task for a single result
     *
     * @return the result of the task
     */
    IEsptouchResult executeForResult() throws RuntimeException;

    /**
     * execute the task.
     *
     * @param expectTaskResultCount the count of results expected
     */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount)
            throws RuntimeException;

    /**
     *
     * @return true if current task is cancelled
     */
    public boolean isCancelled();
}
