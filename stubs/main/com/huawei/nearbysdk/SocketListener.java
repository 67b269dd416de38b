/*
 * Stand-in for the Nearby SDK client's SocketListener (outside library).
 */
package com.huawei.nearbysdk;

/**
 * Listener registered for a business type, told of channel requests from remote devices.
 */
public interface SocketListener {
    /**
     * A status code of the link changed.
     *
     * @param statusCode status code
     */
    void onStatusChange(int statusCode);

    /**
     * A remote device asks for a channel.
     *
     * @param request the request, to accept or reject
     */
    void onConnectRequest(ChannelCreateRequest request);
}
