/*
 * Stand-in for the Nearby SDK client's NearbyAdapterCallback (outside library).
 */
package com.huawei.nearbysdk;

/**
 * Receives the adapter made by {@link NearbyAdapter#createInstance}.
 */
public interface NearbyAdapterCallback {
    /**
     * The adapter is ready.
     *
     * @param adapter the adapter
     */
    void onAdapterGet(NearbyAdapter adapter);

    /**
     * The Nearby service died.
     */
    void onBinderDied();
}
