/*
 * A Parcelable device record whose id and type are fixed at construction, while name, Bluetooth
 * MAC and the two IP addresses stay mutable strings. writeToParcel and CREATOR use the same field
 * order: id, type, name, MAC, remote IP, local IP. A field added or moved in one must be changed
 * in the other, or every later field is read wrong.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device known to the DMSDP service, identified by its id. The car builds one from an id and a
 * device type (1 a peer, 4 the car itself); the service fills name, Bluetooth MAC and IP addresses
 * in the devices it reports.
 */
public class DMSDPDevice implements Parcelable {
    /**
     * Rebuilds a device written by writeToParcel.
     */
    public static final Creator<DMSDPDevice> CREATOR = new Creator<DMSDPDevice>() {
        @Override
        public DMSDPDevice createFromParcel(Parcel in) {
            // Id and type are read first because the constructor needs them; the rest follow in
            // the order writeToParcel wrote them.
            DMSDPDevice device = new DMSDPDevice(in.readString(), in.readInt());
            device.mDeviceName = in.readString();
            device.mBluetoothMac = in.readString();
            device.mRemoteIp = in.readString();
            device.mLocalIp = in.readString();
            return device;
        }

        @Override
        public DMSDPDevice[] newArray(int size) {
            return new DMSDPDevice[size];
        }
    };

    /**
     * Final, together with the type, so a device's identity cannot change after construction.
     */
    private final String mDeviceId;

    private final int mDeviceType;

    /**
     * Null until a setter or the parcel sets it; writeString accepts null and readString returns
     * it, so null survives a round trip.
     */
    private String mDeviceName;

    /**
     * Like the name, null until set, and null survives parcelling.
     */
    private String mBluetoothMac;

    /**
     * Null until set by setRemoteIp or read from a parcel.
     */
    private String mRemoteIp;

    /**
     * Null until set by setLocalIp or read from a parcel.
     */
    private String mLocalIp;

    /**
     * @param deviceId device id
     * @param deviceType device type
     */
    public DMSDPDevice(String deviceId, int deviceType) {
        mDeviceId = deviceId;
        mDeviceType = deviceType;
    }

    /**
     * @return device id
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * @return device type
     */
    public int getDeviceType() {
        return mDeviceType;
    }

    /**
     * @return device name
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * @param deviceName device name
     */
    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    /**
     * @return Bluetooth MAC
     */
    public String getBluetoothMac() {
        return mBluetoothMac;
    }

    /**
     * @param bluetoothMac Bluetooth MAC
     */
    public void setBluetoothMac(String bluetoothMac) {
        mBluetoothMac = bluetoothMac;
    }

    /**
     * @return remote IP
     */
    public String getRemoteIp() {
        return mRemoteIp;
    }

    /**
     * @param remoteIp remote IP
     */
    public void setRemoteIp(String remoteIp) {
        mRemoteIp = remoteIp;
    }

    /**
     * @return local IP
     */
    public String getLocalIp() {
        return mLocalIp;
    }

    /**
     * @param localIp local IP
     */
    public void setLocalIp(String localIp) {
        mLocalIp = localIp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeInt(mDeviceType);
        dest.writeString(mDeviceName);
        dest.writeString(mBluetoothMac);
        dest.writeString(mRemoteIp);
        dest.writeString(mLocalIp);
    }
}
