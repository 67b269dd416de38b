package com.huawei.hicarsdk;

/**
 * Result of {@link HiCarAdapter#init}.
 */
public interface HiCarInitCallback {
    /**
     * The SDK is ready; all further calls go through the adapter given here.
     *
     * @param adapter the initialised adapter
     */
    void onInitSuccess(HiCarAdapter adapter);

    /**
     * Init failed: -1 for a null context or when the DMSDP service could not be bound, -2 for an
     * invalid car config.
     *
     * @param errorCode the failure code
     */
    void onInitFail(int errorCode);

    /**
     * The DMSDP service died; init has to be called again.
     */
    void onBinderDied();
}
