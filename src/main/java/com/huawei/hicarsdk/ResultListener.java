package com.huawei.hicarsdk;

/**
 * Hands the result of an asynchronous step (binding the DMSDP service) to a waiting thread.
 */
interface ResultListener {
    /**
     * Stores the result and wakes the waiting thread.
     *
     * @param result whether the step succeeded
     */
    void onExecutionResult(boolean result);

    /**
     * Waits for the result at most the given time.
     *
     * @param timeoutMs time to wait in milliseconds
     */
    void waitingNotify(int timeoutMs);

    /**
     * Returns the stored result.
     *
     * @return whether the step succeeded
     */
    boolean getExecutionResult();

    /**
     * Clears the stored result.
     */
    void resetResult();
}
