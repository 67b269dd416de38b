package com.huawei.authagent.inf;

import android.content.Context;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.callback.DfxCallbackMethods;
import com.huawei.authagent.data.CarInfo;
import com.huawei.authagent.data.DeviceInfo;

import java.util.List;

/**
 * Entry point for the authentication service. A client registers an AuthCallbackMethods listener,
 * supplies local car info and running status, then drives PIN authentication and manages the trust
 * list. deleteTrustPeerDevice identifies a device by its device ID, isTrustPeerDevice and
 * startConnectTrustPeerDevice by its MAC. Each boolean result reports only whether that single
 * call succeeded. Results arrive asynchronously through the registered listener.
 */
public interface HiCarAuthentication {
    /**
     * <p>Registers the listener for status change callback of authentication service,
     * such as authentication success, authentication failure.</p>
     *
     * @param context context
     * @param authCallbackMethods authentication service client that inherits the AuthCallbackMethods.
     * @return boolean returns true if the registration is evaluated as successful, otherwise false
     */
    boolean registerAuthentication(Context context, AuthCallbackMethods authCallbackMethods);

    /**
     * <p>Unregisters the listener for status change callback of authentication service,
     * such as authentication success, authentication failure.</p>
     *
     * @param callbackMethods the object to be unregistered.
     * @return boolean returns true if the unregistration is evaluated as successful, otherwise false.
     */
    boolean unregisterAuthentication(AuthCallbackMethods callbackMethods);

    /**
     * <p>Starts pin authentication.</p>
     *
     * @return boolean returns whether pin authentication is started.
     */
    boolean startPinAuthentication();

    /**
     * <p>Releases pin authentication.</p>
     */
    void releasePinAuthentication();

    /**
     * <p>Setting local car info</p>
     *
     * @param localCarInfo local car info
     */
    void setLocalCarInfo(CarInfo localCarInfo);

    /**
     * <p>Sets the current running status.</p>
     * <p>If it is in the running status, there is no need to pop up a PIN dialog box
     * to prompt a user to enter the PIN code when a connection is established.
     * When isShowRunning is true, it indicates it is currently in the
     * running status.</p>
     *
     * @param isShowRunning the running status
     */
    void setIsShowRunning(boolean isShowRunning);

    /**
     * <p>Determines whether the device is in trust list.</p>
     *
     * @param mac the MAC of the device to be checked.
     * @return boolean returns whether the device is in trust list
     */
    boolean isTrustPeerDevice(String mac);

    /**
     * <p>Gets the list of all trusted devices in the mobile phone.</p>
     *
     * @return the list of all trusted devices
     */
    List<DeviceInfo> getTrustPeerDeviceList();

    /**
     * <p>Deletes a trusted device from phone.</p>
     *
     * @param deviceId the trusted device to be deleted.
     * @return boolean returns whether the device is deleted successfully.
     */
    boolean deleteTrustPeerDevice(String deviceId);

    /**
     * <p>Starts connecting a trusted device.</p>
     *
     * @param mac the MAC of the trusted device to be connected.
     * @param isManual whether the user started the reconnect, true: manual, false: automatic
     * @return The operation is completed successfully.
     */
    boolean startConnectTrustPeerDevice(String mac, boolean isManual);

    /**
     * <p>Gets the QR code PIN code.</p>
     *
     * @return PIN code
     */
    String getQrPinCode();

    /**
     * <p>Sets DFX callback</p>
     *
     * @param dfxCallback DFX callback
     */
    void setDfxCallback(DfxCallbackMethods dfxCallback);
}
