package com.huawei.dmsdpsdk;

import com.huawei.dmsdpsdk.DMSDPDevice;
import com.huawei.dmsdpsdk.DMSDPDeviceService;
import com.huawei.dmsdpsdk.DeviceInfo;
import com.huawei.dmsdpsdk.IDataListener;
import com.huawei.dmsdpsdk.IDiscoverListener;
import com.huawei.dmsdpsdk.IDMSDPCarAudioCustomListener;
import com.huawei.dmsdpsdk.IDMSDPCarAudioListener;
import com.huawei.dmsdpsdk.IDMSDPListener;
import com.huawei.dmsdpsdk.ISecureFileListener;

/**
 * The DMSDP service as DMSDPAdapter calls it. The order of the methods is the wire protocol:
 * append only.
 */
interface IDMSDPAdapter {
    boolean hasInit();

    int registerDMSDPListener(int businessId, IDMSDPListener listener);

    int unRegisterDMSDPListener(int businessId, IDMSDPListener listener);

    int startDiscover(int businessId, int protocol, int deviceFilter, int serviceFilter, IDiscoverListener listener);

    int stopDiscover(int businessId, int protocol, IDiscoverListener listener);

    int startScan(int businessId, int protocol);

    int stopScan(int businessId, int protocol);

    int connectDevice(int businessId, int channelType, in DMSDPDevice device, in Map params);

    int disconnectDevice(int businessId, int channelType, in DMSDPDevice device);

    int requestDeviceService(int businessId, in DMSDPDevice device, int serviceType);

    int requestDeviceServiceByType(int businessId, in DMSDPDevice device, int serviceType, in Map distributeTypeMap);

    int startDeviceService(int businessId, in DMSDPDeviceService service, int nextState, in Map params);

    int stopDeviceService(int businessId, in DMSDPDeviceService service, int state);

    int updateDeviceService(int businessId, in DMSDPDeviceService service, int updateType, in Map params);

    int registerDataListener(int businessId, in DMSDPDevice device, int dataType, IDataListener listener);

    int unRegisterDataListener(int businessId, in DMSDPDevice device, int dataType);

    int sendData(int businessId, in DMSDPDevice device, int dataType, in byte[] data);

    int setDeviceInfo(int businessId, in DeviceInfo deviceInfo);

    int getTrustDeviceList(int businessId, out List<DMSDPDevice> deviceList);

    int deleteTrustDevice(int businessId, String deviceId);

    int setSecureFileListener(int businessId, ISecureFileListener listener);

    void reportData(in Map params);

    int registerDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener);

    int unRegisterDmsdpCarAudioListener(int businessId, IDMSDPCarAudioListener listener);

    int registerDmsdpCarAudioCusListener(int businessId, IDMSDPCarAudioCustomListener listener);

    int unRegisterDmsdpCarAudioCusListener(int businessId, IDMSDPCarAudioCustomListener listener);

    int takeoverDmsdpPinShow(IDMSDPListener listener);
}
