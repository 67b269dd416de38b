package com.huawei.authagent.service.auth;

import java.util.ArrayList;

/**
 * <p>Interface calls C, providing APIs for authentication.</p>
 *
 */
public class ConnectAuthNative {
    /**
     * Static holder of native entry points. These methods bind only after System.loadLibrary has
     * loaded the native library, which HiChainAuthControl does in its constructor. Calling them
     * before HiChainAuthControl.getInstance() throws UnsatisfiedLinkError. Int results use 0 for
     * success.
     */
    private ConnectAuthNative() {
    }

    /**
     * <p>Initializes APIs for authentication during authentication.</p>
     */
    public static native void nativeSetup();

    /**
     * <p>Gets the internal authentication instance NativeInstance.</p>
     */
    public static native void nativeGetInstance(int sessionId);

    /**
     * <p>Clears the internal original authentication instance NativeInstance.</p>
     */
    public static native void nativeDestroy();

    /**
     * <p>Clears the PIN code.</p>
     */
    public static native void nativeClearPin();

    /**
     * <p>Deletes trusted device.</p>
     *
     * @param authId Authentication ID of a trusted end.
     * @return success is 0.
     */
    public static native int nativeDeleteTrustPeer(String authId);

    /**
     * <p>Determines whether the device is in trust list.</p>
     *
     * @param authId Authentication ID of a trusted end
     * @return success is 0.
     */
    public static native int nativeIsTrustPeer(String authId);

    /**
     * <p>Gets a list of trusted devices in the mobile phone.</p>
     *
     * @param groupType Group type of trusted devices
     * @return {@link java.util.ArrayList}  List of trusted devices
     */
    public static native ArrayList<String> nativeListTrustPeers(String groupType);

    /**
     * <p>Calls C for data processing.</p>
     *
     * @param inputData Authentication information to be processed
     */
    public static native void nativeHandleReceivedData(byte[] inputData);

    /**
     * <p>Passes parameters required for HiChain authentication.</p>
     * Selected device ID
     * Invitation ID
     * PIN code
     *
     * @param selDeviceId Self device ID
     * @param selPeerId groupID
     * @param pin PinCode
     */
    public static native void nativeTransmitHiChainParams(String selDeviceId, String selPeerId, String pin);

    /**
     * <p>Passes parameters required for HiChain authentication.</p>
     *
     * @param deviceId Self device ID
     */
    public static native void nativeTransmitDeviceId(String deviceId);

    /**
     * <p>Encrypts data.</p>
     * Gets the AAD data from the header.
     *
     * @param header header
     * @return {@link java.util.ArrayList}  receivedData
     */
    public static native ArrayList<byte[]> nativeHksEncrypt(byte[] header, byte[] payload);

    /**
     * <p>Decrypts the data.</p>
     * Gets the tag data.
     *
     * @param inputData receivedData
     * @param tag tag
     * @return receivedData
     */
    public static native String nativeHksDecrypt(byte[] inputData, byte[] tag, byte[] header);
}
