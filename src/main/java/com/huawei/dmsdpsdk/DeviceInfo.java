package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/**
 * Facts about the own device handed to the DMSDP service: device type, properties by key (a
 * repeated key overwrites), the projection surface and the session key agreed with a peer.
 */
public class DeviceInfo implements Parcelable {
    /**
     * Rebuilds a device info written by writeToParcel.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            DeviceInfo info = new DeviceInfo(in.readString());
            info.mDeviceType = in.readInt();
            in.readMap(info.mProperties, DeviceInfo.class.getClassLoader());
            info.mSurface = in.readParcelable(Surface.class.getClassLoader());
            info.mSessionMac = in.readString();
            info.mSessionKey = in.createByteArray();
            return info;
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    private final String mDeviceId;

    private final Map<Integer, Object> mProperties = new HashMap<>();

    private int mDeviceType;

    private Surface mSurface;

    private String mSessionMac;

    private byte[] mSessionKey;

    /**
     * @param deviceId own device id
     */
    public DeviceInfo(String deviceId) {
        mDeviceId = deviceId;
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
     * @param deviceType device type
     */
    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    /**
     * Sets a property; a value given again under the same key replaces the earlier one.
     *
     * @param key property key
     * @param value Integer, Boolean or String value
     */
    public void addProperties(int key, Object value) {
        mProperties.put(key, value);
    }

    /**
     * @return properties
     */
    public Map<Integer, Object> getProperties() {
        return mProperties;
    }

    /**
     * @param surface surface
     */
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * @param mac Bluetooth MAC of the peer the key was agreed with
     * @param sessionKey session key
     */
    public void setSessionKey(String mac, byte[] sessionKey) {
        mSessionMac = mac;
        mSessionKey = sessionKey;
    }

    /**
     * @return session key
     */
    public byte[] getSessionKey() {
        return mSessionKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeInt(mDeviceType);
        dest.writeMap(mProperties);
        dest.writeParcelable(mSurface, flags);
        dest.writeString(mSessionMac);
        dest.writeByteArray(mSessionKey);
    }
}
