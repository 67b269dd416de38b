/*
 * Stand-in for the Nearby SDK client's CreateSocketListener (outside library).
 */
package com.huawei.nearbysdk;

/**
 * Result of {@link NearbyAdapter#openNearbySocket}.
 */
public interface CreateSocketListener {
    /**
     * The socket to the remote device is open.
     *
     * @param socket the car's end
     */
    void onCreateSuccess(NearbySocket socket);

    /**
     * The socket could not be opened.
     *
     * @param errorCode error code
     */
    void onCreateFail(int errorCode);
}
