package com.huawei.dmsdpsdk;

/**
 * Answers an asynchronous DMSDPAdapter request.
 */
public interface DMSDPAdapterCallback {
    /**
     * @param adapter the adapter, or null when the service is not ready
     */
    void onAdapterGet(DMSDPAdapter adapter);

    /**
     * The DMSDP service died.
     */
    void onBinderDied();
}
