package com.huawei.dmsdpsdk;

import java.util.Map;

/**
 * Receives device events (101 connected, 102 disconnected, ...) and device-service events (204
 * start, 205 stop, ...) from the DMSDP service.
 */
public interface DMSDPListener {
    /**
     * @param device device the event is about
     * @param event event code
     * @param arg event arguments, such as CONNECT_TYPE or DISCONNECT_TYPE
     */
    void onDeviceChange(DMSDPDevice device, int event, Map<String, Object> arg);

    /**
     * @param deviceService service the event is about
     * @param eventCode event code
     * @param arg event arguments
     */
    void onDeviceServiceChange(DMSDPDeviceService deviceService, int eventCode, Map<String, Object> arg);
}
